/*
 * Runs a BAM actor named cluster-cache-replication that copies cache puts from a source cluster to
 * this one. startReplication records a cache key under its source cluster in _sourceMap. It then
 * sends ReplicationStart to the first server of that cluster, which attaches a
 * ReplicationCacheListener that forwards each later local put as a CachePut. It also sends
 * ReplicationStartUpdates, which is answered with StartupCachePut messages for entries changed
 * since the last startup update. An alarm resends start messages every 5 seconds until a
 * ReplicationAck arrives and every 120 seconds after that. An incoming put whose value data is
 * missing locally first fetches that data from the sender with a DataGet query.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.Message;
import com.caucho.bam.MessageError;
import com.caucho.bam.Query;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.server.distcache.CacheData;
import com.caucho.server.distcache.CacheMnodeListener;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.util.L10N;
import com.caucho.util.WeakAlarm;
import com.caucho.vfs.StreamSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replays a resin-cache entry put to external clients.
 */
class CacheReplicationActor extends AbstractCloudActor
{

  private final static L10N L = new L10N(CacheReplicationActor.class);

  private final static Logger log = Logger.getLogger(CacheReplicationActor.class.getName());

  private final static String ACTOR_NAME = "cluster-cache-replication";
  /**
   * Milliseconds between start resends once a ReplicationAck has arrived; it is also the safety
   * margin added to the startup update window.
   */
  private final static long ALARM_TIMEOUT = 120000;
  /**
   * Milliseconds between start resends before any ack and after a start error.
   */
  private final static long ALARM_SHORT_TIMEOUT = 5000;

  private CloudServer _self;
  /**
   * Maps each source cluster id to the cache keys replicated from it; the alarm walks it to resend
   * start and update requests.
   */
  private ConcurrentMap<String, Set<HashKey>> _sourceMap
  = new ConcurrentHashMap<String, Set<HashKey>>();

  private CacheStoreManager _cacheManager;

  private ClusterCacheEngine _clusterEngine;

  private ActorAlarm _actorAlarm;
  private Alarm _alarm;

  /**
   * Set true by replicationAck and false by replicationStartError; the alarm reads it to choose
   * the next interval.
   */
  private boolean _isReplicationAck;

  /**
   * Fields are assigned before the null check, but a null cacheService still fails construction
   * with NullPointerException. The engine is the cluster engine installed in cacheService.
   */
  CacheReplicationActor(CloudServer selfServer,
                        CacheStoreManager cacheService,
                        CacheMnodeManager mnodeManager)
  {
    super(ACTOR_NAME, selfServer.getPod());

    _self = selfServer;

    _cacheManager = cacheService;

    if (cacheService == null) {
      throw new NullPointerException();
    }

    _clusterEngine = (ClusterCacheEngine) cacheService.getCacheEngine();
  }

  void start()
  {
    // start must run before stop, replicationAck or replicationStartError, because those methods
    // use _alarm, which is only created here.
    _actorAlarm = new ActorAlarm();
    _alarm = new WeakAlarm(_actorAlarm);

    // The first resend comes after 5 seconds; after that ActorAlarm queues itself again.
    _alarm.queue(ALARM_SHORT_TIMEOUT);

    requestStartupUpdates();
  }

  private CacheDataBacking getDataBacking()
  {
    return _cacheManager.getDataBacking();
  }

  void stop()
  {
    _alarm.dequeue();
  }

  public void startReplication(HashKey cacheKey,
                               String sourceCluster)
  {
    CloudCluster cluster = _self.getSystem().findCluster(sourceCluster);

    if (cluster == null) {
      throw new IllegalStateException(L.l("{0}: '{1}' is an unknown cluster",
                                          this, sourceCluster));
    }

    Set<HashKey> cacheSet = _sourceMap.get(sourceCluster);

    if (cacheSet == null) {
      // putIfAbsent followed by a second get means that when two callers race, both end up using
      // the one set that won.
      cacheSet = Collections.synchronizedSet(new HashSet<HashKey>());
      _sourceMap.putIfAbsent(sourceCluster, cacheSet);
      cacheSet = _sourceMap.get(sourceCluster);
    }

    // A key already registered for this cluster sends nothing again; only a new key triggers the
    // start message and the update request.
    if (! cacheSet.contains(cacheKey)) {
      cacheSet.add(cacheKey);
      sendStartMessage(cacheKey, sourceCluster);

      requestStartupUpdates(cacheKey, sourceCluster);
    }
  }

  public void sendStartMessage(HashKey cacheKey, String sourceCluster)
  {
    CloudCluster cluster = _self.getSystem().findCluster(sourceCluster);

    if (cluster == null) {
      throw new IllegalStateException(L.l("{0}: '{1}' is an unknown cluster",
                                          this, sourceCluster));
    }

    // Replication is always addressed to the first server of the first pod of the named cluster;
    // an unknown cluster throws IllegalStateException.
    CloudServer server = cluster.getPodList()[0].getServerList()[0];
    ClusterServer cServer = server.getData(ClusterServer.class);

    String to = ACTOR_NAME + "@" + cServer.getBamAdminName();

    String clusterId = _self.getCluster().getId();

    // Carries this server's own cluster id, so the source knows which cluster to forward puts to.
    ReplicationStart msg = new ReplicationStart(clusterId,
                                                cacheKey.getHash());

    getSender().message(to, msg);
  }

  private String getTargetAddress(String clusterId)
  {
    CloudCluster cluster = _self.getSystem().findCluster(clusterId);

    if (cluster == null) {
      throw new IllegalStateException(L.l("{0}: '{1}' is an unknown cluster",
                                          this, clusterId));
    }

    CloudServer server = cluster.getPodList()[0].getServerList()[0];
    ClusterServer cServer = server.getData(ClusterServer.class);

    return ACTOR_NAME + "@" + cServer.getBamAdminName();
  }

  private void requestStartupUpdates()
  {
    // An empty map returns at once, so start sends nothing when no keys are registered yet.
    if (_sourceMap.size() == 0)
      return;

    // Iterates over a copy of the cluster ids, so clusters added during the loop are not visited.
    ArrayList<String> clusterList = new ArrayList<String>();
    clusterList.addAll(_sourceMap.keySet());

    for (String cluster : clusterList) {
      for (HashKey key : _sourceMap.get(cluster)) {
        requestStartupUpdates(key, cluster);
      }
    }
  }

  private void requestStartupUpdates(HashKey key, String sourceCluster)
  {
    long lastUpdateTime = getDataBacking().getStartupLastUpdateTime(key);

    // Turns the last startup update time into a negative offset from now, with a 120-second
    // margin. Example: now 1,000,000, last update 700,000 gives -(300,000 + 120,000) = -420,000.
    // The receiver adds this to its own clock, so only the relative age crosses between servers.
    long delta = -(CurrentTime.getCurrentTime()
                   - lastUpdateTime
                   + ALARM_TIMEOUT);

    ReplicationStartUpdates msg
    = new ReplicationStartUpdates(getAddress(), key.getHash(), delta);

    String to = getTargetAddress(sourceCluster);

    getSender().message(to, msg);
  }

  private void sendStartRequests()
  {
    if (_sourceMap.size() == 0)
      return;

    ArrayList<String> clusterList = new ArrayList<String>();
    clusterList.addAll(_sourceMap.keySet());

    for (String cluster : clusterList) {
      for (HashKey key : _sourceMap.get(cluster)) {
        sendStartMessage(key, cluster);
      }
    }
  }

  @Message
  public void replicationStart(String to,
                               String from,
                               ReplicationStart msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " replicationStart " + msg);

    // Attaches a listener that forwards every later put for this cache key to the cluster named in
    // the message; if that cluster is unknown, the listener constructor throws
    // NullPointerException.
    HashKey cacheKey = new HashKey(msg.getCacheKey());

    CloudCluster cluster = _self.getSystem().findCluster(msg.getCluster());

    CacheMnodeListener listener = new ReplicationCacheListener(cluster);

    _cacheManager.addCacheListener(cacheKey, listener);
  }

  @Message
  public void replicationAck(String to,
                             String from,
                             ReplicationAck msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " message " + msg);

    _isReplicationAck = true;

    // After an ack the next resend moves to 120 seconds; nothing is queued once the cache manager
    // is closed.
    if (! _cacheManager.isClosed())
      _alarm.queue(ALARM_TIMEOUT);
  }

  @MessageError
  public void replicationStartError(String to,
                                    String from,
                                    ReplicationStart msg,
                                    BamError error)
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(dbgId() + " replicationStartError " + msg + "\n  " + error);
    }

    _isReplicationAck = false;
    if (! _cacheManager.isClosed())
      _alarm.queue(ALARM_SHORT_TIMEOUT);
  }

  @Message
  public void replicationUpdate(String to,
                                String from,
                                ReplicationStartUpdates msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " message " + msg);

    HashKey cacheKey = HashKey.create(msg.getCacheKey());

    // The handler uses the message's cluster field as the actor address that receives the
    // StartupCachePut replies.
    String address = msg.getCluster();

    long delta = msg.getUpdateDelta();

    ArrayList<CacheData> entryList = null;

    // Applies the sender's negative delta to the local clock; with delta -420,000 and local time
    // 2,000,000, entries updated after 1,580,000 are requested.
    long accessTime = CurrentTime.getCurrentTime() + delta;

    int count = 0;
    // Pages through updates: count holds the running total already sent and is passed on each
    // call, and the loop stops only when getUpdates returns null.
    while ((entryList = getDataBacking().getUpdates(cacheKey, accessTime, count))
            != null) {
      count += entryList.size();

      for (CacheData entry : entryList) {
        sendStartupPut(address, entry);
      }
    }
  }

  private void sendStartupPut(String address, CacheData mnodeEntry)
  {
    byte []keyHash = mnodeEntry.getKey().getHash();

    long now = CurrentTime.getCurrentTime();

    // The access time is sent relative to now, so an entry used 10 seconds ago carries -10,000.
    StartupCachePut putMsg = new StartupCachePut(keyHash,
                                                 mnodeEntry,
                                                 mnodeEntry.getAccessTime() - now);

    getBroker().message(address, getAddress(), putMsg);
  }

  @Message
  public void cachePut(String to, String from, CachePut put)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " message " + put);

    _clusterEngine.putReplication(put);
  }

  @Message
  public void startupCachePut(String to,
                              String from,
                              StartupCachePut put)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " message " + put);

    HashKey valueKey = HashKey.create(put.getValueHash());

    // The put is applied directly when the value data is already stored locally or arrives with
    // the message. Otherwise the data is first fetched from the sender, and CacheDataCallback
    // applies the put when the reply comes.
    if (_clusterEngine.isDataAvailable(valueKey)
        || put.getStreamSource() != null) {
      _clusterEngine.putReplication(put);
    }
    else
      getSender().query(from,
                        new DataGet(getAddress(), valueKey.getHash()),
                        new CacheDataCallback(put));
  }

  @Query
  public DataPut dataGet(DataGet get)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " query " + get);

    HashKey valueKey = HashKey.create(get.getValue());

    StreamSource source = _clusterEngine.createDataSource(valueKey);

    // Wraps the engine's source in a new StreamSource before returning it in the DataPut reply.
    return new DataPut(get.getValue(), new StreamSource(source));
  }

  class ReplicationCacheListener implements CacheMnodeListener
  {
    private CloudCluster _cluster;
    private String _to;

    ReplicationCacheListener(CloudCluster cluster)
    {
      _cluster = cluster;

      if (cluster == null)
        throw new NullPointerException();

      // Like sendStartMessage, it targets the first server of the first pod in the cluster.
      CloudServer server = _cluster.getPodList()[0].getServer(0);
      ClusterServer cServer = server.getData(ClusterServer.class);

      _to = ACTOR_NAME + "@" + cServer.getBamAdminName();
    }

    public void onPut(HashKey key, MnodeEntry value)
    {
      StreamSource data;

      data = _clusterEngine.createDataSource(value.getValueHashKey());
      data = new StreamSource(data);

      boolean isResend = false;

      // Each forwarded put carries the entry's lease timeout, its value data as a stream and a
      // resend flag of false.
      CachePut put = new CachePut(key.getHash(),
                                  value,
                                  value.getLeaseTimeout(),
                                  0,
                                  data,
                                  isResend);

      getBroker().message(_to, getAddress(), put);
    }
  }

  class ActorAlarm implements AlarmListener
  {
    public void handleAlarm(Alarm alarm)
    {
      // Once the cache manager is closed, the alarm returns without queueing again, which ends the
      // resend cycle.
      if (_cacheManager.isClosed())
        return;

      try {
        // The finally block queues the next alarm even if a send throws, for example on an unknown
        // cluster, so one failure does not stop the cycle.
        sendStartRequests();
      } finally {
        if (! _cacheManager.isClosed()) {
          if (_isReplicationAck)
            alarm.queue(ALARM_TIMEOUT);
          else
            alarm.queue(ALARM_SHORT_TIMEOUT);
        }
      }
    }
  }

  class CacheDataCallback
    implements QueryCallback
  {
    private CachePut _put;

    CacheDataCallback(CachePut put)
    {
      _put = put;
    }

    @Override
    public void onQueryResult(String to,
                              String from,
                              Serializable payload)
    {
      DataPut put = (DataPut) payload;

      // Stores the fetched data under its value hash before applying the put, so the entry never
      // refers to data that is missing locally.
      _clusterEngine.putData(HashKey.create(put.getValue()),
                             put.getStreamSource());

      _clusterEngine.putReplication(_put);
    }

    @Override
    public void onQueryError(String to, String from,
                             Serializable payload,
                             BamError error)
    {
      // On a query error the put is still applied, even though the value data was never fetched.
      _clusterEngine.putReplication(_put);
    }
  }
}

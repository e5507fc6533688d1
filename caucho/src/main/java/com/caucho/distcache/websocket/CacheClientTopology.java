/*
 * Routes cache operations from a client to the server that owns each key. A topology snapshot from
 * a root server becomes a pod table of connection objects. The table is built through addClient,
 * so one connection is shared per address and port, and getClient hashes the key to a pod and then
 * to a server. Each operation carries a retry index; a failed attempt comes back with the index
 * plus one, which picks the next root server or the next server in the key's pod until none are
 * left. Callers that need a topology block in waitForUpdate until setTopology or wake advances the
 * update counter.
 */
package com.caucho.distcache.websocket;

import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.util.CurrentTime;
import com.caucho.util.Hex;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle root cluster and server topology
 */
class CacheClientTopology
{
  private static final Logger log
    = Logger.getLogger(CacheClientTopology.class.getName());
  
  /**
   * Default request timeout in milliseconds, 120 s, changeable through setRequestTimeout.
   */
  private long _requestTimeout = 120000;
  
  private final ArrayList<CacheWebSocketClient> _clientList
    = new ArrayList<CacheWebSocketClient>();
  
  /**
   * Root servers asked for the topology, in the order added; the retry index of a topology load is
   * a position in this list.
   */
  private final ArrayList<CacheWebSocketClient> _rootClientList
    = new ArrayList<CacheWebSocketClient>();
  
  private final AtomicReference<CacheTopology> _topologyRef 
    = new AtomicReference<CacheTopology>();
  
  /**
   * Routing table derived from _topologyRef; it is replaced whole in setTopology, so a reader sees
   * either the old table or the new one.
   */
  private final AtomicReference<ClientPodTopology> _podTopologyRef
    = new AtomicReference<ClientPodTopology>();
  
  private final AtomicLong _lastUpdateTime = new AtomicLong();
  /**
   * Advanced by each topology update and by each load that finds no root server left; waiters
   * compare it with the value they saw before asking.
   */
  private final AtomicLong _updateCount = new AtomicLong();
  
  /**
   * Set once a real topology arrives; until then every getClient call first runs a blocking
   * loadTopology.
   */
  private boolean _isTopologyLoaded;
  
  /**
   * Starts with an empty topology and an empty pod table, so lookups return null until setTopology
   * runs.
   */
  CacheClientTopology()
  {
    _topologyRef.set(new CacheTopology());
    _podTopologyRef.set(new ClientPodTopology());
  }
  
  void setRequestTimeout(long timeout)
  {
    _requestTimeout = timeout;
  }
  
  long getRequestTimeout()
  {
    return _requestTimeout;
  }
  
  public void setTopology(CacheTopology topology)
  {
    _topologyRef.set(topology);
    
    // Building the table registers each server through addClient, which reuses the existing
    // connection for a known address and port.
    _podTopologyRef.set(new ClientPodTopology(topology));
    
    _lastUpdateTime.set(CurrentTime.getCurrentTime());
    _updateCount.incrementAndGet();
    
    _isTopologyLoaded = true;
    
    // Notifies under the monitor of _topologyRef, the same lock waitForUpdate waits on.
    synchronized (_topologyRef) {
      _topologyRef.notifyAll();
    }
  }
  
  public CacheTopology getTopology()
  {
    return _topologyRef.get();
  }
  
  public CacheWebSocketClient addRootClient(String address, int port)
  {
    CacheWebSocketClient client = addClient(address, port);
    
    // A root server is also kept in _clientList, so a later topology that names it reuses this
    // connection.
    _rootClientList.add(client);
    
    return client;
  }
  
  /**
   * Records the counter before asking, so an update that lands before the wait starts is still
   * seen; then waits at most 10 seconds.
   */
  public void loadTopology()
  {
    long updateCount = getUpdateCount();
    
    loadTopology(0);
    
    waitForUpdate(updateCount, TimeUnit.SECONDS.toMillis(10));
  }
  
  /**
   * retry picks which root server to ask; once it is past the end of the list, wake releases the
   * waiters instead of leaving them until the timeout.
   */
  public void loadTopology(int retry)
  {
    CacheWebSocketClient client = getRootClient(retry);
    
    if (client != null) {
      client.loadTopology(this, retry);
    } else {
      wake();
    }
  }
  
  /**
   * Sends the load to the key's server for this retry; when no server is left, for example 3
   * servers and retry 3, the callback gets onLoadFail instead.
   */
  public void load(DistCacheEntry entry, CacheLoaderCallback cb,
                   int retry)
  {
    CacheWebSocketClient client = 
      getClient(entry.getKeyHash().getHash(), retry);
    
    if (client != null) {
      client.load(this, entry, cb, retry);
    } else {
      cb.onLoadFail(entry);
    }
  }
  
  public void write(DistCacheEntry entry)
  {
    write(entry, 0);
  }
  
  /**
   * Uses the same routing as load, but an entry with no server left is only logged at fine level.
   */
  void write(DistCacheEntry entry, int retry)
  {
    byte []keyHash = entry.getKeyHash().getHash();
    
    CacheWebSocketClient client = getClient(keyHash, retry);
    
    if (client != null) {
      client.save(this, entry, retry);
    } else {
      log.fine(this + " cannot write entry " + entry);
    }
  }
  
  public void delete(DistCacheEntry entry, int retry)
  {
    byte []keyHash = entry.getKeyHash().getHash();
    
    CacheWebSocketClient client = getClient(keyHash, retry);
    
    if (client != null) {
      client.delete(this, entry, retry);
    } else {
      log.fine(this + " cannot delete entry " + entry);
    }
  }
  
  long getUpdateCount()
  {
    return _updateCount.get();
  }
  
  /**
   * Returns null when retry is at or past the number of root servers.
   */
  private CacheWebSocketClient getRootClient(int retry)
  {
    if (retry < _rootClientList.size()) {
      return _rootClientList.get(retry);
    }
    else {
      return null;
    }
  }
  
  /**
   * Find-or-create runs under the list lock, so concurrent topology builds never create two
   * connections for the same address and port.
   */
  private CacheWebSocketClient addClient(String address, int port)
  {
    synchronized (_clientList) {
      CacheWebSocketClient client = findClient(address, port);
    
      if (client == null) {
        client = new CacheWebSocketClient(address, port, this);
        
        _clientList.add(client);
      }
      
      return client;
    }
  }
  
  private CacheWebSocketClient findClient(String address, int port)
  {
    for (CacheWebSocketClient client : _clientList) {
      if (client.getAddress().equals(address)
          && client.getPort() == port) {
        return client;
      }
    }
    
    return null;
  }
  
  /**
   * Waits only if the counter has not moved past updateCount, and waits only once; an interrupt
   * sets the thread's interrupt flag again and returns.
   */
  void waitForUpdate(long updateCount, long timeout)
  {
    try {
      synchronized (_topologyRef) {
        if (_updateCount.get() <= updateCount) {
          _topologyRef.wait(timeout); 
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);
    }
  }
  
  /**
   * Advances the counter without a new topology, so that waiters return at once.
   */
  void wake()
  {
    synchronized (_topologyRef) {
      _lastUpdateTime.set(CurrentTime.getCurrentTime());
      _updateCount.incrementAndGet();
      
      _topologyRef.notifyAll();
    }
  }
  
  /**
   * Before the first topology arrives, this blocks up to 10 seconds in loadTopology; if none
   * arrives, the empty table makes it return null.
   */
  public CacheWebSocketClient getClient(byte []keyHash)
  {
    if (! _isTopologyLoaded) {
      loadTopology();
    }
    
    return _podTopologyRef.get().getClient(keyHash);
  }
  
  public CacheWebSocketClient getClient(byte []keyHash, int retry)
  {
    if (! _isTopologyLoaded) {
      loadTopology();
    }
    
    return _podTopologyRef.get().getClient(keyHash, retry);
  }
  
  /**
   * Immutable routing table holding one array of connections per pod, in the pod and server order
   * of the topology.
   */
  class ClientPodTopology
  {
    private final CacheClientPod []_pods;
    
    ClientPodTopology()
    {
      _pods = new CacheClientPod[0];
    }
    
    ClientPodTopology(CacheTopology topology)
    {
      CacheTopologyPod []cachePods = topology.getPods();
      
      CacheClientPod []clientPods
        = new CacheClientPod[cachePods.length];
      
      for (int i = 0; i < cachePods.length; i++) {
        CacheTopologyServer []cacheServers = cachePods[i].getServers();
        
        CacheWebSocketClient []clients
          = new CacheWebSocketClient[cacheServers.length];
        
        for (int j = 0; j < cacheServers.length; j++) {
          clients[j] = addClient(cacheServers[j].getAddress(),
                                 cacheServers[j].getPort());
        }
        
        clientPods[i] = new CacheClientPod(clients);
      }
      
      _pods = clientPods;
    }
    
    public CacheWebSocketClient getClient(byte []keyHash)
    {
      long hash = Math.abs(Hex.toLong(keyHash));
      
      CacheWebSocketClient client = null;
      
      if (_pods.length == 0) {
      }
      else {
        // The remainder picks the pod and the quotient picks the server. For example, hash 23 with
        // 2 pods gives pod 1, and the quotient 11 with 3 servers gives server 2.
        CacheClientPod pod = _pods[(int) (hash % _pods.length)];
        hash = hash / _pods.length;
        
        CacheWebSocketClient []clients = pod.getClients();
        
        if (clients.length == 0) {
        }
        else {
          client = clients[(int) (hash % clients.length)];
        }
      }
      
      return client;
    }
    
    public CacheWebSocketClient getClient(byte []keyHash, int retry)
    {
      long hash = Math.abs(Hex.toLong(keyHash));
      
      CacheWebSocketClient client = null;
      
      if (_pods.length == 0) {
      }
      else {
        CacheClientPod pod = _pods[(int) (hash % _pods.length)];
        hash = hash / _pods.length;
        
        CacheWebSocketClient []clients = pod.getClients();
        
        // Returns null when the pod has no server, or when retry has reached the pod's server
        // count.
        if (clients.length == 0) {
          return null;
        }
        else if (clients.length <= retry) {
          return null;
        }
        
        long hashClient = clientHash(hash, clients.length, retry);
        
        if (hashClient < 0) {
          return null;
        }
        
        client = clients[(int) hashClient];
      }
      
      return client;
    }
    
    /**
     * Reads hash as base-mod digits, lowest first, and returns the first digit not among the first
     * retry digits, so a retry skips the servers picked by the key's leading digits. With hash 11
     * and 3 servers the digits are 2, 0, 1: retry 0 gives 2, retry 1 gives 0, and retry 2 gives 1.
     */
    private int clientHash(long hash, int mod, int retry)
    {
      for (long hashClient = hash;
           hashClient != 0; 
           hashClient = hashClient / mod) {
        long pos = hashClient % mod;
        
        if (! isClientHash(hash, pos, mod, retry)) {
          return (int) pos;
        }
      }
      
      // When the digits run out, this tries (hash + i) % mod for i from 0 to retry, that is the
      // first digit and the positions after it; -1 means every candidate was excluded.
      for (int i = 0; i <= retry; i++) {
        int pos = (int) ((hash + i) % mod);
        
        if (! isClientHash(hash, pos, mod, retry)) {
          return pos;
        }
      }
      
      return -1;
    }
    
    /**
     * Returns true when testMod equals one of the first retry base-mod digits of hash; once hash
     * reaches zero, each further digit counts as 0.
     */
    private boolean isClientHash(long hash, long testMod, int mod, int retry)
    {
      for (int i = 0; i < retry; i++) {
        if (hash % mod == testMod) {
          return true;
        }
        
        hash = hash / mod;
      }
      
      return false;
    }
  }
}

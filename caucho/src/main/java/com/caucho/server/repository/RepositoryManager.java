package com.caucho.server.repository;

import com.caucho.bam.BamError;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.BamTriadDispatcher;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadShard;
import com.caucho.env.repository.RepositorySpi;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routes repository requests for this server: file fetches go to the triad shard chosen by the
 * content hash, file-add notices go to every triad server, and tag changes go through the cluster
 * repository. A server off the primary pod also asks and notifies the primary pod's triad, which
 * keeps the tag root.
 */
class RepositoryManager {
  private static final Logger log
    = Logger.getLogger(RepositoryManager.class.getName());

  private final boolean _isTriad;
  private final boolean _isPrimaryPod;

  private ClusterRepository _clusterRepository;

  private RepositoryActor _repositoryActor;
  private RepositoryProxy _repositoryTriadAll;
  private TriadShard<RepositoryProxy> _repositoryTriadFirst;
  private TriadShard<RepositoryProxy> _repositoryPodTriadFirst;

  RepositoryManager(ClusterRepository clusterRepository,
                    RepositorySpi fileRepository)
  {
    _clusterRepository = clusterRepository;

    CloudServer self = NetworkClusterSystem.getCurrent().getSelfServer();
    
    _isTriad = self.isTriad();
    _isPrimaryPod = self.getPod().isPrimary();
    
    _repositoryActor
      = new RepositoryActor(this, clusterRepository, fileRepository);

    BamCloudManager cloudManager = BamCloudManager.create();

    _repositoryTriadAll
      = cloudManager
      .createTriadAllRemoteProxy(RepositoryProxy.class,
                                 RepositoryActor.UID);

    // Timeout in milliseconds for each first-proxy request, so 10000 is ten seconds.
    long timeout = 10000;

    _repositoryTriadFirst
      = cloudManager
      .createTriadFirstProxyArray(RepositoryProxy.class,
                                  RepositoryActor.UID, 
                                  BamTriadDispatcher.RemoteEnum.ANY, 
                                  BamCloudManager.ResultEnum.RESULT,
                                  timeout);
    
    // The first pod in the cluster's list is taken as the primary pod, so the fallback proxy below
    // always asks that pod's triad.
    CloudPod primaryPod = self.getCluster().getPodList()[0];
    
    _repositoryPodTriadFirst
      = cloudManager
      .createTriadFirstProxyArray(RepositoryProxy.class,
                                  RepositoryActor.UID, 
                                  primaryPod,
                                  BamTriadDispatcher.RemoteEnum.ANY, 
                                  BamCloudManager.ResultEnum.RESULT,
                                  timeout);
  }

  /**
   * Retrieve a file from the triad, blocking
   */
  public SendFile requestFile(String sha1)
  {
    return getTriadShard(sha1).requestFile(sha1);
  }

  /**
   * Retrieve a file from the triad
   */
  public void requestFile(String sha1, ReplyCallback<SendFile> cb)
  {
    // A server in the primary pod asks its own triad directly. Any other server wraps the callback
    // so that a null reply or an error retries against the primary pod's triad.
    if (_isPrimaryPod) {
      getTriadShard(sha1).requestFile(sha1, cb);
    }
    else {
      getTriadShard(sha1).requestFile(sha1, new PodReplyCallback(sha1, cb));
    }
  }

  /**
   * Fetches from the primary pod's triad with the caller's own callback, so a failure here is
   * passed on and not retried again.
   */
  void requestFilePod(String sha1, ReplyCallback<SendFile> cb)
  {
    getPodTriadShard(sha1).requestFile(sha1, cb);
  }

  /**
   * Called when a server's alias loads a new file that other
   * machines may be able to use
   */
  void notifyFileAdd(String sha1)
  {
    // Sends this server's actor address with the hash so the triad servers know where the file can
    // be fetched.
    _repositoryTriadAll.notifyAddFile(sha1, _repositoryActor.getAddress());

    // Off the primary pod, the primary pod's triad learns of the file too, so every pod finds it.
    if (! _isPrimaryPod)
      getPodTriadShard(sha1).notifyAddFile(sha1, _repositoryActor.getAddress());
  }

  private RepositoryProxy getTriadShard(String sha1)
  {
    return _repositoryTriadFirst.get(sha1);
  }

  private RepositoryProxy getPodTriadShard(String sha1)
  {
    return _repositoryPodTriadFirst.get(sha1);
  }
  
  /**
   * Loads the tree
   */
  public void loadTree(LoadCallback callback, 
                       String prefix,
                       long updateTimeout)
  {
    _repositoryActor.loadTree(callback, prefix, updateTimeout);
  }

  /**
   * Load the data associated with a sha1
   */
  public boolean load(String sha1)
  {
    // Blocking load. Returns false, never throws, when the file is absent, has no stream, or the
    // remote call fails.
    try {
      SendFile sendFile = _repositoryTriadFirst.get(sha1).requestFile(sha1);

      // As PodReplyCallback, a server off the primary pod asks the primary pod's triad next.
      if (sendFile == null && ! _isPrimaryPod)
        sendFile = getPodTriadShard(sha1).requestFile(sha1);

      // A reply with a null stream counts as not found, so nothing empty is handed to the local
      // actor.
      if (sendFile != null && sendFile.getStreamSource() != null) {
        _repositoryActor.sendFile(sendFile.getSha1(),
                                  sendFile.getStreamSource());

        return true;
      }
      else {
        return false;
      }
    } catch (RemoteConnectionFailedException e) {
      // Connection failures are logged with a stack trace only at FINEST and otherwise as a single
      // FINER line.
      if (log.isLoggable(Level.FINEST))
        log.log(Level.FINEST, e.toString(), e);
      else
        log.finer(e.toString());

      return false;
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);

      return false;
    }
  }

  /**
   * Attempts to remove a tag.  Returns false if the triad is offline.
   * Only valid on a triad server.
   */
  boolean removeTag(String tagName, Map<String,String> commitMetaData)
  {
    // Returns false when the cluster repository reports the triad removal failed. Calling this on
    // a server outside the triad throws.
    if (_isTriad) {
      if (_clusterRepository.triadRemoveTag(tagName, commitMetaData))
          return true;

      return false;
    }

    throw new UnsupportedOperationException();
  }

  /**
   * Attempts to put a tag.  Returns false if the triad is offline.
   */
  boolean putTag(String tag, String contentHash, Map<String,String> commitMetaData)
  {
    if (! _isTriad) {
    }

    // The content is announced like the tag file, so the servers can fetch it from this one.
    notifyFileAdd(contentHash);

    // Unlike removeTag, this runs on every server, triad or not.
    if (_clusterRepository.triadSetTag(tag, contentHash, commitMetaData))
      return true;
    else
      return false;
  }

  /**
   * Callback used off the primary pod: a non-null reply goes to the caller, while a null reply or
   * an error falls back once to the primary pod's triad.
   */
  class PodReplyCallback implements ReplyCallback<SendFile> {
    private final String _sha1;
    private final ReplyCallback<SendFile> _cb;
    
    PodReplyCallback(String sha1, ReplyCallback<SendFile> cb)
    {
      _sha1 = sha1;
      _cb = cb;
    }

    @Override
    public void onReply(SendFile result)
    {
      if (result != null)
        _cb.onReply(result);
      else
        requestFilePod(_sha1, _cb);
    }

    @Override
    public void onError(BamError error)
    {
      requestFilePod(_sha1, _cb);
    }
  }
}

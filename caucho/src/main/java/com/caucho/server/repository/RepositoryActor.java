/*
 * Serves repository files between servers and keeps the tag root on triad servers. requestFile
 * answers from the local repository, first fetching a missing file from the address that
 * notifyAddFile recorded for it. loadTree asks the manager for each missing file of the tags and
 * stores what arrives before a shared deadline. putRoot takes only the root whose sequence is one
 * past the current one, then passes it with updateRoot to all triad servers, which keep whichever
 * root has the higher sequence. The actor's monitor guards the root.
 */
package com.caucho.server.repository;

import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.bam.proxy.ReplyFutureCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.env.repository.RepositorySpi;
import com.caucho.env.repository.RepositoryTagEntry;
import com.caucho.util.CurrentTime;
import com.caucho.vfs.StreamSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "repository" actor of a server: serves the local repository's files to the other servers
 * and, on a triad server, keeps the cluster's tag root.
 */
public class RepositoryActor implements RepositoryProxy, ClusterRepository.RootProxy
{
  private static final Logger log
    = Logger.getLogger(RepositoryActor.class.getName());

  static final String UID = "repository";

  private final RepositoryManager _manager;
  private final ClusterRepository _clusterRepository;
  private final RepositorySpi _repository;

  private final ProxyActor<RepositoryActor> _proxyActor;
  private final ClusterRepository.RootProxy _rootTriadAll;

  // sha1 -> address of an actor that announced the file
  private final ConcurrentHashMap<String,String> _fileLocationMap
    = new ConcurrentHashMap<String,String>();

  private RepositoryRoot _root;

  RepositoryActor(RepositoryManager manager,
                  ClusterRepository clusterRepository,
                  RepositorySpi repository)
  {
    _manager = manager;
    _clusterRepository = clusterRepository;
    _repository = repository;

    BamCloudManager cloudManager = BamCloudManager.create();

    // Registers this object under the "repository" UID; the returned actor supplies the address
    // that getAddress reports.
    _proxyActor = cloudManager.registerBeanActor(this, UID);

    _rootTriadAll
      = cloudManager.createTriadAllRemoteProxy(ClusterRepository.RootProxy.class, UID);
  }

  public String getAddress()
  {
    return _proxyActor.getAddress();
  }

  /**
   * Answers the file from the local repository, or from the server that announced it, or null.
   */
  @Override
  public SendFile requestFile(String sha1)
  {
    String address = _fileLocationMap.get(sha1);

    // A file already stored, an unknown location, or one announced by this actor itself is served
    // locally with no remote call, so the actor never requests from itself.
    if (! _repository.exists(sha1) && address != null && ! address.equals(getAddress())) {
      RepositoryProxy proxy
        = BamCloudManager.create().createProxy(RepositoryProxy.class, address);

      SendFile file = proxy.requestFile(sha1);

      // The fetched file is stored first so that the local open below finds it; a failed fetch
      // falls through to a null answer.
      if (file != null)
        sendFile(sha1, file.getStreamSource());
    }

    StreamSource source = _repository.openFile(sha1);

    return source != null ? new SendFile(sha1, source) : null;
  }

  @Override
  public void requestFile(String sha1, ReplyCallback<SendFile> cb)
  {
    cb.onReply(requestFile(sha1));
  }

  /**
   * Stores the file in the local repository.
   */
  @Override
  public void sendFile(String sha1, StreamSource source)
  {
    try {
      InputStream is = source.openInputStream();

      try {
        _repository.addFile(is);
      } finally {
        is.close();
      }
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  @Override
  public void notifyAddFile(String sha1, String epHost)
  {
    // Only missing files get a location; a later announcement of the same sha1 replaces the
    // earlier address.
    if (! _repository.exists(sha1))
      _fileLocationMap.put(sha1, epHost);
  }

  /**
   * Loads the files of the tags under the prefix that this server lacks, waiting at most
   * updateTimeout milliseconds for them.
   */
  public void loadTree(LoadCallback callback, String prefix, long updateTimeout)
  {
    ArrayList<ReplyFutureCallback<SendFile>> futureList
      = new ArrayList<ReplyFutureCallback<SendFile>>();

    for (Map.Entry<String,RepositoryTagEntry> entry
           : _clusterRepository.getTagMap().entrySet()) {
      String sha1 = entry.getValue().getRoot();

      if (entry.getKey().startsWith(prefix) && ! _repository.exists(sha1)) {
        ReplyFutureCallback<SendFile> future = new ReplyFutureCallback<SendFile>();

        _manager.requestFile(sha1, future);

        futureList.add(future);
      }
    }

    // One deadline covers every request: with a 1000 ms timeout, if the first wait takes 700 ms
    // the next gets at most 300, and once it has passed each remaining wait gets 0.
    long expires = CurrentTime.getCurrentTime() + updateTimeout;
    boolean isComplete = true;

    for (ReplyFutureCallback<SendFile> future : futureList) {
      try {
        long timeout = Math.max(0, expires - CurrentTime.getCurrentTime());
        SendFile file = future.get(timeout);

        if (file != null)
          sendFile(file.getSha1(), file.getStreamSource());
        else
          isComplete = false;
      } catch (Exception e) {
        log.log(Level.FINER, e.toString(), e);

        isComplete = false;
      }
    }

    callback.onLoad(isComplete);
  }

  @Override
  public synchronized RepositoryRoot getRoot()
  {
    return _root;
  }

  /**
   * Takes the root if it follows the current one and passes it to the other triad servers.
   */
  @Override
  public Boolean putRoot(RepositoryRoot root)
  {
    synchronized (this) {
      long sequence = _root != null ? _root.getSequence() : 0;

      // With a current sequence of 4 only sequence 5 is taken; a stale 4 or a skipped 6 returns
      // false, so the caller rereads the root and retries.
      if (root.getSequence() != sequence + 1)
        return false;

      _root = root;
    }

    // The broadcast runs after the lock is released, so a slow remote call does not hold up
    // getRoot.
    _rootTriadAll.updateRoot(root);

    return true;
  }

  @Override
  public synchronized void updateRoot(RepositoryRoot root)
  {
    // Older or equal roots are ignored, so a late broadcast cannot move the root back.
    if (_root == null || _root.getSequence() < root.getSequence())
      _root = root;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getAddress() + "]";
  }
}

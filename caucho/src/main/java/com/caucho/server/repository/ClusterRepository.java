package com.caucho.server.repository;

import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.BamTriadDispatcher;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.env.repository.AbstractRepository;
import com.caucho.env.repository.RepositorySpi;
import com.caucho.env.repository.RepositoryTagEntry;
import com.caucho.env.service.ResinSystem;
import com.caucho.util.Alarm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The repository of a cluster server: its tags are a tag file whose hash and sequence, the root,
 * the primary pod's triad keeps; a tag change writes a new tag file and moves the root on, and
 * the update alarm loads a newer root into the local repository.
 */
public class ClusterRepository extends AbstractRepository
{
  private static final Logger log
    = Logger.getLogger(ClusterRepository.class.getName());

  /**
   * Every server indexes the proxy array with this one key, so they all reach the same triad owner
   * for the root.
   */
  private static final String ROOT_KEY = "repository-root";

  private final RepositorySpi _localRepository;
  private final ResinSystem _system;
  private final RepositoryManager _manager;
  private final RootProxy _rootProxy;

  private RepositoryRoot _root;

  public ClusterRepository(RepositorySpi localRepository)
  {
    super(localRepository);

    _localRepository = localRepository;
    _system = ResinSystem.getCurrent();

    _manager = new RepositoryManager(this, localRepository);

    // The cluster must have at least one pod. An empty list throws ArrayIndexOutOfBoundsException
    // here.
    CloudPod primaryPod
      = NetworkClusterSystem.getCurrentSelfServer().getCluster().getPodList()[0];

    _rootProxy
      = BamCloudManager.create()
      .createTriadFirstProxyArray(RootProxy.class,
                                  RepositoryActor.UID,
                                  primaryPod,
                                  BamTriadDispatcher.RemoteEnum.ANY,
                                  BamCloudManager.ResultEnum.ACTIVE,
                                  10000)
      .get(ROOT_KEY);

    RepositoryUpdateAlarm updateAlarm = new RepositoryUpdateAlarm(this);

    // The update alarm is what later calls checkForUpdate, so roots set by other servers are
    // picked up.
    updateAlarm.resetUpdateCount(new Alarm(updateAlarm));
  }

  RepositoryManager getRepositoryManager()
  {
    return _manager;
  }

  public boolean isActive()
  {
    return _system.isActive();
  }

  @Override
  public boolean putTag(String tag, String contentHash, Map<String,String> commitMetaData)
  {
    return _manager.putTag(tag, contentHash, commitMetaData);
  }

  @Override
  public boolean removeTag(String tag, Map<String,String> commitMetaData)
  {
    return _manager.removeTag(tag, commitMetaData);
  }

  /**
   * Sets the tag on the triad; false when the triad cannot be reached.
   */
  public boolean triadSetTag(String tag, String contentHash,
                             Map<String,String> commitMetaData)
  {
    return triadUpdateTag(tag, new RepositoryTagEntry(contentHash, commitMetaData));
  }

  /**
   * Removes the tag on the triad; false when the triad cannot be reached.
   */
  public boolean triadRemoveTag(String tag, Map<String,String> commitMetaData)
  {
    return triadUpdateTag(tag, null);
  }

  private boolean triadUpdateTag(String tag, RepositoryTagEntry entry)
  {
    try {
      // another server's change between reading and moving the root on means a retry
      for (int i = 0; i < 5; i++) {
        RepositoryRoot root = _rootProxy.getRoot();
        Map<String,RepositoryTagEntry> tagMap = loadTagMap(root);

        // null means the current root's tag file could not be loaded. No new root is built on top
        // of a root whose tags cannot be read.
        if (tagMap == null)
          return false;

        if (entry != null)
          tagMap.put(tag, entry);
        else
          tagMap.remove(tag);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(tagMap);
        out.close();

        // The tag file is stored under its content hash before any root names it.
        String rootHash
          = _localRepository.addFile(new ByteArrayInputStream(bos.toByteArray()));

        // Announced before putRoot, so the file is known before other servers can see a root that
        // refers to it.
        _manager.notifyFileAdd(rootHash);

        // Example: root sequence 7 gives 8, and no root gives 1. putRoot takes only current plus
        // one, so a root moved meanwhile by another server makes it fail and the loop retries.
        long sequence = root != null ? root.getSequence() + 1 : 1;
        RepositoryRoot newRoot = new RepositoryRoot(rootHash, sequence);

        // Boolean.TRUE.equals also treats a null or missing reply as a failed put.
        if (Boolean.TRUE.equals(_rootProxy.putRoot(newRoot))) {
          // taken in as an update takes a root, so other servers' tags come with their files
          checkForUpdate();

          return true;
        }
      }
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);
    }

    // Reached after five lost races or on any exception.
    return false;
  }

  /**
   * Loads the triad's root when it is newer than the local one, then the files of its tags.
   */
  public void checkForUpdate()
  {
    try {
      RepositoryRoot root = _rootProxy.getRoot();

      synchronized (this) {
        // Only roots newer than the local one are loaded. A null triad root leaves local tags as
        // they are.
        if (root == null || _root != null && root.getSequence() <= _root.getSequence())
          return;
      }

      Map<String,RepositoryTagEntry> tagMap = loadTagMap(root);

      if (tagMap != null) {
        // The tags are set before loadTree, so the load walks the new tag map.
        updateLocal(root, tagMap);

        // The empty prefix matches every tag.
        _manager.loadTree(new LoadCallback() {
            public void onLoad(boolean isComplete)
            {
              if (! isComplete)
                log.fine(ClusterRepository.this + " could not load all tag files");
            }
          }, "", RepositoryUpdateAlarm.FAST_UPDATE_TIMEOUT);
      }
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);
    }
  }

  /**
   * The tags of the root, from its tag file, loaded from the triad if needed; null if it cannot
   * be had.
   */
  @SuppressWarnings("unchecked")
  private Map<String,RepositoryTagEntry> loadTagMap(RepositoryRoot root)
    throws Exception
  {
    // No root yet means no tags. The first update starts from an empty map.
    if (root == null)
      return new HashMap<String,RepositoryTagEntry>();

    String rootHash = root.getRootHash();

    // The tag file is fetched from other servers only when it is not already held locally.
    if (! _localRepository.exists(rootHash) && ! _manager.load(rootHash))
      return null;

    InputStream is = _localRepository.openFile(rootHash).openInputStream();

    try {
      return (Map<String,RepositoryTagEntry>) new ObjectInputStream(is).readObject();
    } finally {
      is.close();
    }
  }

  private synchronized void updateLocal(RepositoryRoot root,
                                        Map<String,RepositoryTagEntry> tagMap)
  {
    // Checked again under the lock because two updates may race between their sequence check and
    // this point. The local root never moves backward.
    if (_root == null || _root.getSequence() < root.getSequence()) {
      _root = root;
      _localRepository.setTagMap(tagMap);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _system.getId() + "]";
  }

  /**
   * The tag root that the triad servers' actors keep.
   */
  public interface RootProxy {
    RepositoryRoot getRoot();

    Boolean putRoot(RepositoryRoot root);

    void updateRoot(RepositoryRoot root);
  }
}

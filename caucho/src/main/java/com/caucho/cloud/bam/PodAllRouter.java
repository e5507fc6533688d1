/*
 * Router that targets every server in one pod, keeping an array of actor references that is
 * rebuilt whenever the pod reports a server added or removed. The list starts empty, so no server
 * is targeted until the first change event. Subclasses choose the reference type through
 * createActor.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.actor.BamActorRef;
import com.caucho.bam.manager.BamManager;
import com.caucho.bam.router.BamAllActorRouter;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.AbstractCloudServerListener;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;

public class PodAllRouter extends BamAllActorRouter
{
  private final String _uid;
  private final CloudPod _pod;
  
  private final BamManager _bamManager;
  
  private BamActorRef []_actors = new BamActorRef[0];
  
  public PodAllRouter(ActorSender sender,
                      String uid,
                      CloudPod pod,
                      BamManager manager)
  {
    // The base class gets an empty array; routing reads getActors, which this class overrides to
    // return the rebuilt list.
    super(sender, false, new BamActorRef[0]);
    
    _uid = uid;
    _pod = pod;
    _bamManager = manager;
    

    pod.addServerListener(new PodChangeListener());
  }
  
  protected final String getUid()
  {
    return _uid;
  }
  
  protected final BamManager getBamManager()
  {
    return _bamManager;
  }
  
  @Override
  protected BamActorRef []getActors()
  {
    return _actors;
  }
  
  private void updateServers()
  {
    CloudServer []servers = _pod.getServerList();
    
    // Bounds the scan by both the list length and the pod's server count; for example, a list of 4
    // slots with 3 servers yields 3 entries.
    int len = Math.min(servers.length, _pod.getServerLength());
    
    BamActorRef []actors = new BamActorRef[len];
    
    for (int i = 0; i < len; i++) {
      CloudServer cloudServer = servers[i];
      
      // Slots for missing servers, or for servers without ClusterServer data, stay null, so
      // indexes keep matching server positions.
      if (cloudServer == null) {
        continue;
      }
      
      ClusterServer server
        = cloudServer.getData(ClusterServer.class);
      
      if (server != null) {
        actors[i] = createActor(_uid, server);
      }
    }
    
    // A complete new array replaces the old one in one assignment rather than being edited in
    // place.
    _actors = actors;
  }
  
  protected BamActorRef createActor(String uid, ClusterServer server)
  {
    // XXX: pod-local or based on formatting?
    String to = _uid + '@' + server.getBamAdminName();
    
    return _bamManager.createActorRef(to);    
  }
  
  class PodChangeListener extends AbstractCloudServerListener
  {
    public void onServerAdd(CloudServer server)
    {
      updateServers();
    }
    
    public void onServerRemove(CloudServer server)
    {
      updateServers();
    }
  }
}

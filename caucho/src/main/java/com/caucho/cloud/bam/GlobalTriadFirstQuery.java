/*
 * Sends one query to every pod of the cloud system except the local server's own pod, and folds
 * their replies into a single answer for the caller's callback. The constructor collects the
 * remote pods and gives each one a PodFuture. start then launches one TriadFirstQuery per pod,
 * using that future as its callback. Each future records its pod's reply and calls onComplete,
 * which waits until every future is complete and then reports once, guarded by _isDone under the
 * object lock. An error from any pod wins over results, and with no remote pods the caller gets a
 * null result at once.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;
import java.util.ArrayList;

class GlobalTriadFirstQuery
{
  private final String _uid;
  private final TriadOwner _owner;
  private final QuerySender _sender;
  private final Serializable _payload;
  
  private ArrayList<CloudPod> _pods;
  /**
   * One future per entry of _pods, at the same index; the array is built once, so pods added later
   * are not queried.
   */
  private PodFuture []_podFutures;
  private QueryCallback _cb;
  private boolean _isDone;
  
  GlobalTriadFirstQuery(String uid,
                        TriadOwner owner,
                        CloudServer selfServer,
                        QuerySender sender,
                        Serializable payload,
                        QueryCallback cb)
  {
    _uid = uid;
    _owner = owner;
    _sender = sender;
    _payload = payload;
    _cb = cb;
    
    // Futures are built before start because a reply can arrive, and call onComplete, while start
    // is still looping.
    _pods = getRemotePods(selfServer);

    _podFutures = new PodFuture[_pods.size()];
    
    for (int i = 0; i < _podFutures.length; i++) {
      _podFutures[i] = new PodFuture(_pods.get(i));
    }

    start();
  }

  /**
   * Skips null clusters, null pods and the local server's own pod (compared by identity), so the
   * list holds only remote pods in cluster-list order.
   */
  private ArrayList<CloudPod> getRemotePods(CloudServer selfServer)
  {
    ArrayList<CloudPod> remotePods = new ArrayList<CloudPod>();

    for (CloudCluster cluster : selfServer.getSystem().getClusterList()) {
      if (cluster == null) {
        continue;
      }
      
      for (CloudPod pod : cluster.getPodList()) {
        if (pod == null || pod == selfServer.getPod()) {
          continue;
        }

        remotePods.add(pod);
      }
    }

    return remotePods;
  }
  
  private void start()
  {
    for (PodFuture future : _podFutures) {
      CloudPod pod = future.getPod();

      BamTriadDispatcher bamDispatcher
        = BamTriadDispatcher.create(pod);

      new TriadFirstQuery(_uid, _owner,
                          bamDispatcher,
                          _sender,
                          _payload,
                          future,
                          BamTriadDispatcher.RemoteEnum.REMOTE);
    }

    // With no remote pods no future ever calls back, so this call is what reports the empty
    // outcome; with pods it returns at the first future still pending.
    onComplete();
  }

  private synchronized void onComplete()
  {
    PodFuture resultFuture = null;
    PodFuture errorFuture = null;
    
    // Returns as soon as any pod is still pending, so the callback fires only after the final
    // reply; replies arriving together on different threads report it once.
    if (_isDone)
      return;

    // Scans in pod order, so with pods A (result) and B (error) both complete, B's error is
    // reported; with A and B both holding results, A's result is reported.
    for (PodFuture future : _podFutures) {
      if (! future.isComplete()) {
        return;
      }
      
      if (errorFuture == null && future.getError() != null) {
        errorFuture = future;
      }
      
      if (resultFuture == null && future.getError() == null) {
        resultFuture = future;
      }
    }

    _isDone = true;

    if (errorFuture != null) {
      _cb.onQueryError(errorFuture.getTo(), errorFuture.getFrom(),
                       errorFuture.getPayload(), errorFuture.getError());
    }
    else if (resultFuture != null) {
      _cb.onQueryResult(resultFuture.getTo(), resultFuture.getFrom(),
                       resultFuture.getResult());
    }
    else {
      // Reached only when there are no remote pods, because every complete future counts as either
      // an error or a result.
      _cb.onQueryResult(null, null, null);
    }
  }
  
  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "[" + _uid + "," + _payload + "," + _sender.getAddress() + "]");
  }
    
  private class PodFuture implements QueryCallback
  {
    private final CloudPod _pod;
    private String _to;
    private String _from;
    /**
     * Set only by a successful reply; _payload below is set only by an error reply.
     */
    private Serializable _result;
    private Serializable _payload;
    private BamError _error;
    
    /**
     * Volatile, so onComplete running on another reply's thread sees this pod's reply fields once
     * it sees this flag true.
     */
    private volatile boolean _isComplete;
    
    private PodFuture(CloudPod pod)
    {
      _pod = pod;
    }
    
    CloudPod getPod()
    {
      return _pod;
    }
    
    boolean isComplete()
    {
      return _isComplete;
    }
    
    String getTo()
    {
      return _to;
    }
    
    String getFrom()
    {
      return _from;
    }
    
    Serializable getResult()
    {
      return _result;
    }
    
    BamError getError()
    {
      return _error;
    }
    
    Serializable getPayload()
    {
      return _payload;
    }

    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      // The complete flag is set after the fields it guards.
      _to = to;
      _from = from;
      _result = payload;
      _isComplete = true;
      
      onComplete();
    }

    @Override
    public void onQueryError(String to, String from,
                             Serializable payload, BamError error)
    {
      _to = to;
      _from = from;
      _payload = payload;
      _error = error;
      _isComplete = true;
      
      onComplete();
    }
  }
}

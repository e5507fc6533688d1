// Stand-in for the host server's fan-out router: a message goes to every reachable actor; a
// query goes to them all (or, failing over, one after another) and the first result answers it.
package com.caucho.bam.router;

import com.caucho.bam.BamError;
import com.caucho.bam.actor.AbstractActor;
import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.actor.BamActorRef;
import com.caucho.bam.query.QueryCallback;

import java.io.Serializable;
import java.util.ArrayList;

public class BamAllActorRouter extends AbstractActor
{
  private final ActorSender _sender;
  private final boolean _isFailover;
  private final BamActorRef []_actors;

  public BamAllActorRouter(ActorSender sender, boolean isFailover, BamActorRef []actors)
  {
    _sender = sender;
    _isFailover = isFailover;
    _actors = actors;
  }

  protected BamActorRef []getActors()
  {
    return _actors;
  }

  private ArrayList<BamActorRef> getActiveActors()
  {
    ArrayList<BamActorRef> actors = new ArrayList<BamActorRef>();

    for (BamActorRef actor : getActors()) {
      if (actor != null && actor.isActive())
        actors.add(actor);
    }

    return actors;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    for (BamActorRef actor : getActiveActors()) {
      _sender.message(actor.getAddress(), payload);
    }
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    new RouteQuery(id, to, from, payload, getActiveActors()).start();
  }

  private class RouteQuery implements QueryCallback
  {
    private final long _id;
    private final String _to;
    private final String _from;
    private final Serializable _payload;
    private final ArrayList<BamActorRef> _actors;

    private int _answerCount;
    private boolean _isDone;
    private BamError _error;

    RouteQuery(long id, String to, String from, Serializable payload,
               ArrayList<BamActorRef> actors)
    {
      _id = id;
      _to = to;
      _from = from;
      _payload = payload;
      _actors = actors;
    }

    void start()
    {
      if (_actors.size() == 0)
        getBroker().queryResult(_id, _from, _to, null);
      else if (_isFailover)
        _sender.query(_actors.get(0).getAddress(), _payload, this);
      else {
        for (BamActorRef actor : _actors) {
          _sender.query(actor.getAddress(), _payload, this);
        }
      }
    }

    @Override
    public synchronized void onQueryResult(String to, String from, Serializable payload)
    {
      _answerCount++;

      if (! _isDone) {
        _isDone = true;
        getBroker().queryResult(_id, _from, _to, payload);
      }
    }

    @Override
    public synchronized void onQueryError(String to, String from, Serializable payload,
                                          BamError error)
    {
      _answerCount++;
      _error = error;

      if (_isDone)
        return;

      if (_isFailover && _answerCount < _actors.size())
        _sender.query(_actors.get(_answerCount).getAddress(), _payload, this);
      else if (_answerCount == _actors.size()) {
        _isDone = true;
        getBroker().queryError(_id, _from, _to, _payload, _error);
      }
    }
  }
}

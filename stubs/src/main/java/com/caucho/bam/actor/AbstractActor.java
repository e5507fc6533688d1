// Stand-in for the host server's actor: calls its @Query and @Message methods by payload class,
// the most specific class first, and hands answers to its own queries to their callbacks.
package com.caucho.bam.actor;

import com.caucho.bam.BamError;
import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.query.QueryManager;
import com.caucho.bam.stream.MessageStream;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractActor implements MessageStream
{
  private static final Logger log = Logger.getLogger(AbstractActor.class.getName());

  private final QueryManager _queryManager = new QueryManager();

  private String _address;
  private Broker _broker;
  private ActorSender _sender;

  @Override
  public String getAddress()
  {
    return _address;
  }

  public void setAddress(String address)
  {
    _address = address;
  }

  public Broker getBroker()
  {
    return _broker;
  }

  public void setBroker(Broker broker)
  {
    _broker = broker;
  }

  public synchronized ActorSender getSender()
  {
    if (_sender == null)
      _sender = new SimpleActorSender(_address, _broker, _queryManager);

    return _sender;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    Method method = findMethod(Message.class, payload);

    if (method == null) {
      log.fine(this + " has no message method for " + payload);
      return;
    }

    try {
      method.invoke(this, to, from, payload);
    } catch (InvocationTargetException e) {
      log.log(Level.FINE, e.getCause().toString(), e.getCause());
    } catch (Exception e) {
      log.log(Level.FINE, e.toString(), e);
    }
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    log.fine(this + " message error " + error + " for " + payload);
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    Method method = findMethod(Query.class, payload);

    if (method == null) {
      _broker.queryError(id, from, to, payload,
                         new BamError(this + " has no query method for " + payload));
      return;
    }

    try {
      method.invoke(this, id, to, from, payload);
    } catch (InvocationTargetException e) {
      _broker.queryError(id, from, to, payload, BamError.create(e.getCause()));
    } catch (Exception e) {
      _broker.queryError(id, from, to, payload, BamError.create(e));
    }
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    if (! _queryManager.onQueryResult(id, to, from, payload))
      log.fine(this + " unexpected result " + id + " " + payload);
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    if (! _queryManager.onQueryError(id, to, from, payload, error))
      log.fine(this + " unexpected error " + id + " " + error);
  }

  private Method findMethod(Class<? extends Annotation> annotation, Serializable payload)
  {
    if (payload == null)
      return null;

    int argLength = annotation == Query.class ? 4 : 3;

    for (Class<?> cl = payload.getClass(); cl != null; cl = cl.getSuperclass()) {
      for (Method method : getClass().getMethods()) {
        Class<?> []types = method.getParameterTypes();

        if (method.isAnnotationPresent(annotation)
            && types.length == argLength
            && types[argLength - 1].equals(cl)) {
          return method;
        }
      }
    }

    return null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}

// Stand-in for the host server's bean actor: a call that reaches its address runs the bean's
// method of the same name and arguments; a query is answered with the method's return value.
package com.caucho.bam.proxy;

import com.caucho.bam.BamException;
import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.bam.actor.AbstractActor;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.MultiworkerMailbox;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyActor<T> extends AbstractActor
{
  private static final int THREAD_MAX = 8;

  private final T _bean;

  public ProxyActor(T bean, String address, Broker broker)
  {
    _bean = bean;

    setAddress(address);
    setBroker(broker);

    broker.addMailbox(new MultiworkerMailbox(address, this, broker, THREAD_MAX));
  }

  @Query
  public void call(long id, String to, String from, CallPayload call)
  {
    Object result = invoke(call);

    getBroker().queryResult(id, from, to, (Serializable) result);
  }

  @Message
  public void callMessage(String to, String from, CallPayload call)
  {
    invoke(call);
  }

  private Object invoke(CallPayload call)
  {
    Method method = findMethod(call.getMethodName(), call.getArgs());

    if (method == null)
      throw new BamException(_bean + " has no method for " + call);

    try {
      return method.invoke(_bean, call.getArgs());
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException)
        throw (RuntimeException) e.getCause();

      throw new BamException(e.getCause().toString());
    } catch (IllegalAccessException e) {
      throw new BamException(e.toString());
    }
  }

  /**
   * The bean's method of the name whose parameters take the arguments, the most derived first.
   */
  private Method findMethod(String name, Object []args)
  {
    for (Class<?> cl = _bean.getClass(); cl != null; cl = cl.getSuperclass()) {
      for (Method method : cl.getDeclaredMethods()) {
        if (method.getName().equals(name) && isMatch(method.getParameterTypes(), args)) {
          method.setAccessible(true);
          return method;
        }
      }
    }

    return null;
  }

  private static boolean isMatch(Class<?> []types, Object []args)
  {
    if (types.length != args.length)
      return false;

    for (int i = 0; i < types.length; i++) {
      if (args[i] == null ? types[i].isPrimitive() : ! box(types[i]).isInstance(args[i]))
        return false;
    }

    return true;
  }

  private static Class<?> box(Class<?> type)
  {
    if (! type.isPrimitive())
      return type;
    else if (type == int.class)
      return Integer.class;
    else if (type == long.class)
      return Long.class;
    else if (type == boolean.class)
      return Boolean.class;
    else if (type == double.class)
      return Double.class;
    else if (type == float.class)
      return Float.class;
    else if (type == short.class)
      return Short.class;
    else if (type == byte.class)
      return Byte.class;
    else
      return Character.class;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getAddress() + "," + _bean.getClass().getSimpleName() + "]";
  }
}

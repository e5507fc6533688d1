// Stand-in for the host server's environment variable: one value per context class loader,
// inherited by child loaders that do not set their own.
package com.caucho.loader;

import java.util.Map;
import java.util.WeakHashMap;

public class EnvironmentLocal<E>
{
  private final Map<ClassLoader,E> _valueMap = new WeakHashMap<ClassLoader,E>();

  private E _globalValue;

  public E get()
  {
    return get(Thread.currentThread().getContextClassLoader());
  }

  public synchronized E get(ClassLoader loader)
  {
    for (; loader != null; loader = loader.getParent()) {
      E value = _valueMap.get(loader);

      if (value != null)
        return value;
    }

    return _globalValue;
  }

  public E set(E value)
  {
    return set(value, Thread.currentThread().getContextClassLoader());
  }

  public synchronized E set(E value, ClassLoader loader)
  {
    E oldValue = get(loader);

    if (loader != null)
      _valueMap.put(loader, value);
    else
      _globalValue = value;

    return oldValue;
  }
}

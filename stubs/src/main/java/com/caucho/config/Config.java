// Stand-in for the host server's XML configuration: each child element of the root sets the bean
// property of the same name (server-count -> setServerCount), converted to the setter's type.
package com.caucho.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Config
{
  public void configure(Object bean, InputStream is)
    throws IOException
  {
    Element root;

    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new ConfigException("not a valid XML configuration: " + e.getMessage(), e);
    }

    // Only child elements are read in this stub, and the root's attributes are skipped. Resin's
    // configuration sets a property from an attribute just as it does from a child element.
    for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element)
        setProperty(bean, node.getNodeName(), node.getTextContent().trim());
    }
  }

  private void setProperty(Object bean, String name, String value)
  {
    StringBuilder setter = new StringBuilder("set");

    for (String part : name.split("-")) {
      if (part.length() > 0)
        setter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }

    for (Method method : bean.getClass().getMethods()) {
      if (method.getName().equals(setter.toString()) && method.getParameterTypes().length == 1) {
        try {
          method.invoke(bean, convert(method.getParameterTypes()[0], value));
          return;
        } catch (Exception e) {
          throw new ConfigException("<" + name + "> cannot be set to '" + value + "': " + e, e);
        }
      }
    }

    throw new ConfigException("<" + name + "> is an unknown property of " + bean.getClass().getSimpleName());
  }

  private Object convert(Class<?> type, String value)
  {
    // Only int, long, boolean and String setters get converted values in this stub. A setter of
    // any other type, such as Period, is passed the raw text, so the invoke fails and a
    // ConfigException is thrown. Resin's configuration converts text like "10s" into such types.
    if (type == int.class || type == Integer.class)
      return Integer.valueOf(value);
    else if (type == long.class || type == Long.class)
      return Long.valueOf(value);
    else if (type == boolean.class || type == Boolean.class)
      return Boolean.valueOf(value);
    else
      return value;
  }
}

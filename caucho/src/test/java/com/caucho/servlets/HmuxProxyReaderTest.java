/*
 * Feeds HmuxProxyReader a hand-built stream of response codes and records what it does to an
 * HttpServletResponse proxy. code writes one framed entry: a code byte, the value's length in two
 * bytes high first, then the value. The proxy hands out an output stream that collects the body
 * and logs every other call with its arguments. The test then compares the call list and the body,
 * and checks that the byte after Q is left unread.
 */
package com.caucho.servlets;

import com.caucho.vfs.ReadStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HmuxProxyReaderTest
{
  private static void code(ByteArrayOutputStream os, char code, String value)
  {
    os.write(code);
    // For the 13-character status the two length bytes are 0 and 13.
    os.write(value.length() >> 8);
    os.write(value.length());
    os.write(value.getBytes(), 0, value.length());
  }

  /**
   * Status, header pairs, the last cookie of a name at G, unknown codes skipped, data codes
   * joined, and reading stops at Q.
   */
  @Test
  public void testResponseCodes()
    throws Exception
  {
    ByteArrayOutputStream hmux = new ByteArrayOutputStream();
    // The status value is split into the code 404 and the message Not Found.
    code(hmux, 's', "404 Not Found");
    code(hmux, 'H', "X-A");
    code(hmux, 'S', "1");
    // Two Set-Cookie headers for the same name; only the later one, value 2 with path /q, reaches
    // addCookie.
    code(hmux, 'H', "Set-Cookie");
    code(hmux, 'S', "c=1; Path=/p");
    code(hmux, 'H', "Set-Cookie");
    code(hmux, 'S', "c=2; Path=/q");
    code(hmux, 'Z', "xyz");
    code(hmux, 'G', "");
    code(hmux, 'D', "hel");
    code(hmux, 'D', "lo");
    // Q ends the response and carries no length; the j after it must stay in the stream.
    hmux.write('Q');
    hmux.write('j');

    final List<String> calls = new ArrayList<String>();
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final ServletOutputStream out = new ServletOutputStream() {
        public void write(int b)
        {
          body.write(b);
        }

        public boolean isReady()
        {
          return true;
        }

        public void setWriteListener(WriteListener listener)
        {
        }
      };

    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object []args)
        {
          // getOutputStream must return the body stream rather than be logged.
          if (method.getName().equals("getOutputStream"))
            return out;

          // Cookies are logged as name, value and path so the list compares as plain strings.
          if (args[0] instanceof Cookie) {
            Cookie cookie = (Cookie) args[0];
            args = new Object[] { cookie.getName(), cookie.getValue(), cookie.getPath() };
          }

          calls.add(method.getName() + Arrays.asList(args));

          return null;
        }
      });

    ReadStream rs = new ReadStream(new ByteArrayInputStream(hmux.toByteArray()));

    // The 256-byte buffer holds any value here, the longest being 13 bytes.
    new HmuxProxyReader().readResponse(res, rs, new byte[256]);

    assertEquals(Arrays.asList("setStatus[404, Not Found]", "addHeader[X-A, 1]",
                               "addCookie[c, 2, /q]"),
                 calls);
    assertEquals("hello", body.toString());
    // Reading stopped right after Q, leaving j as the next byte.
    assertEquals('j', rs.read());
  }
}

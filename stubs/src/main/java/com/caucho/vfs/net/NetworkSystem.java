// Stand-in for the host server's network system: opens client sockets.
package com.caucho.vfs.net;

import com.caucho.vfs.QSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkSystem
{
  private static final NetworkSystem _system = new NetworkSystem();

  public static NetworkSystem getCurrent()
  {
    return _system;
  }

  /**
   * Connects to the address; a timeout of 0 waits as long as the connect takes.
   */
  public QSocket connect(InetSocketAddress address, int connectTimeout)
    throws IOException
  {
    Socket s = new Socket();

    try {
      s.connect(address, connectTimeout);

      return new QSocket(s);
    } catch (IOException e) {
      s.close();

      throw e;
    }
  }
}

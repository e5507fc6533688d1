/*
 * Checks that a connection to a server's cluster port is handed to the extension protocol whose id
 * its opening bytes name. send writes an 8-byte preamble and reads one byte back. Server 1
 * registers, for id 4098, a protocol that answers each byte with the next byte value.
 */
package com.caucho.cloud.network;

import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.network.listen.Protocol;
import com.caucho.network.listen.ProtocolConnection;
import com.caucho.network.listen.SocketLink;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class ClusterPortTest
{
  private static int send(CloudServer server, int id)
    throws IOException
  {
    Socket s = new Socket(server.getAddress(), server.getPort());

    try {
      // The id fills bytes 5 and 6 in big-endian order, so 4098 is sent as 0x10 then 0x02; the
      // final 'a' is the byte the protocol reads.
      s.getOutputStream().write(new byte[] { 'P', 0, 4, 0, 0, (byte) (id >> 8), (byte) id, 'a' });

      return s.getInputStream().read();
    } finally {
      s.close();
    }
  }

  @Test
  public void extensionConnectionGoesToItsProtocol()
    throws Exception
  {
    TestServers servers = new TestServers(-1, KEY, KEY);

    try {
      servers.enter(1);
      NetworkClusterSystem.getCurrent().addClusterExtensionProtocol(4098, new Protocol() {
          public ProtocolConnection createConnection(final SocketLink link)
          {
            return new ProtocolConnection() {
              public boolean handleRequest()
                throws IOException
              {
                int ch = link.getInputStream().read();

                // At end of stream nothing is written back.
                if (ch >= 0)
                  link.getOutputStream().write(ch + 1);

                return ch >= 0;
              }
            };
          }
        });

      // 'a' comes back as 'b'. Id 4099 has no protocol, so the connection ends and read gives -1.
      assertEquals('b', send(servers.getServer(0, 1), 4098));
      assertEquals(-1, send(servers.getServer(0, 1), 4099));
    } finally {
      servers.close();
    }
  }
}

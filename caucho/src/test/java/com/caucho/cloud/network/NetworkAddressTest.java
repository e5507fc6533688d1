/*
 * Tests ProNetworkClusterSystem.findLocalSocketAddress against server 2, which is built as
 * external. For that server it returns scheme hmux with the server's own address and port. A
 * caller running under another cluster key gets a NotAuthorizedException that names
 * cluster-system-key. Once the server is stopped, the result is null.
 */
package com.caucho.cloud.network;

import com.caucho.bam.NotAuthorizedException;
import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.ResinSystem;
import com.caucho.server.resin.Resin;

import org.junit.After;
import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class NetworkAddressTest
{
  private TestServers _servers;

  @After
  public void close()
  {
    _servers.close();
  }

  private NetworkAddressResult find(CloudServer server)
  {
    return ProNetworkClusterSystem.findLocalSocketAddress(server, "http",
                                                          server.getAddress(),
                                                          server.getPort());
  }

  @Test
  public void externalServerTellsItsAddress()
    throws Exception
  {
    // The first argument, 2, marks server 2 as the external server.
    _servers = new TestServers(2, KEY, KEY, KEY);

    _servers.enter(0);
    CloudServer server2 = _servers.getServer(0, 2);

    NetworkAddressResult result = find(server2);

    assertEquals("hmux", result.getScheme());
    assertEquals(server2.getAddress(), result.getAddress());
    assertEquals(server2.getPort(), result.getPort());
  }

  @Test
  public void wrongKeyOrStoppedServerFindsNoAddress()
    throws Exception
  {
    _servers = new TestServers(2, KEY, KEY, KEY);

    // A Resin system with another key, entered on this thread, makes the lookup run under the
    // wrong key.
    ResinSystem outsider = new ResinSystem("outsider");
    Thread.currentThread().setContextClassLoader(outsider.getClassLoader());
    new Resin(outsider, "wrong-key");

    try {
      find(_servers.getServer(0, 2));
      fail();
    } catch (NotAuthorizedException e) {
      assertTrue(e.getMessage().contains("cluster-system-key"));
    }

    _servers.stop(2);
    // Re-entering server 0 restores the right key, so the nulls below come from the stopped server
    // and not from authorization.
    _servers.enter(0);

    assertNull(find(_servers.getServer(0, 2)));
    // Port 0 on the loopback host also gives null while server 2 is stopped.
    assertNull(ProNetworkClusterSystem.findLocalSocketAddress(_servers.getServer(0, 2),
                                                              "http", "127.0.0.1", 0));
  }
}

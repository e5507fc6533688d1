/*
 * Tests the triad-first query against three echo servers for owner B_C, whose order is server 1,
 * then 2, then 0. A query goes to the first server that is up and gives a non-null answer. Stopped
 * servers are skipped, and a null answer or an error moves the query on to the next server. When
 * no server gives a non-null answer, the outcome is an error if any server failed and null
 * otherwise. Every query is sent as server 0.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamException;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.TriadOwner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

/**
 * Owner B_C: server 1 is primary, 2 secondary, 0 (the sender's server) tertiary.
 */
public class TriadFirstQueryTest
{
  private TestServers _servers;
  private AbstractCloudActor _client;
  private BamTriadSender _triad;

  @Before
  public void start()
    throws Exception
  {
    _servers = new TestServers(-1, KEY, KEY, KEY);

    for (int i = 0; i < 3; i++) {
      _servers.addEcho(i);
    }

    _servers.enter(0);
    // The client actor is built as server 0, and the triad sender uses server 0's view of the pod.
    _client = new AbstractCloudActor("client", null);
    _triad = new BamTriadSender(_client.getSender(), _servers.getServer(0, 0).getPod(), "echo");
  }

  @After
  public void close()
  {
    _servers.close();
  }

  private TestServers.Answer query(String query)
  {
    _servers.enter(0);

    TestServers.Answer answer = new TestServers.Answer();
    _triad.queryTriadFirstActive(TriadOwner.B_C, query, answer);
    return answer;
  }

  @Test
  public void stoppedServersAreSkipped()
    throws Exception
  {
    assertEquals("1:q", query("q").getResult());

    _servers.stop(1);
    assertEquals("2:q", query("q").getResult());

    _servers.stop(2);
    assertEquals("0:q", query("q").getResult());

    // with every server taken for down, each is still tried
    _servers.enter(0);
    // Servers 1 and 2 are already stopped, so after server 0's network system stops, only server 0
    // can still answer.
    NetworkClusterSystem.getCurrent().stop();
    assertEquals("0:q", query("q").getResult());
  }

  @Test
  public void nullAnswersAndErrorsMoveOn()
    throws Exception
  {
    // Each echo checks only its own index. For example, "error1 null2" fails on 1, gives null on 2
    // and is answered by 0.
    assertEquals("2:null1", query("null1").getResult());
    assertEquals("0:error1 null2", query("error1 null2").getResult());
    // When 1 fails and both 2 and 0 return null, the error from 1 is reported instead of a null
    // result.
    assertTrue(query("error1 null2 null0").getError().getText().contains("error on 1"));
    assertNull(query("null1 null2 null0").getResult());

    _servers.enter(0);
    // The query is built directly to use its blocking get with the ANY remote mode. When all three
    // fail, get throws a BamException carrying the error from server 0, the last in order.
    TriadFirstQuery query
      = new TriadFirstQuery("echo", TriadOwner.B_C,
                            BamTriadDispatcher.create(_servers.getServer(0, 0).getPod()),
                            _client.getSender(), "error1 error2 error0", null,
                            BamTriadDispatcher.RemoteEnum.ANY);

    try {
      query.get(10000);
      fail("no error");
    } catch (BamException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("error on 0"));
    }
  }
}

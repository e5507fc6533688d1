/*
 * Tests the tiered cache's WebSocket wire format directly. A bare client sends binary put frames
 * ('P') and get frames ('G') built with Hessian to a tiered cache server. It checks 'V' replies,
 * which carry the get's sequence number, the stored version and the value bytes. A second test
 * points the client at a plain socket that answers with a different header and expects each
 * connect to fail.
 */
package com.caucho.distcache.websocket;

import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.distcache.TieredCacheServer;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class CacheWireTest
{
  /**
   * Fixed 32-byte hashes, the same in every message, so every put and get in a test addresses one
   * entry.
   */
  private static final byte []KEY_HASH = new byte[32];
  private static final byte []CACHE_HASH = new byte[32];

  /**
   * A put frame: 'P', then in Hessian the key hash, the cache hash, the key object k, the version,
   * and the value as UTF-8 bytes.
   */
  private static void put(WebSocketSession session, long version, String value)
    throws IOException
  {
    OutputStream os = session.startBinaryMessage();
    os.write('P');

    Hessian2Output hOut = new Hessian2Output(os);
    hOut.writeBytes(KEY_HASH);
    hOut.writeBytes(CACHE_HASH);
    hOut.writeObject("k");
    hOut.writeLong(version);
    hOut.writeBytes(value.getBytes("UTF-8"));
    // Hessian output is buffered, so it is flushed before the message stream is closed, and the
    // close ends the binary message.
    hOut.flushBuffer();

    os.close();
  }

  /**
   * A get frame: 'G', then seq in Hessian, echoed in the reply, followed by the hashes, the key
   * and two zero longs.
   */
  private static void get(WebSocketSession session, int seq)
    throws IOException
  {
    OutputStream os = session.startBinaryMessage();
    os.write('G');

    Hessian2Output hOut = new Hessian2Output(os);
    hOut.writeInt(seq);
    hOut.writeBytes(KEY_HASH);
    hOut.writeBytes(CACHE_HASH);
    hOut.writeObject("k");
    hOut.writeLong(0);
    hOut.writeLong(0);
    hOut.flushBuffer();

    os.close();
  }

  /**
   * A reply is read raw, not through Hessian: 'V', a 4-byte seq, an 8-byte version, then exactly
   * the value bytes and nothing more.
   */
  private static void assertValue(byte []replyBytes, int seq, long version, String value)
    throws IOException
  {
    DataInputStream reply = new DataInputStream(new ByteArrayInputStream(replyBytes));

    assertEquals('V', reply.read());
    assertEquals(seq, reply.readInt());
    assertEquals(version, reply.readLong());

    // The byte count equals the value's length in chars, so this holds only for values whose UTF-8
    // form is one byte per char, as the ASCII test values are.
    byte []bytes = new byte[value.length()];
    reply.readFully(bytes);
    assertEquals(value, new String(bytes, "UTF-8"));
    // The end of the reply must come right after the value.
    assertEquals(-1, reply.read());
  }

  /**
   * A put older than the server's version is dropped; a get answers 'V' with the version and
   * the value. A client closed and connected again sends and receives on the new connection.
   */
  @Test(timeout = 20000)
  public void stalePutIsDropped()
    throws Exception
  {
    TestServers servers = new TestServers(-1, KEY);

    try {
      servers.startCache(0);
      // Starts the tiered cache server on server 0's cache service. The client connects to that
      // server's own address and port.
      new TieredCacheServer().init();

      // Each reply arrives on the client's listener thread, so replies and closes are handed over
      // through blocking queues.
      final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
      final BlockingQueue<WebSocketSession> closed = new LinkedBlockingQueue<WebSocketSession>();
      // Holds the current session. onOpen replaces it on every connect, so after the reconnect
      // sessions[0] is the new session.
      final WebSocketSession []sessions = new WebSocketSession[1];

      CloudServer self = servers.getServer(0, 0);
      WebSocketBareClient client
        = new WebSocketBareClient(self.getAddress(), self.getPort(),
                                  TieredCacheWebSocketProtocol.PROTOCOL_ID,
                                  new WebSocketEndpoint() {
            public void onOpen(WebSocketSession session)
            {
              sessions[0] = session;
              session.registerMessageListener(new WebSocketMessageListener() {
                  public void onMessage(InputStream is)
                    throws IOException
                  {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int ch;

                    // Reads the whole message into one byte array, which is one reply.
                    while ((ch = is.read()) >= 0) {
                      bos.write(ch);
                    }

                    replies.add(bos.toByteArray());
                  }

                  public void onClose()
                  {
                  }
                });
            }

            public void onClose(WebSocketSession session)
            {
              closed.add(session);
            }
          });
      // The protocol header the client sends. The second test shows a server answering with a
      // different header makes connect fail.
      client.setProtocolHeader(TieredCacheWebSocketProtocol.HEADER);
      client.connect();

      put(sessions[0], 5, "new");
      // Version 3 is older than the stored 5, so this put is dropped.
      put(sessions[0], 3, "old");

      get(sessions[0], 7);
      // The get answers with seq 7, the server's version 5 and the value new, not old.
      assertValue(replies.poll(10, TimeUnit.SECONDS), 7, 5, "new");

      client.close();
      // Waits for the close to arrive before reconnecting, so the next messages go out on a new
      // connection.
      assertNotNull(closed.poll(10, TimeUnit.SECONDS));
      client.connect();

      // Sent on the new session. Version 6 is newer than 5, so it replaces the value.
      put(sessions[0], 6, "newer");
      get(sessions[0], 8);
      assertValue(replies.poll(10, TimeUnit.SECONDS), 8, 6, "newer");

      client.close();
    } finally {
      servers.close();
    }
  }

  /**
   * A server that answers with another protocol header fails each connect.
   */
  @Test(timeout = 20000)
  public void wrongHeaderFailsEachConnect()
    throws Exception
  {
    // A plain socket on a free loopback port with a backlog of 2, one per connect attempt.
    final ServerSocket ss = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());

    new Thread() {
      public void run()
      {
        try {
          // Accepts two connections. Each gets "?\n" as its answer and is then closed. An
          // IOException, as when the socket is closed, ends the thread.
          for (int i = 0; i < 2; i++) {
            Socket s = ss.accept();
            s.getOutputStream().write("?\n".getBytes());
            s.close();
          }
        } catch (IOException e) {
        }
      }
    }.start();

    WebSocketBareClient client
      = new WebSocketBareClient(ss.getInetAddress().getHostAddress(), ss.getLocalPort(),
                                TieredCacheWebSocketProtocol.PROTOCOL_ID,
                                new WebSocketEndpoint() {
          public void onOpen(WebSocketSession session)
          {
          }

          public void onClose(WebSocketSession session)
          {
          }
        });
    client.setProtocolHeader(TieredCacheWebSocketProtocol.HEADER);

    try {
      // Both connects must throw IOException, showing that a failed connect does not prevent a
      // second attempt from failing the same way.
      for (int i = 0; i < 2; i++) {
        try {
          client.connect();
          fail("connect " + i + " without error");
        } catch (IOException e) {
        }
      }
    } finally {
      ss.close();
    }
  }
}

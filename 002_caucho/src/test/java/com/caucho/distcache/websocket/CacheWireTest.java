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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class CacheWireTest
{
  private static final byte []KEY_HASH = new byte[32];
  private static final byte []CACHE_HASH = new byte[32];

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
    hOut.flushBuffer();

    os.close();
  }

  /**
   * A put older than the server's version is dropped; a get answers 'V' with the version and
   * the value.
   */
  @Test(timeout = 20000)
  public void stalePutIsDropped()
    throws Exception
  {
    TestServers servers = new TestServers(-1, KEY);

    try {
      servers.startCache(0);
      new TieredCacheServer().init();

      final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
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
            }
          });
      client.setProtocolHeader(TieredCacheWebSocketProtocol.HEADER);
      client.connect();

      put(sessions[0], 5, "new");
      put(sessions[0], 3, "old");

      OutputStream os = sessions[0].startBinaryMessage();
      os.write('G');
      Hessian2Output hOut = new Hessian2Output(os);
      hOut.writeInt(7);
      hOut.writeBytes(KEY_HASH);
      hOut.writeBytes(CACHE_HASH);
      hOut.writeObject("k");
      hOut.writeLong(0);
      hOut.writeLong(0);
      hOut.flushBuffer();
      os.close();

      DataInputStream reply
        = new DataInputStream(new ByteArrayInputStream(replies.poll(10, TimeUnit.SECONDS)));

      assertEquals('V', reply.read());
      assertEquals(7, reply.readInt());
      assertEquals(5, reply.readLong());

      byte []value = new byte[3];
      reply.readFully(value);
      assertEquals("new", new String(value, "UTF-8"));
      assertEquals(-1, reply.read());

      client.close();
    } finally {
      servers.close();
    }
  }
}

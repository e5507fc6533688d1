// Stand-in for the host server's websocket constants: RFC 6455 frame bits and opcodes.
package com.caucho.remote.websocket;

public interface WebSocketConstants
{
  public static final int FLAG_FIN = 0x80;

  public static final int OP_CONT = 0x0;
  public static final int OP_BINARY = 0x2;
}

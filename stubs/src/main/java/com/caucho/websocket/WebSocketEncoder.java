// Stand-in for the host server's websocket encoder: turns the items of an output queue into
// messages.
package com.caucho.websocket;

public interface WebSocketEncoder<T>
{
}

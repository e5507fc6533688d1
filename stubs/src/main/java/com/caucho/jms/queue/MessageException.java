// Stand-in for the host server's queue exception.
package com.caucho.jms.queue;

public class MessageException extends RuntimeException
{
}

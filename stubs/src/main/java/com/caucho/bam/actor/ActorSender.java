// Stand-in for the host server's actor sender: sends messages and queries from an actor's
// address.
package com.caucho.bam.actor;

import com.caucho.bam.query.QuerySender;

import java.io.Serializable;

public interface ActorSender extends QuerySender
{
  public void message(String to, Serializable payload);
}

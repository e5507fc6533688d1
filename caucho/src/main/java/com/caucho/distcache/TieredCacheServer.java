/*
 * An application-scoped bean started at startup that adds nothing to TieredCacheWebSocketProtocol.
 */
package com.caucho.distcache;

import com.caucho.distcache.websocket.TieredCacheWebSocketProtocol;

import javax.ejb.Startup;
import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
@Startup
public class TieredCacheServer extends TieredCacheWebSocketProtocol
{
}

/*
 * Callback run after each rebuild of the server's cache topology.
 */
package com.caucho.distcache.websocket;

interface CacheServerTopologyListener
{
  void onUpdate();
}

/*
 * Hands the server's listening port to the agent each time setPort is called, before the original
 * setter runs.
 */
package com.caucho.server.cluster;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

@Weave
public class ClusterServer {

    public void setPort(int port){
        AgentBridge.privateApi.setAppServerPort(port);
        Weaver.callOriginal();
    }

}

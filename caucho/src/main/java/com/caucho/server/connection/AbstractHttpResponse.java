/*
 * Hooks header writing so the agent's transaction is told just before the response headers go out.
 * The abstract methods expose the status, content type and header setter that ResponseWrapper
 * forwards to.
 */
package com.caucho.server.connection;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.caucho.vfs.WriteStream;

@Weave
public abstract class AbstractHttpResponse {

    /**
     * Writes the headers.
     */
    public boolean writeHeaders(WriteStream os, int length) {
        AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();

        return Weaver.callOriginal();
    }

    // --- Bridge Methods ---
    public abstract int getStatusCode();

    public abstract String getContentType();

    public abstract void setHeader(String name, String value);

}

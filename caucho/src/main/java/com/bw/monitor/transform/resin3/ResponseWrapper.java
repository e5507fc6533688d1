/*
 * Adapts a container response to the agent's Response interface by forwarding status, content type
 * and header writes to the wrapped response, and always reports HTTP as the header type.
 */
package com.bw.monitor.transform.resin3;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;
import com.caucho.server.connection.AbstractHttpResponse;

public class ResponseWrapper implements Response {
    private final AbstractHttpResponse delegate;

    public ResponseWrapper(AbstractHttpResponse cauchoResponse) {
        this.delegate = cauchoResponse;
    }

    @Override
    public int getStatus() throws Exception {
        return this.delegate.getStatusCode();
    }

    @Override
    public String getStatusMessage() throws Exception {
        // The container's reason phrase is not read, so callers always get null here.
        return null;
    }

    @Override
    public void setHeader(String name, String value) {
        this.delegate.setHeader(name, value);
    }

    @Override
    public String getContentType() {
        return this.delegate.getContentType();
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}

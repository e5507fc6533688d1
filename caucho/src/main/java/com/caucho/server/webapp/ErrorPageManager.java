/*
 * Reports errors to the agent as the container produces error pages. A servlet failure is recorded
 * with its Throwable, while a sendError call is recorded only by its message, so the status code
 * is not passed on.
 */
package com.caucho.server.webapp;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.caucho.server.connection.CauchoRequest;
import com.caucho.server.connection.CauchoResponse;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Weave
public class ErrorPageManager {

    /**
     * Generates a fatal exception error.
     *
     * @param request the request object
     */
    public void sendServletError(Throwable e,
                                  ServletRequest request,
                                  ServletResponse response) {
        OneApm.noticeError(e);
        Weaver.callOriginal();
    }

    public void sendError(CauchoRequest req, CauchoResponse res,
                          int code, String message) {
        OneApm.noticeError(message);
        Weaver.callOriginal();
    }

}

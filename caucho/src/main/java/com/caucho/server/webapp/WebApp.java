/*
 * Registers one request listener with each web application as it initialises, before the original
 * init runs.
 */
package com.caucho.server.webapp;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.resin3.BWServletRequestListener;

import java.util.logging.Level;

@Weave
public abstract class WebApp {

    public void init() {
        final BWServletRequestListener requestListener = new BWServletRequestListener();

        // The anonymous Listener returns the same instance from every createListenerObject call,
        // so all of its listener objects share one BWServletRequestListener.
        Listener listener = new Listener() {

            @Override
            public Object createListenerObject() throws Exception {
                return requestListener;
            }

        };

        OneApm.getAgent().getLogger().log(Level.FINE, "Registering Resin request listener for context: {0}", getContextPath());
        addListener(listener);

        Weaver.callOriginal();
    }

    /**
     * This only forwards to the original, which gives the woven init a method to call.
     */
    public void addListener(Listener listener) {

        Weaver.callOriginal();

    }

    // --- Bridge Methods ---
    /**
     * Returns the context path.
     */
    public abstract String getContextPath();

}

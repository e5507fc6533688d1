/*
 * Intercepts both write overloads so that an agent script can be inserted into outgoing text. Each
 * one asks insertScript for replacement data and a length increase, then calls the original write
 * with the adjusted arguments.
 */
package com.caucho.server.connection;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;
import com.blueware.monitor.bridge.exception.ScriptNotInsertException;

import java.util.logging.Level;

@Weave
public class ResponseWriter {
    public final void write(String data, int off, int len)
    {
        try {
            Tuple<String, Integer> t = OneApm.insertScript(off, len, data);
            data = t.getLeft();
            // getRight is added to len, so a call with off 0 and len 100 whose insertion adds 30
            // chars ends up writing 130.
            len += t.getRight();
        }catch (ScriptNotInsertException e){
            //do nothing
        } catch(Exception e){
            // Other failures are only logged at FINEST, and the write still goes ahead; a
            // ScriptNotInsertException skips even the logging.
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + e);
        }
        Weaver.callOriginal();
    }

    public final void write(char data[], int off, int len)
    {
        try {
            Tuple<char[], Integer> t = OneApm.insertScript(off, len, data);
            data = t.getLeft();
            len += t.getRight();
        }catch (ScriptNotInsertException e){
            //do nothing
        } catch(Exception e){
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + e);
        }
        Weaver.callOriginal();
    }
}

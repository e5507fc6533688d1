/*
 * Inserts the agent script into output passing through this stream, on both the char print path
 * and the byte write path. Each method swaps in the buffer returned by insertScript and grows the
 * length by the count it reports, then calls the original method with those values.
 */
package com.caucho.server.connection;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;
import com.blueware.monitor.bridge.exception.ScriptNotInsertException;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public class ToCharResponseStream {

    public void print(char[] data, int off, int len)
            throws IOException{
            try {
                Tuple<char[], Integer> t = OneApm.insertScript(off, len, data);
                data = t.getLeft();
                len += t.getRight();
            }catch (ScriptNotInsertException e){
                //do nothing
            } catch(Exception e){
                // None of the handlers rethrows, so the original print runs whether or not a
                // script was inserted.
                OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + e);
            }
        Weaver.callOriginal();
    }

    public void write(byte[] buf, int offset, int length)
            throws IOException{
        try {
            Tuple<byte[], Integer> t = OneApm.insertScript(offset, length, buf);
            buf = t.getLeft();
            // For example, offset 10, length 50 and 12 inserted bytes give length 62, and the
            // offset stays 10.
            length += t.getRight();
        }catch (ScriptNotInsertException e){
            //do nothing
        } catch(Exception e){
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + e);
        }
        Weaver.callOriginal();
    }

}

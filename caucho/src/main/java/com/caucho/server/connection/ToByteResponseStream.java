/*
 * Applies script insertion to this stream's byte write and char print paths. insertScript returns
 * the possibly grown buffer and the number of elements it added, and that number is added to the
 * length before the original method runs.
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
public class ToByteResponseStream {
    public void write(byte[] buf, int offset, int length)
            throws IOException{
        try {
            Tuple<byte[], Integer> t = OneApm.insertScript(offset, length, buf);
            buf = t.getLeft();
            // With offset 0, length 200 and 25 bytes inserted, the original write receives length
            // 225 over the returned buffer.
            length += t.getRight();
        }catch (ScriptNotInsertException e){
            //do nothing
        } catch(Exception e){
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + e);
        }
        // When insertion is skipped or fails, buf and length arrive here unchanged.
        Weaver.callOriginal();
    }

    public void print(char[] data, int off, int len)
            throws IOException {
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

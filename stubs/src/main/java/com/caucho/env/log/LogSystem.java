// Stand-in for the host server's log system; only the start past the licence registers it.
package com.caucho.env.log;

import com.caucho.env.service.AbstractResinSubSystem;

public class LogSystem extends AbstractResinSubSystem
{
}

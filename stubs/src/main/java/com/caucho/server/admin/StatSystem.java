// Stand-in for the host server's statistics system; only the start past the licence registers it.
package com.caucho.server.admin;

import com.caucho.env.service.AbstractResinSubSystem;

public class StatSystem extends AbstractResinSubSystem
{
}

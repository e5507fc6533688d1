// Stand-in for the host server's professional management interface.
package com.caucho.server.admin;

public class ProManagement extends Management
{
}

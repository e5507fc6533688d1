// Stand-in for the host server's triad member, which pod listeners are told of.
package com.caucho.cloud.topology;

public class TriadServer
{
}

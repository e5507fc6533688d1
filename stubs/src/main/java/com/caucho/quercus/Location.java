// Stand-in for the PHP engine's source location of a node; the nodes here only pass it on.
package com.caucho.quercus;

public class Location
{
}

package com.caucho.distcache;

/**
 * A cache shared by the servers of the cluster: its entries live on the current server's
 * distributed cache and reach the others through the triad.
 */
public class ClusterCache extends AbstractCache
{
}

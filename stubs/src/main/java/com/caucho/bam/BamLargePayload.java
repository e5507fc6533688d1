// Stand-in for the host server's marker of a BAM payload that carries a large stream.
package com.caucho.bam;

public interface BamLargePayload
{
}

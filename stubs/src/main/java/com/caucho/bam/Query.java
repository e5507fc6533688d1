// Stand-in for the host server's actor annotation: marks a method (long id, String to,
// String from, payload) that answers queries of its payload class.
package com.caucho.bam;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Query
{
}

// Stand-in for the host server's Hessian marker of a class whose instances are each written in
// full, never as a reference to an earlier one.
package com.caucho.hessian;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HessianUnshared
{
}

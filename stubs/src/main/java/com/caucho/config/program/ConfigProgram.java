// Stand-in for the host server's configuration program: a piece of configuration applied to a bean.
package com.caucho.config.program;

public abstract class ConfigProgram
{
}

// Stand-in for the bytecode writer's code attribute; the nodes here never write bytecode.
package com.caucho.bytecode;

public class CodeWriterAttribute
{
}

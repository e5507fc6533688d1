package com.caucho.quercus.marshal;

/**
 * Marshal of a Java boolean.
 */
public class BooleanMarshal extends Marshal
{
}

package com.caucho.quercus.marshal;

/**
 * Marshal of a Java float.
 */
public class FloatMarshal extends Marshal
{
}

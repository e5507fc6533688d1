package com.caucho.quercus.marshal;

/**
 * Marshal of a Java double.
 */
public class DoubleMarshal extends Marshal
{
}

package com.caucho.quercus.marshal;

/**
 * Converts a PHP value to or from a Java function's argument or result type.
 */
public abstract class Marshal
{
}

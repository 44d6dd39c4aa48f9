/*
 * Declares a class with no fields or methods.
 */
package com.ixsarex;

public class util
{
}

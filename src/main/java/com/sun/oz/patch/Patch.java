/*
 * Declares an empty class with no fields or methods.
 */
package com.sun.oz.patch;

public class Patch { }

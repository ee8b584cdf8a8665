/*
 * Declares an empty public class with no fields or methods.
 */
package com.miveto.momo.realms;

public class ZReadme {}

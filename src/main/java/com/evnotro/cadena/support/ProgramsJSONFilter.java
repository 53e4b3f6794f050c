/*
 * Declares a public class that has no fields or methods.
 */
package com.evnotro.cadena.support;

public class ProgramsJSONFilter {
}

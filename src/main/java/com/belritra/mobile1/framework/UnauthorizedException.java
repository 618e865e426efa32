/*
 * Checked exception that carries no message or extra fields.
 */
package com.belritra.mobile1.framework;

public class UnauthorizedException extends Exception {}

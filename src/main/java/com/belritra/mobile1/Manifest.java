/*
 * Holds the custom permission name as a constant for code to reference.
 */
package com.belritra.mobile1;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.belritra.mobile1.permission.C2D_MESSAGE";
  }
}

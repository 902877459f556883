/*
 * Exposes one custom permission name as a string constant in a nested permission class.
 */
package com.norsatra.frontier;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "com.king.atmoz.permission.C2D_MESSAGE";
  }
}

package com.elvalia.nocrop;

/**
 * Permission name constants, each prefixed with this app's package name.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive Google Cloud Messaging messages.
     */
    public static final String C2D_MESSAGE = "com.elvalia.nocrop.permission.C2D_MESSAGE";
  }
}

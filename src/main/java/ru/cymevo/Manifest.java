/*
 * Declares the app-specific C2D_MESSAGE permission name as a constant.
 */
package ru.cymevo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ru.moygorod.tolyattimoms.permission.C2D_MESSAGE";
  }
}

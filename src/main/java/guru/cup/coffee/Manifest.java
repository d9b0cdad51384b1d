/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package guru.cup.coffee;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "guru.cup.coffee.permission.C2D_MESSAGE";
  }
}

/*
 * Holds shared static values and flags; the boolean e has a getter and a setter, both named a.
 */
package com.amap.api.col.n3;

public final class ll {
  public static String a = "YTFRBSW13N3dRNUI2R0N5TA==";
  public static String b = "OY1h0UUt6MlFPenZUV1E3ZUZ3c29hS3VaQTBTUWpD";

  public static int c = 1;

  public static boolean d = false;

  public static boolean e = false;

  public static boolean a() {
    return e;
  }

  public static void a(boolean value) {
    e = value;
  }
}

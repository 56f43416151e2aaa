/*
 * Static integer identifier for one style resource; no instances are created.
 */
package com.google.accompanist.drawablepainter;

public final class R$style {
  public static int DialogWindowTheme = 0x7f14012d;

  private R$style() {}
}

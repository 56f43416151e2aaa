/*
 * Static integer identifiers for two color resources, in an uninstantiable holder.
 */
package com.google.accompanist.drawablepainter;

public final class R$color {
  public static int vector_tint_color = 0x7f0603b6;

  public static int vector_tint_theme_color = 0x7f0603b7;

  private R$color() {}
}

/*
 * Static integer identifiers for sixteen string resources, held in a class that cannot be
 * instantiated.
 */
package com.google.accompanist.drawablepainter;

public final class R$string {
  /**
   * The fields are static but not final, so they are not compile-time constants and cannot be used
   * as switch case labels.
   */
  public static int close_drawer = 0x7f13007b;

  public static int close_sheet = 0x7f13007c;

  public static int default_error_message = 0x7f13009b;

  public static int default_popup_window_title = 0x7f13009c;

  public static int dropdown_menu = 0x7f13009f;

  public static int in_progress = 0x7f130105;

  public static int indeterminate = 0x7f130106;

  public static int navigation_menu = 0x7f1301ae;

  public static int not_selected = 0x7f1301af;

  public static int off = 0x7f1301b4;

  public static int on = 0x7f1301bd;

  public static int range_end = 0x7f1301ca;

  public static int range_start = 0x7f1301cb;

  public static int selected = 0x7f1301d9;

  public static int tab = 0x7f1301e0;

  public static int template_percent = 0x7f1301e1;

  private R$string() {}
}

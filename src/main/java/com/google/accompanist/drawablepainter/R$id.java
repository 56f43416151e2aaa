/*
 * Static integer identifiers for views: a block of 32 numbered accessibility custom actions and
 * six further tag or key ids, held in a class that cannot be instantiated.
 */
package com.google.accompanist.drawablepainter;

public final class R$id {
  /**
   * The action ids run contiguously from 0x7f0a0013 to 0x7f0a0032 in name-sorted order, not
   * numeric order. For example, action_1 is 0x7f0a0014 but action_2 is 0x7f0a001f, which comes
   * right after action_19 at 0x7f0a001e. So the id for action N cannot be found by adding N to
   * action_0.
   */
  public static int accessibility_custom_action_0 = 0x7f0a0013;

  public static int accessibility_custom_action_1 = 0x7f0a0014;

  public static int accessibility_custom_action_10 = 0x7f0a0015;

  public static int accessibility_custom_action_11 = 0x7f0a0016;

  public static int accessibility_custom_action_12 = 0x7f0a0017;

  public static int accessibility_custom_action_13 = 0x7f0a0018;

  public static int accessibility_custom_action_14 = 0x7f0a0019;

  public static int accessibility_custom_action_15 = 0x7f0a001a;

  public static int accessibility_custom_action_16 = 0x7f0a001b;

  public static int accessibility_custom_action_17 = 0x7f0a001c;

  public static int accessibility_custom_action_18 = 0x7f0a001d;

  public static int accessibility_custom_action_19 = 0x7f0a001e;

  public static int accessibility_custom_action_2 = 0x7f0a001f;

  public static int accessibility_custom_action_20 = 0x7f0a0020;

  public static int accessibility_custom_action_21 = 0x7f0a0021;

  public static int accessibility_custom_action_22 = 0x7f0a0022;

  public static int accessibility_custom_action_23 = 0x7f0a0023;

  public static int accessibility_custom_action_24 = 0x7f0a0024;

  public static int accessibility_custom_action_25 = 0x7f0a0025;

  public static int accessibility_custom_action_26 = 0x7f0a0026;

  public static int accessibility_custom_action_27 = 0x7f0a0027;

  public static int accessibility_custom_action_28 = 0x7f0a0028;

  public static int accessibility_custom_action_29 = 0x7f0a0029;

  public static int accessibility_custom_action_3 = 0x7f0a002a;

  public static int accessibility_custom_action_30 = 0x7f0a002b;

  public static int accessibility_custom_action_31 = 0x7f0a002c;

  public static int accessibility_custom_action_4 = 0x7f0a002d;

  public static int accessibility_custom_action_5 = 0x7f0a002e;

  public static int accessibility_custom_action_6 = 0x7f0a002f;

  public static int accessibility_custom_action_7 = 0x7f0a0030;

  public static int accessibility_custom_action_8 = 0x7f0a0031;

  public static int accessibility_custom_action_9 = 0x7f0a0032;

  /**
   * The remaining ids are not contiguous with the action block or with each other, so each one has
   * to be referenced by its own field.
   */
  public static int androidx_compose_ui_view_composition_context = 0x7f0a0057;

  public static int compose_view_saveable_id_tag = 0x7f0a00ed;

  public static int consume_window_insets_tag = 0x7f0a00f0;

  public static int hide_in_inspector_tag = 0x7f0a0180;

  public static int inspection_slot_table_set = 0x7f0a01c5;

  public static int wrapped_composition_tag = 0x7f0a0499;

  /**
   * The private constructor stops instantiation, so the class only holds the static fields.
   */
  private R$id() {}
}

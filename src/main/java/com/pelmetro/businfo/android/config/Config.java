/*
 * Compile-time edition and debug switches. TRIAL is null here, so no trial date is set.
 */
package com.pelmetro.businfo.android.config;

import java.util.GregorianCalendar;

public class Config {
  public static final boolean FREE = true;
  public static final boolean PRO = true;
  public static final GregorianCalendar TRIAL = null;// set a date
  public static final boolean DEBUG = true;
}

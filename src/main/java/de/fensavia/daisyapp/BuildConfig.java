package de.fensavia.daisyapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "de.fensavia.daisyazubi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DAISYazubi";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "2.4";
  // Fields from product flavor: DAISYazubi
  public static final boolean AZUBI_APP = true;
  public static final boolean ZAHNI_APP = false;
}

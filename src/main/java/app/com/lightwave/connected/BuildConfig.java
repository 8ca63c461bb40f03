package app.com.lightwave.connected;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lightwavetechnology.carlink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carlink";
  public static final int VERSION_CODE = 25907962;
  public static final String VERSION_NAME = "3.3.75";
}

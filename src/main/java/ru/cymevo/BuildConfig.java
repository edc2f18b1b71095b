package ru.cymevo;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.moygorod.tolyattimoms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tolyattimoms";
  public static final int VERSION_CODE = 655;
  public static final String VERSION_NAME = "0.9.655";
  public static final Date BUILD_TIME = new Date(1526431423587L);
}

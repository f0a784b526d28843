package com.elrono.market;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}

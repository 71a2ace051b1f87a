package com.fy8848.expressapp;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

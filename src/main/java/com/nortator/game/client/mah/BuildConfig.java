package com.nortator.game.client.mah;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

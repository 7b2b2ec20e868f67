package com.zalvemex.mummymarket.demo;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}

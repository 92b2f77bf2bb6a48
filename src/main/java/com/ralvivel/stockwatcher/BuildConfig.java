package com.ralvivel.stockwatcher;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

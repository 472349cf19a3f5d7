package com.garnoria.android;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}

package com.bp.customer;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}

/*
 * Both values are constants; neither comes from a user setting.
 */
package com.selvoro.settings;

/**
 * The audience this app declares to ad networks.
 */
public class User {

	public static final int AGE = 10;

	public static boolean isMale() {
		return true;
	}
}

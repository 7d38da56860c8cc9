/*
 * Build-wide constants: a debug flag and an application id/key pair.
 */
package com.dx.sdk;

public class Constant
{
	public final static boolean DEBUG = true; // SDK内部的调试标示

	public final static String appId_DkDemo = "YOUR_APP_ID";
	public final static String appKey_DkDemo = "YOUR_APP_KEY";

}

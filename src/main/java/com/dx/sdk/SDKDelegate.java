/*
 * recharge takes the paying user id and an integer amount, the same as Payment's fields.
 */
package com.dx.sdk;

/**
 * What the game activity asks of a channel SDK: set it up, release it, sign in and pay.
 */
public interface SDKDelegate
{
	void initSDK();

	void releaseSDK();

	void recharge(String userId, int amount);

	void accountLogin();
}

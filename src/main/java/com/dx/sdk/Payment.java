/*
 * Immutable value: both fields are fixed by the constructor and only read afterwards.
 */
package com.dx.sdk;

/**
 * One payment request from the game: who pays and how much.
 */
public class Payment
{
	private final String userId;
	private final int amount;

	public Payment(String userId, int amount)
	{
		this.userId = userId;
		this.amount = amount;
	}

	public String getUserId()
	{
		return userId;
	}

	public int getAmount()
	{
		return amount;
	}
}

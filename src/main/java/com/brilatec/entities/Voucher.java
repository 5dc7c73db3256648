/*
 * Mutable holder for a voucher code with its current and initial amounts, each kept as a String
 * next to its own currency string; nothing here parses or computes the amounts.
 */
package com.brilatec.entities;

public class Voucher {
	private String mCode;
	private String mCurrentAmount;
	private String mCurrentAmountCurrency;
	private String mInitialAmount;
	private String mInitialAmountCurrency;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public Voucher() {
	}

	/**
	 * remainingAmount and remainingAmountCurrency become the current amount and currency that
	 * getCurrentAmount and getCurrentAmountCurrency return.
	 */
	public Voucher(String code, String remainingAmount, String remainingAmountCurrency, String initialAmount, String initialAmountCurrency) {
		this.mCode = code;
		this.mCurrentAmount = remainingAmount;
		this.mCurrentAmountCurrency = remainingAmountCurrency;
		this.mInitialAmount = initialAmount;
		this.mInitialAmountCurrency = initialAmountCurrency;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		this.mCode = code;
	}

	public String getCurrentAmount() {
		return mCurrentAmount;
	}

	public void setCurrentAmount(String currentAmount) {
		this.mCurrentAmount = currentAmount;
	}

	public String getCurrentAmountCurrency() {
		return mCurrentAmountCurrency;
	}

	public void setCurrentAmountCurrency(String currentAmountCurrency) {
		this.mCurrentAmountCurrency = currentAmountCurrency;
	}

	public String getInitialAmount() {
		return mInitialAmount;
	}

	public void setInitialAmount(String initialAmount) {
		this.mInitialAmount = initialAmount;
	}

	public String getInitialAmountCurrency() {
		return mInitialAmountCurrency;
	}

	public void setInitialAmountCurrency(String initialAmountCurrency) {
		this.mInitialAmountCurrency = initialAmountCurrency;
	}

}

/*
 * Pairs a Voucher with the discount it produced, with the amount and currency both kept as
 * Strings; every field stays mutable through its setter.
 */
package com.brilatec.entities;

public class VoucherApplication {
	private Voucher mVoucher;
	private String mDiscountAmount;
	private String mDiscountCurrency;

	public VoucherApplication() {
	}

	public VoucherApplication(Voucher voucher, String discountAmount, String discountCurrency) {
		this.mVoucher = voucher;
		this.mDiscountAmount = discountAmount;
		this.mDiscountCurrency = discountCurrency;
	}

	/**
	 * Leaves the discount amount and currency null until their setters fill them.
	 */
	public VoucherApplication(Voucher voucher) {
		this.mVoucher = voucher;
	}

	public Voucher getVoucher() {
		return mVoucher;
	}

	public void setVoucher(Voucher voucher) {
		this.mVoucher = voucher;
	}

	public String getDiscountAmount() {
		return mDiscountAmount;
	}

	public void setDiscountAmount(String discountAmount) {
		this.mDiscountAmount = discountAmount;
	}

	public String getDiscountCurrency() {
		return mDiscountCurrency;
	}

	public void setDiscountCurrency(String discountCurrency) {
		this.mDiscountCurrency = discountCurrency;
	}
}

/*
 * Maps each backend basket modification result code, matched by constant name, to the string
 * resource id of the message shown for it. Each constant hands its resource id to the private
 * constructor, which stores it for getMessageResourceId to return.
 */
package com.brilatec.android.utils;

import com.brilatec.android.R;

/**
 * Maps the result code enumerations from backend to context specific resource ids.
 */
public enum BasketModificationResultCodeResourceMapper {

    /**
     * Each constant's name mirrors a backend result code, and its argument is the matching message
     * resource, so a new code needs a constant here with its resource id.
     */
    ILLEGAL_VOUCHER_CODE(
            R.string.voucherResult_ILLEGAL_VOUCHER_CODE), ONLY_ONE_VOUCHER_APPLICABLE(
            R.string.voucherResult_ONLY_ONE_VOUCHER_APPLICABLE), VOUCHER_ALREADY_ASSIGNED(
            R.string.voucherResult_VOUCHER_ALREADY_ASSIGNED), VOUCHER_ALREADY_REDEEMED(
            R.string.voucherResult_VOUCHER_ALREADY_REDEEMED), VOUCHER_APPLIED(
            R.string.voucherResult_VOUCHER_APPLIED), VOUCHER_EXPIRED(
            R.string.voucherResult_VOUCHER_EXPIRED), VOUCHER_NOT_APPLICABLE(
            R.string.voucherResult_VOUCHER_NOT_APPLICABLE), VOUCHER_NOT_FOUND_IN_BASKET(
            R.string.voucherResult_VOUCHER_NOT_FOUND_IN_BASKET), VOUCHER_REMOVED(
            R.string.voucherResult_VOUCHER_REMOVED);

    /**
     * Starts at 0, but every constant passes an id to the constructor, so the getter never returns
     * this initial value.
     */
    private int messageResourceId = 0;

    private BasketModificationResultCodeResourceMapper(int messageId) {
        this.messageResourceId = messageId;
    }

    /**
     * @return the associated message's resource id
     */
    public int getMessageResourceId() {
        return this.messageResourceId;
    }
}

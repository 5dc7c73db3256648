/*
 * Pairs a Basket with the StoreManager result code of the change that produced it. Both fields
 * have setters, so a holder can replace either one after construction.
 */
package com.brilatec.connector;

public class BasketModificationResult {

    /**
     * basket
     */
    private Basket basket;
    /**
     * result code
     */
    private StoreManager.BasketModificationResultCode resultCode;

    /**
     * @param basket
     * @param resultCode
     */
    public BasketModificationResult(Basket basket, StoreManager.BasketModificationResultCode resultCode) {
        // Neither argument is checked, so getBasket and getResultCode can return null.
        this.basket = basket;
        this.resultCode = resultCode;
    }

    public StoreManager.BasketModificationResultCode getResultCode() {
        return resultCode;
    }

    /**
     * @return basket result
     */
    public Basket getBasket() {
        return basket;
    }

    /**
     * @param basket
     */
    public void setBasket(Basket basket) {
        this.basket = basket;
    }

    /**
     * @param resultCode
     */
    public void setResultCode(StoreManager.BasketModificationResultCode resultCode) {
        this.resultCode = resultCode;
    }
}

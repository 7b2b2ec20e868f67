/*
 * Stand-in for the billing client's sku details (see IabHelper's stand-in): the price that the
 * stand-in store gives a sku.
 */
package com.valdedex.effects_sdk.playstoreutil;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}

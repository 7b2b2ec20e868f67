/*
 * Stand-in for the billing client's purchase (see IabHelper's stand-in): a sku that the stand-in
 * store says the user owns. Only that store makes one.
 */
package com.valdedex.effects_sdk.playstoreutil;

public class Purchase {

    Purchase() {
    }
}

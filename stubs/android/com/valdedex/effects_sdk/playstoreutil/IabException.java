/*
 * Stand-in for the billing client's exception (see IabHelper's stand-in). The stand-in store never
 * fails, so nothing throws it; it exists because callers catch it.
 */
package com.valdedex.effects_sdk.playstoreutil;

public class IabException extends Exception {
}

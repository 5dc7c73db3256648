/*
 * Exposes one bound service instance, typed by T, to callers.
 */
package com.brilatec.android.services;

public interface TxtrServiceBinder<T> {
    T getService();
}

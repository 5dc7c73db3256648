/*
 * Empty marker interface that declares no methods.
 */
package com.brilatec.android.services;

public interface LocalAndroidService {

}

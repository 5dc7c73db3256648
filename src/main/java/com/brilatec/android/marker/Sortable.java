package com.brilatec.android.marker;

/** This interface does not contain methods, it is used to avoid casting or checking against class instances. */
public interface Sortable {

}

package com.brilatec.connector;

/**
 * A marker interface for managers.
 */
public interface Manager {

}

/*
 * Writes info, warning and error messages to standard error with a level prefix, but only while
 * TXTRServer.CONNECTOR_TRACE is true; otherwise every call prints nothing. The variants taking a
 * Throwable add the cause's message when a cause is given, and a null cause falls back to the
 * plain variant.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Logger;

/**
 * Simple {@link Logger} implementation writing to standard error.
 * 
 */
public class SimpleLogger extends Logger {

  /**
   * @see Logger#info(String)
   */
  @Override
  public void info(final String info) {
    if(TXTRServer.CONNECTOR_TRACE){
      System.err.println("[INFO] " + info);
    }
  }

  /**
   * @see Logger#warn(String)
   */
  @Override
  public void warn(final String warning) {
    if(TXTRServer.CONNECTOR_TRACE){
      System.err.println("[WARNING] " + warning);
    }
  }

  /**
   * @see Logger#error(String)
   */
  @Override
  public void error(final String error) {
    if(TXTRServer.CONNECTOR_TRACE){
      System.err.println("[ERROR] " + error);
    }
  }

  /**
   * @see Logger#info(String, Throwable)
   */
  @Override
  public void info(final String info, final Throwable cause) {
    // With tracing off this falls through to info(info), which checks the flag again and prints
    // nothing.
    if (TXTRServer.CONNECTOR_TRACE && cause != null) {
      System.err.println("[INFO] " + info + ", cause: " + cause.getMessage());
    } else {
      info(info);
    }
  }

  /**
   * @see Logger#warn(String, Throwable)
   */
  @Override
  public void warn(final String warning, final Throwable cause) {
    if (TXTRServer.CONNECTOR_TRACE && cause != null) {
      System.err.println("[WARNING] " + warning + ", cause: " + cause.getMessage());
    } else {
      warn(warning);
    }
  }

  /**
   * @see Logger#error(String, Throwable)
   */
  @Override
  public void error(final String error, final Throwable cause) {
    if (TXTRServer.CONNECTOR_TRACE && cause != null) {
      System.err.println("[ERROR] " + error + ", cause: " + cause.getMessage());
      // Only the error variant also prints the full stack trace, which goes to standard error as
      // well.
      cause.printStackTrace();
    } else {
      error(error);
    }
  }
}

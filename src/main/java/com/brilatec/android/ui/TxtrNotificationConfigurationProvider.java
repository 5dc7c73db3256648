/*
 * Supplies the three transfer notification texts from string resources through one shared
 * instance.
 */
package com.brilatec.android.ui;

import android.content.Context;

import com.brilatec.android.R;

import de.sellero.android.util.notification.NotificationConfigurationProvider;

public class TxtrNotificationConfigurationProvider implements NotificationConfigurationProvider {

  private static TxtrNotificationConfigurationProvider instance = null;
  private static Context context = null;
  
  private TxtrNotificationConfigurationProvider() {

  }

  /**
   * Each call replaces the static context read by every getter, so texts come from the context
   * passed most recently; getInstance must run before any getter, which otherwise dereferences a
   * null context.
   */
  public static synchronized TxtrNotificationConfigurationProvider getInstance(Context context) {
    TxtrNotificationConfigurationProvider.context = context;
    if (instance == null) {
      instance = new TxtrNotificationConfigurationProvider();
    }
    return instance;
  }

  @Override
  public String getMessageTransferring() {
    return context.getString(R.string.messageTransferring);
  }

  @Override
  public String getMessageTransferCompleted() {
    return context.getString(R.string.messageTransferCompleted);
  }

  @Override
  public String getMessageTransferCancelled() {
    return context.getString(R.string.messageTransferCancelled);
  }

}

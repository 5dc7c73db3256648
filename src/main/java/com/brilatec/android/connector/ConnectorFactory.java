/*
 * Lets callers decide how a connector is built from an Android context.
 */
package com.brilatec.android.connector;

import android.content.Context;

import com.brilatec.connector.Connector;

public interface ConnectorFactory {
    Connector createConnector(Context ctxt);
}

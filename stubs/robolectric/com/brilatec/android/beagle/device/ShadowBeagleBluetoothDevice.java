package com.brilatec.android.beagle.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for the Bluetooth link to a Beagle e-ink reader: both RFCOMM socket calls the app
 * makes (the secure one and the hidden insecure one, reached by reflection) give a new socket to
 * the FakeBeagle at this address, if one is in range.
 */
@Implements(BluetoothDevice.class)
public class ShadowBeagleBluetoothDevice extends ShadowBluetoothDevice {

  @RealObject private BluetoothDevice realDevice;

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
    return ShadowBeagleBluetoothSocket.create(realDevice.getAddress());
  }

  @Implementation
  protected BluetoothSocket createInsecureRfcommSocket(int channel) {
    return ShadowBeagleBluetoothSocket.create(realDevice.getAddress());
  }

  @Resetter
  public static void reset() {
    ShadowBluetoothDevice.reset();
    FakeBeagle.switchAllOff();
  }
}

package com.brilatec.android.beagle.device;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stands in for an RFCOMM socket to a Beagle e-ink reader: connect() reaches the FakeBeagle at the
 * socket's address and starts its side of the link. The two directions are byte queues that, unlike
 * piped streams, may be read and written from any thread (the app reads each reply on a new one).
 */
@Implements(BluetoothSocket.class)
public class ShadowBeagleBluetoothSocket extends ShadowBluetoothSocket {

  private String address;
  private Pipe toPhone;
  private Pipe toDevice;

  static BluetoothSocket create(String address) {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    ShadowBeagleBluetoothSocket shadow = Shadow.extract(socket);
    shadow.address = address;
    return socket;
  }

  @Implementation
  @Override
  protected void connect() throws IOException {
    FakeBeagle beagle = FakeBeagle.inRange(address);
    if (beagle == null) {
      throw new IOException("Host is down");
    }
    toPhone = new Pipe();
    toDevice = new Pipe();
    beagle.serve(toDevice, toPhone);
  }

  @Implementation
  @Override
  protected InputStream getInputStream() {
    return toPhone.in;
  }

  @Implementation
  @Override
  protected OutputStream getOutputStream() {
    return toDevice.out;
  }

  @Implementation
  @Override
  protected void close() {
    if (toPhone != null) {
      toPhone.close();
      toDevice.close();
    }
  }

  /** One direction of the link: what is written can be read once, in order, until closed. */
  static final class Pipe {
    private byte[] buf = new byte[4096];
    private int head;
    private int tail;
    private boolean closed;

    final InputStream in = new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        synchronized (Pipe.this) {
          while (head == tail && !closed) {
            try {
              Pipe.this.wait();
            } catch (InterruptedException e) {
              throw new InterruptedIOException();
            }
          }
          if (head == tail) {
            return -1;
          }
          int n = Math.min(len, tail - head);
          System.arraycopy(buf, head, b, off, n);
          head += n;
          return n;
        }
      }

      @Override
      public int available() {
        synchronized (Pipe.this) {
          return tail - head;
        }
      }

      @Override
      public void close() {
        Pipe.this.close();
      }
    };

    final OutputStream out = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        synchronized (Pipe.this) {
          if (closed) {
            throw new IOException("Broken pipe");
          }
          if (tail + len > buf.length) {
            byte[] grown = new byte[Math.max(buf.length, 2 * (tail - head + len))];
            System.arraycopy(buf, head, grown, 0, tail - head);
            tail -= head;
            head = 0;
            buf = grown;
          }
          System.arraycopy(b, off, buf, tail, len);
          tail += len;
          Pipe.this.notifyAll();
        }
      }

      @Override
      public void close() {
        Pipe.this.close();
      }
    };

    synchronized void close() {
      closed = true;
      notifyAll();
    }
  }
}

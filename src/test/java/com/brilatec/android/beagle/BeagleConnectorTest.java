package com.brilatec.android.beagle;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import com.brilatec.android.beagle.device.FakeBeagle;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The connector and the device protocol against the stand-in Beagle. */
@RunWith(RobolectricTestRunner.class)
public class BeagleConnectorTest {

  private static final String ADDRESS = "00:11:22:AA:BB:CC";
  private static final String BOOK = "00000000075BCD15";

  private FakeBeagle beagle;
  private BeagleConnector connector;

  @Before
  public void setUp() throws IOException {
    beagle = new FakeBeagle(ADDRESS).pair();
    connector = new BeagleConnector(Robolectric.buildActivity(Activity.class).setup().get());
  }

  @After
  public void tearDown() {
    connector.disconnect();
  }

  /** Finds the paired Beagle as the settings screen does, and returns the scan's status. */
  private int findPairedBeagle() throws InterruptedException {
    final int[] status = {-1};
    final CountDownLatch done = new CountDownLatch(1);
    connector.setOnScanningFinishedListener((result, bdaddr, pid, name) -> {
      status[0] = result;
      done.countDown();
      return true;
    });
    connector.startScanningPaired();
    assertTrue(done.await(20, SECONDS));
    return status[0];
  }

  private int connect(String pid) throws InterruptedException {
    final int[] state = {-1};
    final CountDownLatch done = new CountDownLatch(1);
    connector.setOnConnectingFinishedListener(result -> {
      state[0] = result;
      done.countDown();
      return true;
    });
    connector.startConnecting(ADDRESS, pid);
    assertTrue(done.await(20, SECONDS));
    return state[0];
  }

  @Test
  public void pairsWithTheBeagleAndReadsItsInfoMemoryAndBooks() throws Exception {
    beagle.addBook(BOOK, "Harbour Tides", "A. Writer", 12);
    BeaglePage.setDisplayType(0x01);

    assertEquals(BeagleConnector.STATUS_SCANNING_FOUND, findPairedBeagle());

    assertTrue(connector.isConnected());
    BeagleDevice device = connector.getBeagleDevice();
    assertEquals(beagle.partnerId, device.getPartnerID());
    assertEquals("V220", device.getDeviceInfo().get("DEVICE_DISPLAY"));
    assertEquals(0x10, BeaglePage.getDisplayType());
    assertEquals("1", device.getDeviceMemory().get("BOOKS_USE"));
    List<Map<String, String>> books = device.getBooks();
    assertEquals(1, books.size());
    assertEquals(BOOK, books.get(0).get("BOOK_ID"));
    assertEquals("Harbour Tides", books.get(0).get("BOOK_TITLE"));
    assertEquals("A. Writer", books.get(0).get("BOOK_AUTHOR"));
    assertEquals("12", books.get(0).get("BOOK_LASTPAGE"));
  }

  @Test
  public void reconnectsWithItsPartnerIdOverTheSecureSocketAndIsRefusedByAnotherPartner()
      throws Exception {
    beagle.partnerId = "0123456789ABCDEF";
    connector.setConnectionSecurity(true);

    assertEquals(BeagleConnector.STATE_CONNECTED, connect("0123456789abcdef"));
    connector.disconnect();

    beagle.partnerId = "FEDCBA9876543210";
    assertEquals(BeagleConnector.STATE_DISCONNECTED, connect("0123456789ABCDEF"));
    assertEquals("FEDCBA9876543210", beagle.partnerId);
  }

  @Test
  public void findsNoBeagleWhenThePairedOneIsOffOrNoneIsPaired() throws Exception {
    beagle.switchOff();
    assertEquals(BeagleConnector.STATUS_SCANNING_FOUND_NONE, findPairedBeagle());
    assertFalse(connector.isConnected());

    ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter()))
        .setBondedDevices(Collections.emptySet());
    assertEquals(BeagleConnector.STATUS_SCANNING_FOUND_NONE, findPairedBeagle());
  }

  @Test
  public void deletesABookOnTheDevice() throws Exception {
    beagle.addBook(BOOK, "Harbour Tides", "A. Writer", 12);
    findPairedBeagle();
    BeagleDevice device = connector.getBeagleDevice();

    device.deleteBook(BOOK);

    assertFalse(beagle.books.containsKey(BOOK));
    assertEquals("0", device.getDeviceMemory().get("BOOKS_USE"));
    try {
      device.deleteBook(BOOK);
      fail("the device no longer holds the book");
    } catch (IOException expected) {
      // DELETEBOOK refused
    }
  }

  @Test
  public void sendsASmallBookPageByPage() throws Exception {
    findPairedBeagle();
    final Context context = RuntimeEnvironment.getApplication();
    final int pages = 2;
    final AtomicInteger next = new AtomicInteger();
    connector.setOnPageNeededListener(() -> {
      int n = next.incrementAndGet();
      connector.submitPage(n > pages ? null : new BeaglePage(context,
          Bitmap.createBitmap(600, 790, Bitmap.Config.ARGB_8888), n, n, pages, pages));
      return true;
    });
    final boolean[] completed = {false};
    final CountDownLatch done = new CountDownLatch(1);
    connector.setOnTransferFinishedListener((ok, page, physicalPage) -> {
      completed[0] = ok;
      done.countDown();
      return true;
    });

    connector.startBookTransfer(BOOK, "Harbour Tides", "A. Writer", new BeaglePage(context,
        Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), "Harbour Tides", "A. Writer"));

    assertTrue(done.await(60, SECONDS));
    assertTrue(completed[0]);
    FakeBeagle.Book book = beagle.books.get(BOOK);
    assertTrue(book.complete);
    assertEquals("[0, 1, 2]", book.pages.keySet().toString());
    Map<String, String> listed = connector.getBeagleDevice().getBooks().get(0);
    assertEquals("Harbour Tides", listed.get("BOOK_TITLE"));
    assertEquals("2", listed.get("BOOK_LASTPAGE"));
  }

  @Test
  public void dissociatesTheBeagle() throws Exception {
    findPairedBeagle();

    connector.dissociate();

    assertNull(beagle.partnerId);
    assertFalse(connector.isConnected());
  }
}

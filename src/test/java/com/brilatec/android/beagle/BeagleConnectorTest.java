package com.brilatec.android.beagle;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brilatec.android.beagle.device.FakeBeagle;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connector's reconnect with a stored partner id, against the stand-in Beagle. */
@RunWith(RobolectricTestRunner.class)
public class BeagleConnectorTest {

  private static final String ADDRESS = "00:11:22:AA:BB:CC";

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
}

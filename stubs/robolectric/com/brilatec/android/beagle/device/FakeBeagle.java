package com.brilatec.android.beagle.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.brilatec.android.beagle.BeagleConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for the Beagle e-ink reader: a Bluetooth peer named "Beagle" that answers the line
 * protocol of BeagleDevice from its own state (partner id, info, memory, its books). It stores the
 * books it receives page by page, deletes them, forgets its partner on VIRGIN, and, like the
 * device, never answers PING, QUIT or ABORT.
 */
public class FakeBeagle {

  private static final String NAME = "Beagle";

  /** Bytes of one page once inflated: 4 bits a pixel. */
  public static final int PAGE_BYTES = BeagleConfig.PAGE_WIDTH * BeagleConfig.PAGE_HEIGHT / 2;

  /** Memory in pages (clusters of one page each). */
  public static final int CLUSTERS = 8192;

  private static final Map<String, FakeBeagle> IN_RANGE = new ConcurrentHashMap<>();

  /** A book on the device; title and author as they came (Base64 for URLs). */
  public static class Book {
    public final String id;
    public String title;
    public String author;
    public boolean complete;
    public final TreeMap<Integer, byte[]> pages = new TreeMap<>();

    Book(String id) {
      this.id = id;
    }

    int lastPage() {
      return pages.isEmpty() ? 0 : pages.lastKey();
    }
  }

  public final BluetoothDevice device;
  public volatile String partnerId;
  /** Info lines by key as the app reads them, FIRSTWORD_KEY, e.g. DEVICE_DISPLAY. */
  public final Map<String, String> info = new LinkedHashMap<>();
  public int maxBooks = 20;
  public final Map<String, Book> books = Collections.synchronizedMap(new LinkedHashMap<>());
  private final List<ShadowBeagleBluetoothSocket.Pipe> links = new ArrayList<>();
  /** The book being received on the current link. */
  private Book receiving;

  /** Switches on a Beagle in range at this Bluetooth address. */
  public FakeBeagle(String address) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    ((ShadowBluetoothDevice) Shadow.extract(device)).setName(NAME);
    info.put("DEVICE_DISPLAY", "V220");
    info.put("DEVICE_BDADDR", address);
    info.put("DEVICE_SERIAL", "BGL" + address.replace(":", "").substring(6));
    info.put("FIRMWARE_GIT", "stand-in");
    info.put("FIRMWARE_BUILDDATE", "2013-03-01");
    info.put("PROTOCOL_VERSION", "8");
    info.put("VCOM_VALUE", "-2000");
    IN_RANGE.put(address, this);
  }

  /** Bonds it with the phone, as the system's Bluetooth settings would. */
  public FakeBeagle pair() {
    ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    Set<BluetoothDevice> bonded = new HashSet<>();
    if (adapter.getBondedDevices() != null) {
      bonded.addAll(adapter.getBondedDevices());
    }
    bonded.add(device);
    ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
    return this;
  }

  /** Puts a book on the device as a finished transfer would leave it. */
  public void addBook(String id, String title, String author, int pages) {
    Book book = new Book(id);
    book.title = url64(title);
    book.author = url64(author);
    for (int p = 0; p <= pages; p++) {
      book.pages.put(p, new byte[PAGE_BYTES]);
    }
    book.complete = true;
    books.put(id, book);
  }

  /** Takes it out of range: open links drop and new ones fail. */
  public void switchOff() {
    IN_RANGE.remove(device.getAddress());
    synchronized (links) {
      for (ShadowBeagleBluetoothSocket.Pipe pipe : links) {
        pipe.close();
      }
      links.clear();
    }
  }

  static FakeBeagle inRange(String address) {
    return IN_RANGE.get(address);
  }

  static void switchAllOff() {
    for (FakeBeagle beagle : IN_RANGE.values()) {
      beagle.switchOff();
    }
  }

  /** Answers one link on its own thread until the phone closes it. */
  void serve(ShadowBeagleBluetoothSocket.Pipe fromPhone, ShadowBeagleBluetoothSocket.Pipe toPhone) {
    synchronized (links) {
      links.add(fromPhone);
      links.add(toPhone);
    }
    receiving = null;
    Thread session = new Thread(() -> {
      try {
        String line;
        while ((line = readLine(fromPhone.in)) != null) {
          String reply = answer(line, fromPhone.in);
          if (reply != null) {
            // the whole reply at once: the app reads follow-up lines only if they are already there
            toPhone.out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
          }
        }
      } catch (IOException e) {
        // the link dropped
      }
    }, "FakeBeagle");
    session.setDaemon(true);
    session.start();
  }

  private String answer(String line, InputStream in) throws IOException {
    String[] words = line.trim().split(" ");
    String arg = words.length > 1 ? words[1] : "";
    String value = arg.substring(arg.indexOf('=') + 1);
    Book book = receiving;
    switch (words[0]) {
      case "PING":
      case "QUIT":
      case "ABORT":
        return null;
      case "GETPARTNER":
        return partnerId == null ? "NOPARTNER" : "PARTNER ID=" + partnerId;
      case "PARTNER":
        partnerId = value;
        return "PARTNEROK";
      case "VIRGIN":
        partnerId = null;
        return "VIRGINOK";
      case "INFO":
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> e : info.entrySet()) {
          lines.append(e.getKey().replaceFirst("_", " ")).append('=').append(e.getValue()).append('\n');
        }
        return lines + "INFOOK";
      case "MEMORY":
        int pages = 0;
        synchronized (books) {
          for (Book b : books.values()) {
            pages += b.pages.size();
          }
        }
        return "BOOKS USE=" + books.size() + " MAXIMUM=" + maxBooks + "\nCLUSTERS MAXIMUM="
            + CLUSTERS + " SIZE=" + PAGE_BYTES + " USE=" + pages + "\nMEMORYOK";
      case "GETBOOKS":
        StringBuilder list = new StringBuilder();
        synchronized (books) {
          for (Book b : books.values()) {
            list.append("BOOK ID=").append(b.id);
            if (b.title != null) {
              list.append(" TITLE=").append(b.title);
            }
            if (b.author != null) {
              list.append(" AUTHOR=").append(b.author);
            }
            list.append(" LASTPAGE=").append(b.lastPage()).append('\n');
          }
        }
        return list + "GETBOOKSOK";
      case "DELETEBOOK":
        return books.remove(value) != null ? "DELETEBOOKOK" : "ERROR";
      case "BOOK":
        if (!books.containsKey(value) && books.size() >= maxBooks) {
          return "ERROR";
        }
        receiving = books.computeIfAbsent(value, Book::new);
        receiving.complete = false;
        return "BOOKOK";
      case "TITLE":
      case "AUTHOR":
      case "ADVANCE":
        if (book == null) {
          return "ERROR";
        }
        if (words[0].equals("TITLE")) {
          book.title = arg;
        } else if (words[0].equals("AUTHOR")) {
          book.author = arg;
        }
        return words[0] + "OK";
      case "PAGE":
      case "UTILITYPAGE":
        byte[] page = inflate(in);
        if (page.length != PAGE_BYTES || (words[0].equals("PAGE") && book == null)) {
          return "ERROR";
        }
        if (book != null && words[0].equals("PAGE")) {
          book.pages.put(Integer.parseInt(arg), page);
        }
        return "PAGEOK";
      case "ENDBOOK":
        if (book == null) {
          return "ERROR";
        }
        book.complete = true;
        receiving = null;
        return "ENDBOOKOK";
      case "OPTION":
        return "OPTIONOK";
      case "VCOM":
        info.put("VCOM_VALUE", arg);
        return "VCOMOK";
      default:
        return "ERROR";
    }
  }

  /** One ASCII line without its newline, or null at the end of the link. */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        return null;
      }
      line.append((char) c);
    }
    return line.toString();
  }

  /** Reads exactly one zlib stream off the link and inflates it. */
  private static byte[] inflate(InputStream in) throws IOException {
    Inflater inflater = new Inflater();
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    byte[] one = new byte[1];
    byte[] buf = new byte[8192];
    try {
      while (!inflater.finished()) {
        if (inflater.needsInput()) {
          int c = in.read();
          if (c < 0) {
            throw new EOFException();
          }
          one[0] = (byte) c;
          inflater.setInput(one);
        }
        page.write(buf, 0, inflater.inflate(buf));
      }
    } catch (DataFormatException e) {
      return new byte[0];
    } finally {
      inflater.end();
    }
    return page.toByteArray();
  }

  private static String url64(String s) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }
}

package com.brilatec.android.readium.reader;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.Package;

/**
 * A small HTTP server for the resources of one package, for what the WebView fetches itself
 * (audio and video). GET /path serves the resource at path, relative to the package folder (a
 * leading package folder is dropped). Each connection takes one request.
 */
public class EpubServer {

	private static final String TAG = "EpubServer";

	/** The server last started in this process, by host and port. */
	private static final Map<String, EpubServer> sServers = new HashMap<String, EpubServer>();

	private final String mHost;
	private final int mPort;
	private final Package mPackage;
	private final boolean mQuiet;
	private ServerSocket mServerSocket;
	private Thread mAcceptThread;

	public EpubServer(String host, int port, Package pckg, boolean quiet) {
		mHost = host;
		mPort = port;
		mPackage = pckg;
		mQuiet = quiet;
	}

	/**
	 * Binds host and port and serves from a background thread; a bind failure is logged only. A server
	 * started earlier in this process on the same host and port is closed first.
	 */
	public void startServer() {
		final ServerSocket serverSocket;
		final String key = mHost + ":" + mPort;
		synchronized (sServers) {
			EpubServer previous = sServers.remove(key);
			if (previous != null) {
				previous.stop();
			}
		}
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(mHost, mPort));
		} catch (IOException e) {
			Log.e(TAG, "Cannot serve on " + mHost + ":" + mPort + ": " + e.getMessage());
			return;
		}
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = serverSocket.accept();
						Thread connectionThread = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, TAG + " connection");
						connectionThread.setDaemon(true);
						connectionThread.start();
					} catch (IOException e) {
						Log.e(TAG, "" + e.getMessage(), e);
						return;
					}
				}
			}
		}, TAG);
		acceptThread.setDaemon(true);
		acceptThread.start();
		mServerSocket = serverSocket;
		mAcceptThread = acceptThread;
		synchronized (sServers) {
			sServers.put(key, this);
		}
	}

	/**
	 * Closes the listening socket and waits for its thread, which lets go of the port as it ends. A
	 * server that could not bind has neither.
	 */
	void stop() {
		if (mServerSocket == null) {
			return;
		}
		try {
			mServerSocket.close();
			mAcceptThread.join();
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		} catch (InterruptedException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			// The headers are read and not needed.
			for (String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()) {
			}
			OutputStream out = socket.getOutputStream();
			String[] request = requestLine != null ? requestLine.split(" ") : new String[0];
			if (request.length < 2 || !request[0].equals("GET")) {
				respond(out, "405 Method Not Allowed", "text/plain", "Only GET is served".getBytes("UTF-8"));
				return;
			}

			String path = Uri.decode(request[1].replaceFirst("[?#].*", ""));
			path = path.replaceFirst("^/+", "");
			if (path.startsWith(mPackage.getBasePath())) {
				path = path.substring(mPackage.getBasePath().length());
			}
			byte[] content = mPackage.getContent(path);
			if (!mQuiet) {
				Log.d(TAG, "GET " + path + (content != null ? "" : ": not in the package"));
			}
			if (content == null) {
				respond(out, "404 Not Found", "text/plain", ("Not found: " + path).getBytes("UTF-8"));
				return;
			}
			ManifestItem manifestItem = mPackage.getManifestItem(path);
			respond(out, "200 OK", manifestItem != null ? manifestItem.getMediaType() : "application/octet-stream", content);
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
		}
	}

	private static void respond(OutputStream out, String status, String mediaType, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\n"
				+ "Content-Type: " + mediaType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}

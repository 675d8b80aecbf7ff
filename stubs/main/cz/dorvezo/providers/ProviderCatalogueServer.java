package cz.dorvezo.providers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the provider catalogue server (outside this machine's reach): a small HTTP server on
 * 127.0.0.1 that answers GET /api/accounts with the catalogue XML it was given, and remembers the
 * User-Agent of the last request. Start it from a test or run and point the app's setting
 * ({@link ProviderContentDownloader#KEY_SERVER}) at {@link #getUrl()}.
 */
public final class ProviderCatalogueServer implements Closeable {
	public static final String PATH = "/api/accounts";

	private final ServerSocket mSocket;
	private final String mCatalogue;
	private volatile String mLastUserAgent;

	public ProviderCatalogueServer(String catalogueXml) throws IOException {
		mCatalogue = catalogueXml;
		mSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "provider-catalogue-server");
		thread.setDaemon(true);
		thread.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mSocket.getLocalPort();
	}

	public String getLastUserAgent() {
		return mLastUserAgent;
	}

	private void serve() {
		while (!mSocket.isClosed()) {
			try (Socket socket = mSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String requestLine = in.readLine();
				String line;
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					if (line.regionMatches(true, 0, "User-Agent:", 0, 11)) {
						mLastUserAgent = line.substring(11).trim();
					}
				}
				boolean found = requestLine != null && requestLine.startsWith("GET " + PATH + " ");
				byte[] body = (found ? mCatalogue : "not found").getBytes(StandardCharsets.UTF_8);
				String head = "HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\n"
						+ "Content-Type: " + (found ? "application/xml" : "text/plain") + "; charset=utf-8\r\n"
						+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
				OutputStream out = socket.getOutputStream();
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// closed, or a client went away: serve the next one
			}
		}
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}
}

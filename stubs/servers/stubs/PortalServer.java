package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the portal the app reads its terms and the newest Android version from: the real
 * portal is not rebuilt. getTermsUrl() serves /stubs/portal-terms.xml (LargeHeader, Header,
 * Paragraph), getVersionUrl() serves &lt;AndroidVersion&gt; with the version set by setVersion
 * (default "1.0", the manifest's versionName).
 */
public class PortalServer {

	private final HttpServer server;
	private final byte[] terms;
	private volatile String version = "1.0";

	private PortalServer() throws IOException {
		InputStream in = PortalServer.class.getResourceAsStream("/stubs/portal-terms.xml");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			terms = bytes.toByteArray();
		} finally {
			in.close();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/terms.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, terms);
			}
		});
		server.createContext("/version.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Versions>\n<AndroidVersion>" + version
						+ "</AndroidVersion>\n</Versions>\n").getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public static PortalServer start() {
		try {
			return new PortalServer();
		} catch (IOException e) {
			throw new IllegalStateException("Portal stand-in did not start", e);
		}
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The address to give as portal.terms.url. */
	public String getTermsUrl() {
		return getBaseUrl() + "/terms.xml";
	}

	/** The address to give as portal.version.url. */
	public String getVersionUrl() {
		return getBaseUrl() + "/version.xml";
	}

	/** The Android version the portal announces from now on. */
	public void setVersion(String version) {
		this.version = version;
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the card payment window (DibsPayment, PaymentServer): the card networks are not
 * rebuilt. getUrl() is the address to give as payment.server.url.
 * <ul>
 * <li>GET getUrl(): the ping, answered 200.</li>
 * <li>POST getUrl() with the form fields of PaymentData.getPaymentWindowData(): an HTML page whose
 * script calls Android.didLoadPaymentWindow() when loaded, defines DibsPaymentManager.doCancelPayment()
 * (calls Android.paymentCancelled("orderid=...")), and holds a card form posting the order's fields
 * with cardno, expmon, expyear and cvc to getUrl() + "/pay".</li>
 * <li>POST getUrl() + "/pay": charges the card through the billing stand-in (amount in øre, 0 for a
 * pre-authorisation), unpaid unless a test's own call set Billing paid. When paid it calls the
 * order's callbackurl (the ticket-server stand-in's /callback) with orderid, paytype and cardnomask,
 * then answers a page calling Android.paymentAccepted("orderid=...&amp;transact=...&amp;..."); when
 * refused, the card form again with a message.</li>
 * </ul>
 * A WebView under Robolectric runs no script: a test submits the form with pay(page, cardNumber) and
 * hands the app what the page would, read with callArgument(page, "paymentAccepted").
 */
public class PaymentWindowServer {

	private static final String PATH = "/paymentwindow";
	private static final String[] ORDER_FIELDS = { "merchant", "orderid", "amount", "currency", "language", "callbackurl", "cancelurl", "preauth", "test" };

	private final HttpServer server;
	private int nextTransaction = 700001;

	private PaymentWindowServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("POST")) {
					send(exchange, 200, "text/html; charset=UTF-8", window(form(exchange), null));
				} else {
					send(exchange, 200, "text/plain; charset=UTF-8", "OK");
				}
			}
		});
		server.createContext(PATH + "/pay", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, "text/html; charset=UTF-8", pay(form(exchange)));
			}
		});
		server.start();
	}

	public static PaymentWindowServer start() {
		try {
			return new PaymentWindowServer();
		} catch (IOException e) {
			throw new IllegalStateException("Payment window stand-in did not start", e);
		}
	}

	/** The address to give as payment.server.url. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Submits the card form of a window page as a browser would, with cardNumber, and returns the
	 * answer page.
	 */
	public String pay(String page, String cardNumber) throws IOException {
		StringBuilder body = new StringBuilder();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find()) {
			body.append(enc(hidden.group(1))).append('=').append(enc(unescape(hidden.group(2)))).append('&');
		}
		body.append("cardno=").append(enc(cardNumber)).append("&expmon=12&expyear=30&cvc=123");
		return new String(post(new URL(getUrl() + "/pay"), body.toString()), StandardCharsets.UTF_8);
	}

	/** The string a page's script hands to Android.method(...), or null when it makes no such call. */
	public static String callArgument(String page, String method) {
		Matcher call = Pattern.compile("Android\\." + method + "\\(\"([^\"]*)\"\\)").matcher(page);
		return call.find() ? call.group(1) : null;
	}

	private synchronized String pay(Map<String, String> order) {
		String card = order.get("cardno") == null ? "" : order.get("cardno").replaceAll("\\D", "");
		boolean preauth = "true".equals(order.get("preauth")) && order.get("amount") == null;
		long amount = preauth ? 0 : Long.parseLong(order.get("amount"));
		if (card.length() < 12 || !Billing.charge(card, amount)) {
			return window(order, "Betalingen blev afvist. Pr\u00f8v et andet kort.");
		}
		String paytype = payType(card);
		String mask = card.substring(0, 6) + "XXXXXX" + card.substring(card.length() - 4);
		String callback = order.get("callbackurl");
		if (callback != null) {
			try {
				post(new URL(callback), "orderid=" + enc(order.get("orderid")) + "&paytype=" + paytype + "&cardnomask=" + enc(mask));
			} catch (IOException e) {
				System.out.println("[payment-window] callback " + callback + " failed: " + e);
			}
		}
		String query = "orderid=" + enc(order.get("orderid")) + "&transact=" + (nextTransaction++) + "&amount=" + amount
				+ "&currency=" + enc(String.valueOf(order.get("currency"))) + "&paytype=" + paytype + "&cardnomask=" + enc(mask);
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Betaling</title></head><body>"
				+ "<p>Betalingen er gennemf\u00f8rt.</p>"
				+ "<script>Android.paymentAccepted(\"" + query + "\");</script></body></html>";
	}

	private String window(Map<String, String> order, String message) {
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Betaling</title><script>\n"
				+ "var DibsPaymentManager = { doCancelPayment: function() { Android.paymentCancelled(\"orderid="
				+ enc(String.valueOf(order.get("orderid"))) + "\"); } };\n"
				+ "window.onload = function() { Android.didLoadPaymentWindow(); };\n"
				+ "</script></head><body>");
		if (message != null) {
			page.append("<p class=\"error\">").append(esc(message)).append("</p>");
		}
		boolean english = String.valueOf(order.get("language")).startsWith("en");
		page.append("<form method=\"post\" action=\"").append(getUrl()).append("/pay\">");
		for (String field : ORDER_FIELDS) {
			if (order.get(field) != null) {
				page.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"").append(esc(order.get(field))).append("\">");
			}
		}
		if (order.get("amount") != null) {
			page.append("<p>").append(english ? "Amount: " : "Bel\u00f8b: ").append(String.format("%d,%02d", Long.parseLong(order.get("amount")) / 100, Long.parseLong(order.get("amount")) % 100))
					.append(' ').append(esc(String.valueOf(order.get("currency")))).append("</p>");
		}
		page.append("<label>").append(english ? "Card number" : "Kortnummer").append(" <input name=\"cardno\"></label>")
				.append("<label>").append(english ? "Expiry" : "Udl\u00f8b").append(" <input name=\"expmon\" size=\"2\">/<input name=\"expyear\" size=\"2\"></label>")
				.append("<label>CVC <input name=\"cvc\" size=\"3\"></label>")
				.append("<input type=\"submit\" value=\"").append(english ? "Pay" : "Betal").append("\"></form></body></html>");
		return page.toString();
	}

	private static String payType(String card) {
		if (card.startsWith("5019")) {
			return "DK";
		} else if (card.startsWith("4")) {
			return "VISA";
		} else if (card.startsWith("34") || card.startsWith("37")) {
			return "AMEX";
		} else if (card.startsWith("35")) {
			return "JCB";
		} else if (card.startsWith("5")) {
			return "MC";
		}
		return "MTRO";
	}

	private static byte[] post(URL url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			return read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
		} finally {
			connection.disconnect();
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}

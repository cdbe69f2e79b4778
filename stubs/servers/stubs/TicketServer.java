/*
 * Runs a ticket service over HTTP on a loopback port, keeping users, codes, cards, vouchers,
 * tickets and open orders in memory, with products read once from /stubs/ticket-products.json.
 * Each path names an operation, and every operation runs under the server's lock. Except for
 * callback, they answer JSON with returnCode -1, or with the code and errorMsg of a Refused (1000
 * for a RuntimeException). register keeps a four-digit code that activate trades for a fresh key,
 * and authenticate then checks each later call's deciphered context against that key and a
 * 900-second window. buy charges through Billing, spends voucher tokens, or opens an order that
 * callback later pays.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velrilia.ticketappframework.services.util.CipherString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the ticket server behind mTicketInterface: the real ticket system is not rebuilt.
 * A small working server with its own state (users, codes, cards, vouchers, tickets, open payment
 * orders) and the products of /stubs/ticket-products.json. Charges (stored card, invoice) go
 * through the billing stand-in, which answers unpaid until a test's own call sets it paid. The
 * phone network is not rebuilt either: an activation code "sent" by SMS is logged and kept for
 * lastSmsCode.
 *
 * Protocol: one form POST an operation to baseUrl() + "/" + operation, answered with a JSON object
 * holding "returnCode" (-1 on success) and "errorMsg" on a failure. register (msisdn) and activate
 * (msisdn, token: answers userId, key, serverTime) are open, and so are catalog and description
 * (product); every other operation carries userid and context = CipherString.cipher(key,
 * "1415-mobilbilletter;" + server time in seconds) and is refused with 1005 when the context
 * can't be deciphered with the user's key (an unknown user, a key replaced by a newer activation,
 * or a time off by more than 15 minutes).
 *
 * Payment-window callback (for the payment-window stand-in): a buy paid with a new card (payment
 * type below 0) answers the ticket in status 8 with the window's fields Merchant, Orderid, GetUrl,
 * Callbackurl, Amount (øre), Currency and Language; storecard answers merchant, orderid, getUrl
 * and callbackurl. When the payment or pre-authorisation is paid, the payment window calls
 *   GET or POST  baseUrl() + "/callback"  with orderid=&lt;the order id&gt; (in the query or a form body),
 *   optionally paytype=DK|MTRO|VISA|ELEC|JCB|AMEX|MC (default VISA) and cardnomask=&lt;masked number&gt;.
 * The ticket of that order is then paid (status 32), and when its buyer chose to save the card, or
 * the order is a storecard one, the card is stored for the user. The answer is 200 "OK", or 404
 * for an unknown order id.
 */
public class TicketServer {

	public static final String PUBLIC_CONTEXT = "1415-mobilbilletter";
	private static final String MERCHANT = "90057112";
	private static final String[] PAYTYPES = { "DK", "MTRO", "VISA", "ELEC", "JCB", "AMEX", "MC" };
	private static final String[] CARD_NAMES = { "Dankort", "Maestro", "Visa", "Visa Electron", "JCB", "American Express", "MasterCard" };
	private static final int VOUCHER_PRODUCT = 12035;
	private static final int PAYMENT_VOUCHER = 1;
	private static final int PAYMENT_NEW_CARD = 13;
	private static final int PAYMENT_INVOICE = 55;

	private final HttpServer server;
	private final ObjectMapper json = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	private final Map<String, User> usersByMsisdn = new HashMap<String, User>();
	private final Map<String, User> usersById = new HashMap<String, User>();
	private final Map<String, String> pendingCodes = new HashMap<String, String>();
	private final Map<String, String> sentCodes = new HashMap<String, String>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private int nextSerial = 100001;
	private int nextCard = 1001;
	private int nextOrder = 5001;

	private static class Product {
		int id, clips, tokens, kind = -1, zones;
		long price, duration, validity;
		String name, description;
	}

	private static class User {
		String msisdn, userId, key, password;
		List<Card> cards = new ArrayList<Card>();
		List<Voucher> vouchers = new ArrayList<Voucher>();
		List<Issued> tickets = new ArrayList<Issued>();
	}

	private static class Card {
		int id, type;
		String number;
	}

	private static class Voucher {
		long expireDate;
		int initialTokens, tokensRemaining;
	}

	private static class Issued {
		String serial;
		long start, end, duration;
		int price, payment, status = 8, error;
		List<Product> products = new ArrayList<Product>();
		Map<String, String> properties = new LinkedHashMap<String, String>();
	}

	private static class Order {
		String id;
		User user;
		Issued ticket;
		boolean saveCard;
	}

	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final Issued ticket;

		Refused(int code, String message) {
			this(code, message, null);
		}

		Refused(int code, String message, Issued ticket) {
			super(message);
			this.code = code;
			this.ticket = ticket;
		}
	}

	private TicketServer() throws IOException {
		readProducts();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = params(exchange);
				String operation = exchange.getRequestURI().getPath().substring(1);
				if (operation.equals("callback")) {
					boolean known = callback(params);
					send(exchange, known ? 200 : 404, known ? "OK" : "Unknown order");
				} else {
					ObjectNode answer;
					synchronized (TicketServer.this) {
						answer = TicketServer.this.handle(operation, params);
					}
					send(exchange, 200, json.writeValueAsString(answer));
				}
			}
		});
		server.start();
	}

	public static TicketServer start() {
		try {
			return new TicketServer();
		} catch (IOException e) {
			throw new IllegalStateException("Ticket server stand-in did not start", e);
		}
	}

	/** The address to give as mticket.base.url. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last activation code "sent" by SMS to the number, or null. */
	public synchronized String lastSmsCode(String msisdn) {
		return sentCodes.get(msisdn);
	}

	////////////////////////////////////////////////////////////////////////
	// Operations
	////////////////////////////////////////////////////////////////////////

	private ObjectNode handle(String operation, Map<String, String> p) {
		ObjectNode answer = json.createObjectNode();
		answer.put("returnCode", -1);
		try {
			if (operation.equals("register")) {
				register(p.get("msisdn"));
			} else if (operation.equals("activate")) {
				activate(p.get("msisdn"), p.get("token"), answer);
			} else if (operation.equals("catalog")) {
				ArrayNode list = answer.putArray("products");
				for (Product product : products.values()) {
					ObjectNode item = list.addObject();
					item.put("id", product.id);
					item.put("name", product.name);
					item.put("price", product.price);
					item.put("duration", product.duration);
				}
			} else if (operation.equals("description")) {
				answer.put("description", product(p.get("product")).description);
			} else {
				User user = authenticate(p);
				if (operation.equals("price")) {
					price(p, answer);
				} else if (operation.equals("paymentmethods")) {
					paymentMethods(user, p, answer);
				} else if (operation.equals("haspassword")) {
					answer.put("hasPassword", user.password != null);
				} else if (operation.equals("verifypassword")) {
					if (user.password == null || !user.password.equals(p.get("password")))
						throw new Refused(1016, "Wrong password");
				} else if (operation.equals("changepassword")) {
					changePassword(user, p.get("password"), p.get("oldpassword"));
				} else if (operation.equals("storecard")) {
					Order order = newOrder(user, null, true);
					ObjectNode properties = answer.putObject("properties");
					properties.put("merchant", MERCHANT);
					properties.put("orderid", order.id);
					properties.put("getUrl", paymentWindowUrl());
					properties.put("callbackurl", baseUrl() + "/callback");
				} else if (operation.equals("removecard")) {
					if (!user.cards.remove(card(user, p.get("payment"))))
						throw new Refused(1024, "Unknown card");
				} else if (operation.equals("removeallcards")) {
					user.cards.clear();
					user.password = null;
				} else if (operation.equals("buy")) {
					answer.put("ticket", ticketJson(buy(user, p)));
				} else if (operation.equals("ticket")) {
					answer.put("ticket", ticketJson(issued(user, p.get("serial"))));
				} else if (operation.equals("tickets")) {
					ArrayNode list = answer.putArray("tickets");
					long since = Long.parseLong(p.get("since"));
					for (int i = user.tickets.size() - 1; i >= 0; i--) {
						if (user.tickets.get(i).start >= since)
							list.add(ticketJson(user.tickets.get(i)));
					}
				} else if (operation.equals("numactive")) {
					numActive(user, answer);
				} else if (operation.equals("vouchers")) {
					ArrayNode list = answer.putArray("vouchers");
					for (Voucher voucher : user.vouchers) {
						ObjectNode item = list.addObject();
						item.put("expireDate", voucher.expireDate);
						item.put("initialTokens", voucher.initialTokens);
						item.put("tokensRemaining", voucher.tokensRemaining);
					}
				} else {
					throw new Refused(1000, "Unknown operation " + operation);
				}
			}
		} catch (Refused refused) {
			answer.removeAll();
			answer.put("returnCode", refused.code);
			answer.put("errorMsg", refused.getMessage());
			if (refused.ticket != null)
				answer.put("ticket", ticketJson(refused.ticket));
		} catch (RuntimeException e) {
			answer.removeAll();
			answer.put("returnCode", 1000);
			answer.put("errorMsg", "Internal server error: " + e);
		}
		return answer;
	}

	private void register(String msisdn) throws Refused {
		if (msisdn == null || !msisdn.matches("\\d*"))
			throw new Refused(7001, "The number is not numeric");
		if (msisdn.length() != 8 && msisdn.length() != 10)
			throw new Refused(7002, "The number has a wrong length");
		if (msisdn.length() == 10 && !msisdn.startsWith("45"))
			throw new Refused(7003, "Not a Danish number");
		String code = String.valueOf(1000 + random.nextInt(9000));
		pendingCodes.put(msisdn, code);
		sentCodes.put(msisdn, code);
		System.out.println("[ticket-server] SMS to " + msisdn + ": your activation code is " + code);
	}

	private void activate(String msisdn, String token, ObjectNode answer) throws Refused {
		String code = pendingCodes.get(msisdn);
		if (code == null || !code.equals(token))
			throw new Refused(1026, "Wrong activation code");
		pendingCodes.remove(msisdn);
		User user = usersByMsisdn.get(msisdn);
		if (user == null) {
			user = new User();
			user.msisdn = msisdn;
			user.userId = "U" + (100000 + usersByMsisdn.size());
			usersByMsisdn.put(msisdn, user);
			usersById.put(user.userId, user);
		}
		// A new key: an earlier activation of the number is refused from now on.
		user.key = randomText(16);
		answer.put("userId", user.userId);
		answer.put("key", user.key);
		answer.put("serverTime", now());
	}

	private User authenticate(Map<String, String> p) throws Refused {
		User user = usersById.get(p.get("userid"));
		if (user == null || p.get("context") == null)
			throw new Refused(1005, "Unknown user or no context");
		String[] context;
		try {
			context = new CipherString().deCipher(user.key, p.get("context")).split(";");
		} catch (Exception e) {
			throw new Refused(1005, "The context could not be deciphered");
		}
		if (context.length != 2 || !context[0].equals(PUBLIC_CONTEXT) || !context[1].matches("\\d+")
				|| Math.abs(Long.parseLong(context[1]) - now()) > 900)
			throw new Refused(1005, "The context is not valid");
		return user;
	}

	private void price(Map<String, String> p, ObjectNode answer) throws Refused {
		List<Product> list = productList(p.get("products"));
		boolean clips = "10".equals(p.get("paymenttype"));
		answer.put("price", clips ? clips(list) : amount(list) / 100.0);
		answer.put("clips", clips);
	}

	private void paymentMethods(User user, Map<String, String> p, ObjectNode answer) throws Refused {
		boolean buyingVoucher = false;
		for (Product product : productList(p.get("products"))) {
			buyingVoucher |= product.id == VOUCHER_PRODUCT;
		}
		ArrayNode list = answer.putArray("payments");
		for (Card card : user.cards) {
			payment(list, card.id, card.type, CARD_NAMES[card.type - 3], card.number);
		}
		int tokens = tokens(user);
		if (tokens > 0 && !buyingVoucher)
			payment(list, PAYMENT_VOUCHER, 10, "Voucher", "" + tokens);
		payment(list, PAYMENT_INVOICE, 11, "Invoice", "");
		payment(list, PAYMENT_NEW_CARD, -1, "new creditcard container", "");
	}

	private void payment(ArrayNode list, int id, int type, String name, String info) {
		ObjectNode item = list.addObject();
		item.put("id", id);
		item.put("type", type);
		item.put("name", name);
		item.put("info", info);
	}

	private void changePassword(User user, String password, String oldPassword) throws Refused {
		if (user.password != null && !user.password.equals(oldPassword))
			throw new Refused(1016, "Wrong password");
		if (password == null || password.length() < 6)
			throw new Refused(1016, "The password is too short");
		user.password = password;
	}

	/**
	 * Issues the ticket (status 8) and pays it: a stored card or invoice is charged through
	 * billing, a voucher gives its zones, a new card waits for the payment window's callback.
	 */
	private Issued buy(User user, Map<String, String> p) throws Refused {
		List<Product> list = productList(p.get("products"));
		if (list.isEmpty())
			throw new Refused(1003, "No products");
		int type = Integer.parseInt(p.get("paymenttype"));
		Card card = null;
		if (type >= 3 && type <= 9) {
			card = card(user, p.get("payment"));
			if (card == null)
				throw new Refused(1024, "Unknown card");
		} else if (type != 10 && type != 11 && type >= 0) {
			throw new Refused(1004, "Unknown payment type " + type);
		}
		if (type == 10 && list.contains(products.get(VOUCHER_PRODUCT)))
			throw new Refused(1004, "A voucher can't pay a voucher");

		Issued ticket = new Issued();
		ticket.serial = String.valueOf(nextSerial++);
		ticket.products = list;
		ticket.payment = type == 10 ? PAYMENT_VOUCHER : type == 11 ? PAYMENT_INVOICE : card != null ? card.id : PAYMENT_NEW_CARD;
		ticket.price = (int) (type == 10 ? clips(list) : amount(list));
		for (Product product : list) {
			ticket.duration = Math.max(ticket.duration, product.duration);
		}
		ticket.start = now();
		ticket.end = ticket.start + ticket.duration;
		properties(ticket, p.get("startzone"), p.get("zones"));
		user.tickets.add(ticket);

		if (type == 10) {
			if (tokens(user) < ticket.price) {
				refuse(ticket, 1015, "Not enough zones on the voucher");
			}
			int left = ticket.price;
			for (Voucher voucher : user.vouchers) {
				int take = voucher.expireDate > now() ? Math.min(left, voucher.tokensRemaining) : 0;
				voucher.tokensRemaining -= take;
				left -= take;
			}
			deliver(user, ticket);
		} else if (type == 11 || card != null) {
			String account = card != null ? "card " + card.number : "invoice " + user.msisdn;
			if (!Billing.charge(account, amount(list))) {
				refuse(ticket, 1014, "The charge was refused");
			}
			deliver(user, ticket);
		} else {
			Order order = newOrder(user, ticket, "true".equals(p.get("savecard")));
			ticket.properties.put("Merchant", MERCHANT);
			ticket.properties.put("Orderid", order.id);
			ticket.properties.put("GetUrl", paymentWindowUrl());
			ticket.properties.put("Callbackurl", baseUrl() + "/callback");
			ticket.properties.put("Amount", String.valueOf(amount(list)));
			ticket.properties.put("Currency", "DKK");
			ticket.properties.put("Language", "da");
		}
		return ticket;
	}

	private void refuse(Issued ticket, int code, String message) throws Refused {
		ticket.status = 16;
		ticket.error = code;
		throw new Refused(code, message, ticket);
	}

	/** Paid: status 32, valid from now for the product's duration; a bought voucher is handed out. */
	private void deliver(User user, Issued ticket) {
		ticket.status = 32;
		ticket.start = now();
		ticket.end = ticket.start + ticket.duration;
		for (Product product : ticket.products) {
			if (product.id == VOUCHER_PRODUCT) {
				Voucher voucher = new Voucher();
				voucher.expireDate = now() + product.validity;
				voucher.initialTokens = product.tokens;
				voucher.tokensRemaining = product.tokens;
				user.vouchers.add(voucher);
			}
		}
	}

	private void numActive(User user, ObjectNode answer) {
		int count = 0;
		Issued latest = null;
		for (Issued ticket : user.tickets) {
			if (ticket.status == 32 && ticket.end > now()) {
				count++;
				if (latest == null || ticket.start >= latest.start)
					latest = ticket;
			}
		}
		answer.put("numTickets", count);
		if (latest != null)
			answer.put("ticket", ticketJson(latest));
	}

	/** The payment window's call: see the class comment. */
	private synchronized boolean callback(Map<String, String> p) {
		Order order = orders.remove(p.get("orderid"));
		if (order == null)
			return false;
		if (order.ticket != null)
			deliver(order.user, order.ticket);
		if (order.saveCard) {
			Card card = new Card();
			card.id = nextCard++;
			String paytype = p.get("paytype") != null ? p.get("paytype").toUpperCase() : "VISA";
			card.type = 5;
			for (int i = 0; i < PAYTYPES.length; i++) {
				if (PAYTYPES[i].equals(paytype))
					card.type = 3 + i;
			}
			card.number = p.get("cardnomask") != null ? p.get("cardnomask") : "XXXX XXXX XXXX " + (1000 + random.nextInt(9000));
			order.user.cards.add(card);
		}
		System.out.println("[ticket-server] order " + p.get("orderid") + " paid");
		return true;
	}

	////////////////////////////////////////////////////////////////////////
	// Helpers
	////////////////////////////////////////////////////////////////////////

	/** Ticket properties as Ticket.setJsonProperties reads them, all text. */
	private void properties(Issued ticket, String startZone, String zones) {
		int adults = 0, children = 0, bicycles = 0, seniors = 0;
		StringBuilder names = new StringBuilder();
		List<String> ids = new ArrayList<String>();
		for (Product product : ticket.products) {
			if (!ids.contains("" + product.id))
				ids.add("" + product.id);
			if (product.kind == 0 || product.kind == 3) adults++;
			else if (product.kind == 1) children++;
			else if (product.kind == 2 || product.kind == 4) seniors++;
			else if (product.id == 2060) bicycles++;
			names.append(names.length() > 0 ? ", " : "").append(product.name);
		}
		ticket.properties.put("product.id", ids.get(0));
		if (ids.size() > 1)
			ticket.properties.put("product.id.list", String.join("|", ids));
		ticket.properties.put("multiple.ticket.parameter", "&adults=" + adults + "&children=" + children + "&bicycles=" + bicycles + "&seniors=" + seniors);
		if (startZone != null)
			ticket.properties.put("startzone", startZone);
		ticket.properties.put("zones", zones != null ? zones : "0");
		ticket.properties.put("certificate", "Kontrol " + ticket.serial + "\n" + names + "\nZone " + startZone + " + " + zones + "\n"
				+ Integer.toHexString((ticket.serial + names).hashCode()).toUpperCase());
	}

	private ObjectNode ticketJson(Issued ticket) {
		ObjectNode item = json.createObjectNode();
		item.put("serial", ticket.serial);
		item.put("start", ticket.start);
		item.put("end", ticket.end);
		item.put("price", ticket.price);
		item.put("payment", ticket.payment);
		item.put("status", ticket.status);
		item.put("error", ticket.error);
		item.put("expired", ticket.status == 32 && ticket.end < now());
		ObjectNode properties = item.putObject("properties");
		for (Map.Entry<String, String> property : ticket.properties.entrySet()) {
			properties.put(property.getKey(), property.getValue());
		}
		return item;
	}

	private Order newOrder(User user, Issued ticket, boolean saveCard) {
		Order order = new Order();
		order.user = user;
		order.ticket = ticket;
		order.saveCard = saveCard || ticket == null;
		order.id = String.valueOf(nextOrder++);
		orders.put(order.id, order);
		return order;
	}

	private String paymentWindowUrl() {
		return System.getProperty("payment.server.url", baseUrl() + "/paywindow");
	}

	private Issued issued(User user, String serial) throws Refused {
		for (Issued ticket : user.tickets) {
			if (ticket.serial.equals(serial))
				return ticket;
		}
		throw new Refused(1019, "Unknown ticket " + serial);
	}

	private Card card(User user, String id) {
		for (Card card : user.cards) {
			if (String.valueOf(card.id).equals(id))
				return card;
		}
		return null;
	}

	private Product product(String id) throws Refused {
		Product product = id != null && id.matches("\\d+") ? products.get(Integer.valueOf(id)) : null;
		if (product == null)
			throw new Refused(1003, "Unknown product " + id);
		return product;
	}

	private List<Product> productList(String ids) throws Refused {
		List<Product> list = new ArrayList<Product>();
		if (ids != null && ids.length() > 0) {
			for (String id : ids.split(",")) {
				list.add(product(id));
			}
		}
		return list;
	}

	private long amount(List<Product> list) {
		long amount = 0;
		for (Product product : list) {
			amount += product.price;
		}
		return amount;
	}

	private int clips(List<Product> list) {
		int clips = 0;
		for (Product product : list) {
			clips += product.clips;
		}
		return clips;
	}

	private int tokens(User user) {
		int tokens = 0;
		for (Voucher voucher : user.vouchers) {
			if (voucher.expireDate > now())
				tokens += voucher.tokensRemaining;
		}
		return tokens;
	}

	private String randomText(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(chars.charAt(random.nextInt(chars.length())));
		}
		return text.toString();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Zone tickets for 2-26 zones of each kind, and the other products, from the data file. */
	private void readProducts() throws IOException {
		InputStream in = TicketServer.class.getResourceAsStream("/stubs/ticket-products.json");
		try {
			JsonNode data = json.readTree(in);
			int kind = 0;
			for (JsonNode zoneTicket : data.path("zoneTickets")) {
				for (int zones = 2; zones <= 26; zones++) {
					Product product = new Product();
					product.id = zoneTicket.path("firstId").getIntValue() + zones - 2;
					product.kind = kind;
					product.zones = zones;
					product.name = zoneTicket.path("name").getTextValue() + ", " + zones + " zoner";
					product.price = zoneTicket.path("price").getLongValue() + (zones - 2) * zoneTicket.path("pricePerZone").getLongValue();
					product.clips = zones;
					product.duration = zoneTicket.path("duration").getLongValue() + (zones - 2) * zoneTicket.path("durationPerZone").getLongValue();
					product.description = zoneTicket.path("description").getTextValue();
					products.put(product.id, product);
				}
				kind++;
			}
			for (JsonNode item : data.path("products")) {
				Product product = new Product();
				product.id = item.path("id").getIntValue();
				product.name = item.path("name").getTextValue();
				product.price = item.path("price").getLongValue();
				product.clips = item.path("clips").getIntValue();
				product.duration = item.path("duration").getLongValue();
				product.tokens = item.path("tokens").getIntValue();
				product.validity = item.path("validity").getLongValue();
				product.description = item.path("description").getTextValue();
				products.put(product.id, product);
			}
		} finally {
			in.close();
		}
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		for (String part : ((query != null ? query : "") + "&" + body.toString("UTF-8")).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

package com.velrilia.ticketappframework.services.mticket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.velrilia.ticketappframework.R;
import com.velrilia.ticketappframework.services.dataaccess.TicketOrderOpenHelper;
import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.TicketOrder;
import com.velrilia.ticketappframework.services.model.TicketOrderState;
import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.model.mTicketVoucher;
import com.velrilia.ticketappframework.services.msisdnvalidator.MsisdnValidator;
import com.velrilia.ticketappframework.services.util.CipherString;

import dk.velrilia.android.net.http.client.HttpClientFactory;
import dk.velrilia.android.net.http.client.HttpClientType;
import dk.velrilia.android.net.http.request.ConnectionException;
import dk.velrilia.android.net.http.request.impl.HttpRequestImpl;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Client of the ticket server. Each operation is one form POST to BASE_URL + "/" + operation,
 * answered with a JSON object that holds "returnCode" (-1 on success) and, on a failure,
 * "errorMsg". After the activation every request except the public catalog and descriptions
 * carries the user id and a context (the public context and the server time) enciphered with the
 * key the activation handed out; the server refuses with 1005 when it can't decipher it, and the
 * stored activation is then marked invalid so the app asks for a re-activation.
 *
 * The methods taking a Handler do their work on a thread of their own and answer with one
 * Message whose obj is the response, never null.
 */
public class mTicketInterface {

	/** Base URL of the ticket server: the settings' one, or the system property mticket.base.url. */
	public static String BASE_URL = "";
	public static boolean enableBugSense = false;

	public static final int STATUS_OK = -1;
	public static final int STATUS_INTERNAL_SERVER_ERROR = 1000;
	public static final int STATUS_PRODUCT_NOT_FOUND = 1003;
	public static final int STATUS_PAYMENT_NOT_DEFINED = 1004;
	public static final int STATUS_INVALID_AUTH = 1005;
	public static final int STATUS_NO_CONNECTION = 1006;
	public static final int STATUS_NO_PRODUCT_CATALOG = 1007;
	public static final int STATUS_CHARGE_REFUSED = 1014;
	public static final int STATUS_INVALID_JSON = 1011;
	public static final int STATUS_NOT_REGISTERED = 1013;
	public static final int STATUS_TICKET_NOT_FOUND = 1019;
	public static final int STATUS_WRONG_ACTIVATION_CODE = 1026;
	public static final int STATUS_ACTIVATION_NOT_STORED = 1028;
	public static final int STATUS_POTENTIAL_DOUBLE_BUY = 9000;

	/**
	 * Implemented by the screens: names a stored card that has no local name yet.
	 */
	public interface mTicketInterfaceCallBack {
		public String getNameForPaymentMethod(int paymentMethodId);
	}

	private final Context context;
	private final mTicketStorage storage;
	private final TicketOrderOpenHelper orders;
	private final HttpClient httpClient;
	private final ObjectMapper jsonMapper = new ObjectMapper();
	private String publicContext = "";
	/** The number registered last, waiting for its activation code. */
	private String pendingMsisdn = null;
	private ArrayList<mTicketProduct> catalog = null;

	public mTicketInterface(Context context, int settingsResource) {
		this.context = context;
		String baseUrl = "";
		try {
			JsonNode settings = jsonMapper.readTree(context.getResources().openRawResource(settingsResource));
			baseUrl = settings.path("baseUrl").getTextValue();
			publicContext = settings.path("publicContext").getTextValue();
			enableBugSense = settings.path("enableBugSense").getBooleanValue();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not read the settings", e);
		}
		BASE_URL = System.getProperty("mticket.base.url", baseUrl);
		storage = new mTicketStorage(context);
		orders = new TicketOrderOpenHelper(context);
		httpClient = HttpClientFactory.getHttpClient(HttpClientType.MULTI_THREADED_CLIENT_SINGLE_HOST);
	}

	////////////////////////////////////////////////////////////////////////
	// Answered at once
	////////////////////////////////////////////////////////////////////////

	/**
	 * 2 when no activation is stored, 1 when the server refused it, else 0.
	 */
	public int getActivationState() {
		mTicketAuthInfo auth = new mTicketAuthInfo();
		if (!storage.getActivationInfo(auth)) {
			return 2;
		}
		return auth.isValid() ? 0 : 1;
	}

	public String getMsisdn() {
		mTicketAuthInfo auth = new mTicketAuthInfo();
		return storage.getActivationInfo(auth) ? auth.getMsisdn() : null;
	}

	/**
	 * Seconds, the server's time minus the phone's; 0 before the activation.
	 */
	public long getServerTimeOffset() {
		mTicketAuthInfo auth = new mTicketAuthInfo();
		return storage.getActivationInfo(auth) ? auth.getTimestampOffset() : 0;
	}

	/**
	 * The product's name in the stored catalog, or "" when the catalog does not hold it.
	 */
	public String getProductNameFromCatalog(int productId) {
		ArrayList<mTicketProduct> products = catalog;
		if (products == null) {
			StringBuffer json = new StringBuffer();
			if (storage.getStoredProductJSON(json) && json.length() > 0) {
				products = readCatalog(json.toString());
			}
		}
		if (products != null) {
			for (mTicketProduct product : products) {
				if (product.getId() == productId) {
					return product.getName();
				}
			}
		}
		return "";
	}

	public boolean getStoredTicket(Ticket ticket, String serial) {
		return storage.getStoredTicket(ticket, serial);
	}

	/**
	 * One order row of a product, with the keys GetProductCatalogSorter gives its rows.
	 */
	public HashMap<String, String> setupProductProperty(String productId, String name, String defaultValue, String type, String img, String maxValue) {
		HashMap<String, String> productProperty = new HashMap<String, String>();
		productProperty.put("productId", productId);
		productProperty.put("name", name);
		productProperty.put("defaultValue", defaultValue);
		productProperty.put("maxValue", maxValue);
		productProperty.put("type", type);
		productProperty.put("img", img);
		return productProperty;
	}

	/**
	 * Keeps the local name and order of a stored card.
	 */
	public void updateStoredPaymentMethod(mTicketPayment payment) {
		storage.updatePaymentMethod(payment.getId(), payment.getOrdering(), payment.getName());
	}

	////////////////////////////////////////////////////////////////////////
	// Registration and activation
	////////////////////////////////////////////////////////////////////////

	public void registerMsisdn(final String msisdn, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketRegisterResponse response = new mTicketRegisterResponse();
				int status = new MsisdnValidator().validate(msisdn, MsisdnValidator.RULES_DK);
				if (status != MsisdnValidator.STATUS_OK) {
					fail(response, status, null);
				} else {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("msisdn", msisdn);
					if (call("register", params, false, response) != null) {
						pendingMsisdn = msisdn;
					}
				}
				answer(handler, response);
			}
		});
	}

	public void activateWithToken(final String token, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketActivationResponse response = new mTicketActivationResponse();
				String msisdn = pendingMsisdn;
				if (msisdn == null) {
					fail(response, STATUS_NOT_REGISTERED, null);
				} else {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("msisdn", msisdn);
					params.put("token", token);
					JsonNode node = call("activate", params, false, response);
					if (node != null) {
						long offset = node.path("serverTime").getLongValue() - System.currentTimeMillis() / 1000;
						storage.deleteCurrentActivation();
						if (storage.saveActivationInfo(msisdn, node.path("userId").getTextValue(), node.path("key").getTextValue(), offset)) {
							pendingMsisdn = null;
						} else {
							fail(response, STATUS_ACTIVATION_NOT_STORED, null);
						}
					}
				}
				answer(handler, response);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////
	// Products and prices
	////////////////////////////////////////////////////////////////////////

	/**
	 * With fetchFresh the catalog comes from the server and is stored; otherwise the stored one
	 * is used, and the server is asked only when none is stored. useStored falls back to the
	 * stored catalog when the server can't be reached. No caller sets the last two flags, so
	 * nothing reads them. The sorter orders (and filters) the products before they are answered.
	 */
	public void getProductCatalog(final boolean useStored, final boolean fetchFresh, final boolean unusedA, final boolean unusedB,
			final mTicketProductSorter sorter, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketProductCatalogResponse response = new mTicketProductCatalogResponse();
				String json = fetchFresh ? null : storedCatalogJson();
				if (json == null) {
					JsonNode node = call("catalog", new HashMap<String, Object>(), false, response);
					if (node != null) {
						json = node.path("products").toString();
						storage.saveProductJSON(json);
					} else if (useStored && (json = storedCatalogJson()) != null) {
						// The errorMsg kept tells that this is the stored catalog.
						response.setReturnCode(STATUS_OK);
					}
				}
				if (json == null) {
					if (response.getReturnCode() == STATUS_OK) {
						fail(response, STATUS_NO_PRODUCT_CATALOG, null);
					}
				} else {
					ArrayList<mTicketProduct> products = readCatalog(json);
					catalog = new ArrayList<mTicketProduct>(products);
					if (sorter != null) {
						products = sorter.sortProducts(products);
					}
					if (products == null || products.isEmpty()) {
						fail(response, STATUS_PRODUCT_NOT_FOUND, context.getString(R.string.error_sorterresult_msg));
					} else {
						response.setProducts(products);
					}
				}
				answer(handler, response);
			}
		});
	}

	/**
	 * obj is the description markup from mTicketStorage.storeProductDescription, kept for five
	 * hours. Without the server's text it is built from defaultText and stored as outdated.
	 */
	public void getProductDescriptionForProduct(final int productId, final String title, final Handler handler, final String defaultText) {
		inBackground(new Runnable() {
			public void run() {
				String description = storage.getProductDescrption(productId);
				if (description == null) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("product", productId);
					JsonNode node = call("description", params, false, new mTicketBaseResponse());
					String text = node != null ? node.path("description").getTextValue() : null;
					description = storage.storeProductDescription(productId, title, text, text != null ? System.currentTimeMillis() / 1000 : 0, defaultText);
				}
				answer(handler, description);
			}
		});
	}

	public void getPrice(ArrayList<String> productIds, final int paymentType, final Handler handler) {
		// The ids are read now: the caller may refill its list before the request is sent.
		final String products = join(productIds);
		inBackground(new Runnable() {
			public void run() {
				mTicketGetPriceResponse response = new mTicketGetPriceResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("products", products);
				params.put("paymenttype", paymentType);
				JsonNode node = call("price", params, true, response);
				if (node != null) {
					response.setPrice((float) node.path("price").getDoubleValue());
					response.setClips(node.path("clips").getBooleanValue());
				}
				answer(handler, response);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////
	// Payment methods, password and stored cards
	////////////////////////////////////////////////////////////////////////

	/**
	 * The short form: the NTConstants.MTICKET_GETPAYMENT_METHODS_ASSIGN_ALIAS_* values (true, false).
	 */
	public void getPaymentMethods(int filter, ArrayList<String> productIds, Handler handler, mTicketInterfaceCallBack callback) {
		getPaymentMethods(filter, productIds, true, false, handler, callback);
	}

	/**
	 * filter: -1 the methods for an order, in order (stored cards by their local order, voucher,
	 * invoice, a new card last), 1 all, 2 the stored cards, 3 the vouchers. With
	 * assignAliasJustStoredPayment each stored card gets its local name and order; a card without
	 * them is recorded under the callback's name, or under the server's name with
	 * assignAliasWoCreditcard.
	 */
	public void getPaymentMethods(final int filter, ArrayList<String> productIds, final boolean assignAliasJustStoredPayment,
			final boolean assignAliasWoCreditcard, final Handler handler, final mTicketInterfaceCallBack callback) {
		final String products = join(productIds);
		inBackground(new Runnable() {
			public void run() {
				mTicketPaymentMethodsResponse response = new mTicketPaymentMethodsResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("products", products);
				JsonNode node = call("paymentmethods", params, true, response);
				if (node != null) {
					ArrayList<mTicketPayment> cards = new ArrayList<mTicketPayment>();
					ArrayList<mTicketPayment> others = new ArrayList<mTicketPayment>();
					for (JsonNode item : node.path("payments")) {
						mTicketPayment payment = new mTicketPayment();
						payment.setId(item.path("id").getIntValue());
						payment.setType(item.path("type").getIntValue());
						payment.setName(item.path("name").getTextValue());
						payment.setInfo(item.path("info").getTextValue());
						boolean card = payment.getType() >= 3 && payment.getType() <= 9;
						if (card && assignAliasJustStoredPayment && !storage.getPaymentMethodOrdering(payment, true)) {
							if (!assignAliasWoCreditcard && callback != null) {
								payment.setName(uniqueCardName(callback.getNameForPaymentMethod(payment.getType())));
							}
							payment.setOrdering(storage.getNumberOfLocallyStoredCards() + 1);
							storage.addPaymentMethod(payment);
						}
						if ((filter == 2 && card) || (filter == 3 && payment.getType() == 10) || filter == 1 || filter == -1) {
							(card ? cards : others).add(payment);
						}
					}
					if (filter != 1) {
						Collections.sort(cards, new Comparator<mTicketPayment>() {
							public int compare(mTicketPayment a, mTicketPayment b) {
								return a.getOrdering() - b.getOrdering();
							}
						});
					}
					if (filter == -1) {
						// Voucher (10), invoice (11), then the new card (below 0) last.
						Collections.sort(others, new Comparator<mTicketPayment>() {
							public int compare(mTicketPayment a, mTicketPayment b) {
								return (a.getType() < 0 ? 100 : a.getType()) - (b.getType() < 0 ? 100 : b.getType());
							}
						});
					}
					cards.addAll(others);
					response.setPayments(cards);
				}
				answer(handler, response);
			}
		});
	}

	public void hasPassword(final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketHasPasswordResponse response = new mTicketHasPasswordResponse();
				JsonNode node = call("haspassword", new HashMap<String, Object>(), true, response);
				if (node != null) {
					response.setHasDefaultPass(!node.path("hasPassword").getBooleanValue());
				}
				answer(handler, response);
			}
		});
	}

	public void verifyPassword(final String password, final Handler handler) {
		passwordCall("verifypassword", password, null, handler);
	}

	public void changePassword(final String newPassword, final String oldPassword, final Handler handler) {
		passwordCall("changepassword", newPassword, oldPassword, handler);
	}

	private void passwordCall(final String operation, final String password, final String oldPassword, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketChangePasswordResponse response = new mTicketChangePasswordResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("password", password);
				params.put("oldpassword", oldPassword);
				response.setWentThrough(call(operation, params, true, response) != null);
				answer(handler, response);
			}
		});
	}

	/**
	 * Answers the payment window's fields for storing a card: merchant, orderid, getUrl and
	 * callbackurl. The card is stored when the payment window reports to the callback URL.
	 */
	public void storeCreditCard(final String password, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketStoreCreditCardResponse response = new mTicketStoreCreditCardResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("password", password);
				JsonNode node = call("storecard", params, true, response);
				if (node != null) {
					response.setProperties(readProperties(node.path("properties")));
				}
				answer(handler, response);
			}
		});
	}

	public void removeCreditCard(final int paymentId, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketRemoveCreditCardResponse response = new mTicketRemoveCreditCardResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("payment", paymentId);
				if (call("removecard", params, true, response) != null) {
					storage.deleteLocallyStoredPaymentMethodWithId(paymentId);
				}
				answer(handler, response);
			}
		});
	}

	public void removeAllCreditCardsAndResetPassword(final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketRemoveCreditCardResponse response = new mTicketRemoveCreditCardResponse();
				if (call("removeallcards", new HashMap<String, Object>(), true, response) != null) {
					storage.deleteLocallyStoredPaymentMethods();
				}
				answer(handler, response);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////
	// Tickets and vouchers
	////////////////////////////////////////////////////////////////////////

	/**
	 * Records the order; the same order done within the last 320 seconds answers 9000 (a likely
	 * double purchase) unless the ticket's bypassDoubleBuyCheck is set. A failure answers the
	 * given ticket, or the server's one when it issued one (a refused charge).
	 */
	public void buyTicket(final Ticket ticket, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketBuyTicketResponse response = new mTicketBuyTicketResponse();
				response.setTicket(ticket);
				ArrayList<String> products = new ArrayList<String>(ticket.getProductList());
				if (products.isEmpty() && ticket.getProductId() > 0) {
					products.add("" + ticket.getProductId());
				}
				int productId = ticket.getProductId() > 0 || products.isEmpty() ? ticket.getProductId() : Integer.parseInt(products.get(0));
				TicketOrder order = new TicketOrder(productId, TicketOrderState.INITIATED, System.currentTimeMillis(), ticket.getToBuyFromZone(), ticket.getNumZones());
				if (!ticket.isBypassDoubleBuyCheck() && orders.isOtherOrderPresent(order)) {
					fail(response, STATUS_POTENTIAL_DOUBLE_BUY, null);
					answer(handler, response);
					return;
				}
				Long orderId = orders.insertOrder(order);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("products", join(products));
				params.put("payment", ticket.getPayment());
				params.put("paymenttype", ticket.getPaymentType());
				params.put("startzone", ticket.getToBuyFromZone());
				params.put("zones", ticket.getNumZones());
				params.put("savecard", ticket.isSaveCreditcard());
				params.put("password", ticket.getToBuyWithThisPassword());
				JsonNode node = request("buy", params, true, response);
				if (node != null && node.has("ticket")) {
					response.setTicket(readTicket(node.get("ticket")));
				}
				if (orderId != null) {
					order.setId(orderId);
					order.setState(response.getReturnCode() == STATUS_OK ? TicketOrderState.DONE : TicketOrderState.ERROR);
					orders.updateOrder(order);
				}
				answer(handler, response);
			}
		});
	}

	/**
	 * Without a connection the stored ticket is answered.
	 */
	public void getTicket(final String serial, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketGetTicketResponse response = new mTicketGetTicketResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("serial", serial);
				JsonNode node = call("ticket", params, true, response);
				if (node != null) {
					response.setTicket(readTicket(node.get("ticket")));
				} else if (response.getReturnCode() == STATUS_NO_CONNECTION) {
					Ticket ticket = new Ticket();
					if (storage.getStoredTicket(ticket, serial) && ticket.getSerial() != null) {
						response.setTicket(ticket);
					}
					offline(response, R.string.error_getting_ticket_after_no_connection_msg);
				}
				answer(handler, response);
			}
		});
	}

	/**
	 * Tickets started since the given time (milliseconds). Without a connection the stored
	 * tickets are answered.
	 */
	public void getTicketsBackToDate(final long millis, final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketTicketsResponse response = new mTicketTicketsResponse();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("since", millis / 1000);
				JsonNode node = call("tickets", params, true, response);
				if (node != null) {
					for (JsonNode item : node.path("tickets")) {
						response.getTickets().add(readTicket(item));
					}
				} else if (response.getReturnCode() == STATUS_NO_CONNECTION) {
					storage.getStoredTickets(response.getTickets());
					offline(response, R.string.error_getting_tickets_after_no_connection_msg);
				}
				answer(handler, response);
			}
		});
	}

	/**
	 * The number of delivered tickets still valid and the latest of them. Without a connection
	 * they are counted among the stored tickets.
	 */
	public void getNumActiveTickets(final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketNumActiveTicketsResponse response = new mTicketNumActiveTicketsResponse();
				JsonNode node = call("numactive", new HashMap<String, Object>(), true, response);
				if (node != null) {
					response.setNumTickets(node.path("numTickets").getIntValue());
					if (node.path("ticket").isObject()) {
						response.setTicket(readTicket(node.get("ticket")));
					}
				} else if (response.getReturnCode() == STATUS_NO_CONNECTION) {
					ArrayList<Ticket> tickets = new ArrayList<Ticket>();
					storage.getStoredTickets(tickets);
					long now = System.currentTimeMillis() / 1000 + getServerTimeOffset();
					for (Ticket ticket : tickets) {
						if (ticket.getLastStatus() == mTicketConstants.TICKETSTATUS_DELIVERED && ticket.getEnd() > now) {
							if (response.getTicket() == null || ticket.getStart() > response.getTicket().getStart()) {
								response.setTicket(ticket);
							}
							response.setNumTickets(response.getNumTickets() + 1);
						}
					}
					offline(response, R.string.error_numactive_getting_tickets_after_no_connection_msg);
				}
				answer(handler, response);
			}
		});
	}

	public void getVouchers(final Handler handler) {
		inBackground(new Runnable() {
			public void run() {
				mTicketVoucherResponse response = new mTicketVoucherResponse();
				JsonNode node = call("vouchers", new HashMap<String, Object>(), true, response);
				if (node != null) {
					try {
						String json = node.path("vouchers").toString();
						response.setVouchers(jsonMapper.<ArrayList<mTicketVoucher>>readValue(json, new TypeReference<ArrayList<mTicketVoucher>>() {}));
						storage.saveVoucherJSON(json);
					} catch (IOException e) {
						fail(response, STATUS_INVALID_JSON, null);
					}
				}
				answer(handler, response);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////
	// Helpers
	////////////////////////////////////////////////////////////////////////

	/**
	 * Posts one operation. Answers the JSON of a successful answer; on a failure sets the
	 * response's return code and message and answers null.
	 */
	private JsonNode call(String operation, Map<String, Object> params, boolean signed, mTicketBaseResponse response) {
		JsonNode node = request(operation, params, signed, response);
		return response.getReturnCode() == STATUS_OK ? node : null;
	}

	/**
	 * Like call, but answers the server's JSON also when it refused (it may still carry data), and
	 * null when there is none.
	 */
	private JsonNode request(String operation, Map<String, Object> params, boolean signed, mTicketBaseResponse response) {
		response.setReturnCode(STATUS_OK);
		mTicketAuthInfo auth = new mTicketAuthInfo();
		if (signed) {
			if (!storage.getActivationInfo(auth)) {
				fail(response, STATUS_NOT_REGISTERED, null);
				return null;
			}
			try {
				params.put("userid", auth.getUserId());
				params.put("context", new CipherString().cipher(auth.getKey(), publicContext + ";" + (System.currentTimeMillis() / 1000 + auth.getTimestampOffset())));
			} catch (Exception e) {
				log(operation, e);
				storage.makeActivationInvalidOnUserId(auth.getUserId());
				fail(response, STATUS_INVALID_AUTH, context.getString(R.string.error_encrypt_context_msg));
				return null;
			}
		}
		String answer;
		try {
			answer = new HttpRequestImpl().postRequest(BASE_URL + "/" + operation, params, "UTF-8", httpClient);
		} catch (ConnectionException e) {
			Throwable cause = e.getCause();
			int message = cause instanceof UnknownHostException ? R.string.error_unknownhost_msg
					: cause instanceof SocketTimeoutException || cause instanceof ConnectTimeoutException ? R.string.error_connectiontimeout_msg
					: R.string.error_no_connection_msg;
			fail(response, STATUS_NO_CONNECTION, context.getString(message));
			return null;
		}
		JsonNode node;
		try {
			node = jsonMapper.readTree(answer);
		} catch (Exception e) {
			log(operation, e);
			fail(response, STATUS_INVALID_JSON, null);
			return null;
		}
		int code = node.path("returnCode").asInt(STATUS_INTERNAL_SERVER_ERROR);
		if (code != STATUS_OK) {
			fail(response, code, node.path("errorMsg").getTextValue());
			if (signed && (code == STATUS_INVALID_AUTH || code == 1027 || code == STATUS_NOT_REGISTERED)) {
				storage.makeActivationInvalidOnUserId(auth.getUserId());
			}
		}
		return node;
	}

	/**
	 * Sets the code and its error_* message; serverText is used for codes without one.
	 */
	private void fail(mTicketBaseResponse response, int code, String serverText) {
		response.setReturnCode(code);
		int message;
		switch (code) {
		case STATUS_INTERNAL_SERVER_ERROR: message = R.string.error_internal_server_error_msg; break;
		case STATUS_PRODUCT_NOT_FOUND: message = R.string.error_product_id_not_found_msg; break;
		case STATUS_PAYMENT_NOT_DEFINED: message = R.string.error_payment_not_defined_msg; break;
		case STATUS_INVALID_AUTH: message = R.string.error_decrypt_context_msg; break;
		case STATUS_NO_PRODUCT_CATALOG: message = R.string.error_no_product_catalog_msg; break;
		case STATUS_CHARGE_REFUSED: message = R.string.error_buyticket_msg; break;
		case STATUS_INVALID_JSON: message = R.string.error_invalidjson_msg; break;
		case STATUS_NOT_REGISTERED: message = R.string.error_noreg_msg; break;
		case STATUS_TICKET_NOT_FOUND: message = R.string.error_getticket_msg; break;
		case STATUS_WRONG_ACTIVATION_CODE: message = R.string.error_activate_wrongactivationcode_msg; break;
		case STATUS_ACTIVATION_NOT_STORED: message = R.string.error_activate_couldnotstore_msg; break;
		case STATUS_POTENTIAL_DOUBLE_BUY: message = R.string.notify_potential_double_buy_msg; break;
		case MsisdnValidator.WRONG_LENGTH: message = R.string.error_wrong_length; break;
		case MsisdnValidator.NOT_NUMERIC: case MsisdnValidator.NOT_DANISH_PREFIX: case MsisdnValidator.NULL_POINTER:
			message = R.string.error_wrong_msisdn; break;
		default: message = R.string.error_unknown_response_msg; break;
		}
		response.setErrorMsg(serverText != null ? serverText : context.getString(message));
	}

	/**
	 * An answer from the stored data: it counts as a success, and its message tells so.
	 */
	private void offline(mTicketBaseResponse response, int message) {
		response.setReturnCode(STATUS_OK);
		response.setErrorMsg(context.getString(message));
	}

	/**
	 * Reads a ticket of the server's answer. It is stored, and read back as the screens expect it
	 * (passenger counts, start zone, zones and product from its properties).
	 */
	private Ticket readTicket(JsonNode node) {
		Ticket ticket = new Ticket();
		ticket.setSerial(node.path("serial").getTextValue());
		ticket.setStart(node.path("start").getLongValue());
		ticket.setEnd(node.path("end").getLongValue());
		ticket.setPrice(node.path("price").getIntValue());
		ticket.setPayment(node.path("payment").getIntValue());
		ticket.setLastStatus(node.path("status").getIntValue());
		ticket.setError(node.path("error").getIntValue());
		ticket.setExpired(node.path("expired").getBooleanValue());
		try {
			ticket.setJsonProperties(node.path("properties").toString());
		} catch (IOException e) {
			log("readTicket", e);
		}
		if (storage.saveTicket(ticket)) {
			storage.getStoredTicket(ticket, ticket.getSerial());
			ticket.setOfflineData(false);
		}
		ticket.setProductList(ticket.getSpecialProductList());
		return ticket;
	}

	private HashMap<String, String> readProperties(JsonNode node) {
		HashMap<String, String> properties = new HashMap<String, String>();
		Iterator<String> names = node.getFieldNames();
		while (names.hasNext()) {
			String name = names.next();
			properties.put(name, node.get(name).asText());
		}
		return properties;
	}

	private ArrayList<mTicketProduct> readCatalog(String json) {
		ArrayList<mTicketProduct> products = new ArrayList<mTicketProduct>();
		try {
			JsonNode items = jsonMapper.readTree(json);
			for (JsonNode item : items != null ? items : jsonMapper.createArrayNode()) {
				mTicketProduct product = new mTicketProduct();
				product.setId(item.path("id").getIntValue());
				product.setName(item.path("name").getTextValue());
				products.add(product);
			}
		} catch (IOException e) {
			log("readCatalog", e);
		}
		return products;
	}

	private String storedCatalogJson() {
		StringBuffer json = new StringBuffer();
		return storage.getStoredProductJSON(json) && json.length() > 0 ? json.toString() : null;
	}

	/**
	 * The callback's name, numbered when a stored card already has it ("Visa", "Visa 2", ...).
	 */
	private String uniqueCardName(String name) {
		String unique = name;
		for (int i = 2; storage.getNumberOfLocallyStoredCardsWithName(unique) > 0; i++) {
			unique = name + " " + i;
		}
		return unique;
	}

	private static String join(List<String> items) {
		StringBuilder joined = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				joined.append(joined.length() > 0 ? "," : "").append(item);
			}
		}
		return joined.toString();
	}

	private void answer(Handler handler, Object obj) {
		Message msg = handler.obtainMessage();
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void inBackground(Runnable work) {
		new Thread(work).start();
	}

	private void log(String where, Exception e) {
		Log.e(getClass().getSimpleName(), where, e);
		if (enableBugSense)
			BugSenseHandler.log(where, e);
	}
}

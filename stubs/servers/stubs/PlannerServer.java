/*
 * Serves journey-planner XML over HTTP on a loopback port picked at start, from stops, addresses
 * and zone links read once from /stubs/planner-stops.txt. answer strips the /bin/rest.exe prefix
 * and dispatches on the rest to locations, trips, journeyDetail or stopsNearby; a RuntimeException
 * gives 400 and an unknown path gives 404. trips snaps the origin, and a coordinate destination,
 * to the nearest stop. It gives an H9220 TripList error when a stop is missing or over 2000 m away
 * and H895 when both ends share a stop. Otherwise it builds two bus trips 15 minutes apart, priced
 * in at least 2 zones counted breadth-first. Each leg's JourneyDetailRef packs the line, the stop
 * ids and the departure millis, which journeyDetail splits again.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the journey planner's XML service (RejseplanenInterface): the real planner is not
 * rebuilt. It answers locationInternal, tripInternal (by destId or destCoordX/Y), journeyDetail and
 * stopsNearbyInternal under getBaseUrl(), in the XML the app parses, from the small data file
 * /stubs/planner-stops.txt (stops, addresses, zones and which zones touch). A trip runs from the stop
 * nearest the origin to the destination stop, on one bus line, in the number of zones it crosses.
 * Answers a hafas error like the real service: H895 when origin and destination share their nearest
 * stop, H9220 when no stop lies within 2 km of the origin or the destination.
 */
public class PlannerServer {

	private static final String PATH = "/bin/rest.exe";
	private static final double MAX_STOP_DISTANCE = 2000;

	private final HttpServer server;
	private final List<Place> places = new ArrayList<Place>();
	private final Map<Integer, List<Integer>> neighbours = new HashMap<Integer, List<Integer>>();

	private static class Place {
		String id;
		String name;
		double lat;
		double lng;
		int zone;

		int x() {
			return (int) Math.round(lng * 1e6);
		}

		int y() {
			return (int) Math.round(lat * 1e6);
		}
	}

	private PlannerServer() throws IOException {
		loadData();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public static PlannerServer start() {
		try {
			return new PlannerServer();
		} catch (IOException e) {
			throw new IllegalStateException("Planner stand-in did not start", e);
		}
	}

	/** The address to give as rejseplanen.url. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void loadData() throws IOException {
		InputStream in = PlannerServer.class.getResourceAsStream("/stubs/planner-stops.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().length() == 0) {
					continue;
				}
				String[] f = line.split(";");
				if (f[0].equals("zone")) {
					List<Integer> list = new ArrayList<Integer>();
					for (String n : f[2].split(",")) {
						list.add(Integer.valueOf(n));
					}
					neighbours.put(Integer.valueOf(f[1]), list);
				} else {
					Place p = new Place();
					p.id = f[0].equals("stop") ? f[1] : null;
					p.name = f[2];
					p.lat = Double.parseDouble(f[3]);
					p.lng = Double.parseDouble(f[4]);
					p.zone = Integer.parseInt(f[5]);
					places.add(p);
				}
			}
		} finally {
			reader.close();
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring(PATH.length());
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String xml;
		int status = 200;
		try {
			if (service.equals("/locationInternal")) {
				xml = locations(q.get("input"));
			} else if (service.equals("/tripInternal")) {
				xml = trips(q);
			} else if (service.equals("/journeyDetail")) {
				xml = journeyDetail(q.get("ref"));
			} else if (service.equals("/stopsNearbyInternal")) {
				xml = stopsNearby(Integer.parseInt(q.get("coordX")), Integer.parseInt(q.get("coordY")),
						Integer.parseInt(q.get("maxRadius")), Integer.parseInt(q.get("maxNumber")));
			} else {
				status = 404;
				xml = "<Error text=\"unknown service\"/>";
			}
		} catch (RuntimeException e) {
			status = 400;
			xml = "<Error text=\"bad request\"/>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String locations(String input) {
		StringBuilder xml = new StringBuilder("<LocationList>");
		String text = input == null ? "" : input.trim().toLowerCase();
		for (Place p : places) {
			if (text.length() > 0 && p.name.toLowerCase().contains(text)) {
				xml.append(location(p, null));
			}
		}
		return xml.append("</LocationList>").toString();
	}

	private String location(Place p, String distance) {
		String tag = p.id != null ? "StopLocation" : "CoordLocation";
		return "<" + tag + " name=\"" + esc(p.name) + "\" x=\"" + p.x() + "\" y=\"" + p.y() + "\""
				+ (p.id != null ? " id=\"" + p.id + "\"" : " type=\"ADR\"")
				+ (distance != null ? " distance=\"" + distance + "\"" : "")
				+ "><InfotextList><Infotext code=\"TW\" value=\"" + p.zone + "\"/></InfotextList></" + tag + ">";
	}

	private String trips(Map<String, String> q) {
		Place origin = point(q.get("originCoordName"), q.get("originCoordX"), q.get("originCoordY"));
		Place destination;
		if (q.get("destId") != null) {
			destination = byId(q.get("destId"));
			if (destination == null) {
				return hafasError("H9220");
			}
		} else {
			destination = point(q.get("destCoordName"), q.get("destCoordX"), q.get("destCoordY"));
		}
		Place from = nearestStop(origin);
		Place to = destination.id != null ? destination : nearestStop(destination);
		if (from == null || to == null || distance(origin, from) > MAX_STOP_DISTANCE || distance(destination, to) > MAX_STOP_DISTANCE) {
			return hafasError("H9220");
		}
		if (from == to) {
			return hafasError("H895");
		}
		int zones = Math.max(2, zonesCrossed(from.zone, to.zone));
		StringBuilder xml = new StringBuilder("<TripList>");
		int[] lines = {1 + Math.floorMod((from.id + to.id).hashCode(), 17), 18 + Math.floorMod((to.id + from.id).hashCode(), 10)};
		Calendar time = Calendar.getInstance();
		time.set(Calendar.SECOND, 0);
		time.add(Calendar.MINUTE, 1);
		for (int k = 0; k < lines.length; k++) {
			Calendar t = (Calendar) time.clone();
			t.add(Calendar.MINUTE, 15 * k);
			xml.append("<Trip>");
			if (distance(origin, from) > 0) {
				xml.append(walk(origin, from, t));
			}
			String line = "Bus " + lines[k];
			Calendar departure = (Calendar) t.clone();
			t.add(Calendar.MINUTE, 3 + (int) (distance(from, to) / 400));
			xml.append("<Leg name=\"" + line + "\" type=\"BUS\">" + end("Origin", from, departure) + end("Destination", to, t)
					+ "<Notes text=\"Retning: " + esc(to.name) + "\"/>"
					+ "<JourneyDetailRef ref=\"" + esc(getBaseUrl() + "/journeyDetail?ref=" + enc(line + ";" + from.id + ";" + to.id + ";" + departure.getTimeInMillis())) + "\"/>"
					+ "</Leg>");
			if (destination != to) {
				xml.append(walk(to, destination, t));
			}
			xml.append("<IVRTariffXML><PricingList>"
					+ "<Pricing name=\"Billet\" zoneAmount=\"" + zones + "\"/>"
					+ "<Pricing name=\"Klippekort\" zoneAmount=\"" + zones + "\"/>"
					+ "<Pricing name=\"Periodekort\" zoneAmount=\"" + zones + "\"/>"
					+ "</PricingList></IVRTariffXML>");
			xml.append("</Trip>");
		}
		return xml.append("</TripList>").toString();
	}

	/** Walks at 80 m a minute; t moves on to the arrival. */
	private String walk(Place a, Place b, Calendar t) {
		Calendar start = (Calendar) t.clone();
		t.add(Calendar.MINUTE, 1 + (int) (distance(a, b) / 80));
		return "<Leg name=\"til fods\" type=\"WALK\">" + end("Origin", a, start) + end("Destination", b, t) + "</Leg>";
	}

	private String end(String tag, Place p, Calendar t) {
		Date d = t.getTime();
		return "<" + tag + " name=\"" + esc(p.name) + "\" type=\"" + (p.id != null ? "ST" : "ADR") + "\" time=\""
				+ new SimpleDateFormat("HH:mm").format(d) + "\" date=\"" + new SimpleDateFormat("dd.MM.yy").format(d) + "\"/>";
	}

	private String journeyDetail(String ref) {
		String[] f = ref.split(";");
		Place from = byId(f[1]);
		Place to = byId(f[2]);
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(Long.parseLong(f[3]));
		String dep = new SimpleDateFormat("HH:mm").format(t.getTime());
		t.add(Calendar.MINUTE, 3 + (int) (distance(from, to) / 400));
		String arr = new SimpleDateFormat("HH:mm").format(t.getTime());
		String date = new SimpleDateFormat("dd.MM.yy").format(t.getTime());
		return "<JourneyDetail>"
				+ "<Stop name=\"" + esc(from.name) + "\" x=\"" + from.x() + "\" y=\"" + from.y() + "\" routeIdx=\"0\" depTime=\"" + dep + "\" depDate=\"" + date + "\"/>"
				+ "<Stop name=\"" + esc(to.name) + "\" x=\"" + to.x() + "\" y=\"" + to.y() + "\" routeIdx=\"1\" arrTime=\"" + arr + "\" arrDate=\"" + date + "\"/>"
				+ "<JourneyName name=\"" + esc(f[0]) + "\"/>"
				+ "</JourneyDetail>";
	}

	private String stopsNearby(int x, int y, int maxRadius, int maxNumber) {
		final Place point = point("", String.valueOf(x), String.valueOf(y));
		List<Place> stops = new ArrayList<Place>();
		for (Place p : places) {
			if (p.id != null && distance(point, p) <= maxRadius) {
				stops.add(p);
			}
		}
		Collections.sort(stops, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(point, a), distance(point, b));
			}
		});
		StringBuilder xml = new StringBuilder("<LocationList>");
		for (int i = 0; i < stops.size() && i < maxNumber; i++) {
			xml.append(location(stops.get(i), String.valueOf((int) distance(point, stops.get(i)))));
		}
		return xml.append("</LocationList>").toString();
	}

	private static String hafasError(String code) {
		return "<TripList error=\"" + code + " hafasError\"/>";
	}

	/** Zones a trip passes through, both ends counted: one more than the steps between the zones. */
	private int zonesCrossed(int from, int to) {
		Map<Integer, Integer> steps = new HashMap<Integer, Integer>();
		Deque<Integer> queue = new ArrayDeque<Integer>();
		steps.put(from, 0);
		queue.add(from);
		while (!queue.isEmpty()) {
			int zone = queue.poll();
			if (zone == to) {
				return steps.get(zone) + 1;
			}
			List<Integer> next = neighbours.get(zone);
			for (int n : next == null ? Collections.<Integer>emptyList() : next) {
				if (!steps.containsKey(n)) {
					steps.put(n, steps.get(zone) + 1);
					queue.add(n);
				}
			}
		}
		return 1;
	}

	private Place byId(String id) {
		for (Place p : places) {
			if (id.equals(p.id)) {
				return p;
			}
		}
		return null;
	}

	private Place nearestStop(Place point) {
		Place best = null;
		for (Place p : places) {
			if (p.id != null && (best == null || distance(point, p) < distance(point, best))) {
				best = p;
			}
		}
		return best;
	}

	private static Place point(String name, String x, String y) {
		Place p = new Place();
		p.name = name == null ? "" : name;
		p.lng = Integer.parseInt(x) / 1e6;
		p.lat = Integer.parseInt(y) / 1e6;
		return p;
	}

	/** Metres, flat-earth approximation (fine at city scale). */
	private static double distance(Place a, Place b) {
		double dy = (a.lat - b.lat) * 111320;
		double dx = (a.lng - b.lng) * 111320 * Math.cos(Math.toRadians((a.lat + b.lat) / 2));
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
				}
			}
		}
		return q;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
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
}

/*
 * Turns a parameter map into request parameters: a URL-encoded query string for GET, or a list of
 * name/value pairs for a form POST.
 */
package dk.velrilia.android.net.http.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Utils {

	public String createGetVars(Map<String, Object> params, String encoding) throws UnsupportedEncodingException {

		StringBuilder vars = new StringBuilder();

		boolean first = true;

		// A null map throws here; HttpRequestImpl checks for null before calling.
		Set<Entry<String, Object>> paramsSet = params.entrySet();
		for (Entry<String, Object> param : paramsSet) {
			if (first) {
				// The first entry gets '?' and every later one gets '&', in map iteration order.
				// For example, {a=1, b="x y"} gives "?a=1&b=x+y", because URLEncoder writes a
				// space as '+'. An empty map gives "".
				vars.append('?');
				first = false;
			} else {
				vars.append('&');
			}

			String key = param.getKey();
			key = URLEncoder.encode(key, encoding);
			vars.append(key + "=");

			Object value = param.getValue();

			// A null value still emits "key=" with nothing after the '='.
			if (value == null) {
				vars.append("");
			} else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
				vars.append(value.toString());
			} else if (value instanceof Float || value instanceof Double) { 
				vars.append(value.toString());
			} else if (value instanceof Boolean) {
				vars.append(value.toString());
			} else { //string
				// Any other object, including strings, is sent as its toString output,
				// URL-encoded.
				String stringValue = value.toString();
				stringValue = URLEncoder.encode(stringValue, encoding);
				vars.append(stringValue);
			}
		}

		return vars.toString();
	}

	/**
	 * Values are converted with toString but not encoded here; UrlEncodedFormEntity encodes them
	 * when the POST body is built.
	 */
	public List<NameValuePair> createParams(Map<String, Object> rawParams) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		Set<Entry<String, Object>> paramsSet = rawParams.entrySet();
		for (Entry<String, Object> param : paramsSet) {

			String key = param.getKey();
			Object value = param.getValue();

			if (value == null) {
				params.add(new BasicNameValuePair(key, null));
			} else {
				params.add(new BasicNameValuePair(key, value.toString()));
			}

		}

		return params;
	}
}

/*
 * Sends HTTP GET and POST requests on a caller-supplied Apache HttpClient and returns the response
 * body as a String. Map parameters go through Utils: for POST they become name/value pairs in a
 * form-encoded body, and for GET they become a query string appended to the URL. Every response is
 * read by an HttpStringResponse in the given encoding. I/O failures and unsupported encodings are
 * logged and rethrown as ConnectionException. The authenticated GET registers credentials on the
 * client and then hands off to the plain GET.
 */
package dk.velrilia.android.net.http.request.impl;

import android.util.Log;

import dk.velrilia.android.net.http.request.ConnectionException;
import dk.velrilia.android.net.http.request.HttpRequest;
import dk.velrilia.android.net.http.response.HttpStringResponse;
import dk.velrilia.android.net.http.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestImpl implements HttpRequest {

	/**
	 * Utils has no fields, so sharing this one instance carries no state from one call to the
	 * next.
	 */
	Utils utils = new Utils();


	public String postRequest(String url, Map<String, Object> params, String encoding, HttpClient httpClient) throws ConnectionException {

		// A null map stays null here, so the list overload builds a POST with no body entity.
		List<NameValuePair> parameters = null;

		if (params != null) {
			parameters = utils.createParams(params);
		}

		return postRequest(url, parameters, encoding, httpClient);
	}

	public String postRequest(String url, List<NameValuePair> parameters, String encoding, HttpClient httpClient) throws ConnectionException {

		try {
			HttpPost httpPost = new HttpPost(url);
			if (parameters != null) {
				// An encoding name the platform does not know makes this throw
				// UnsupportedEncodingException, which the first catch below turns into a
				// ConnectionException.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, encoding);
				httpPost.setEntity(entity);
			}


			HttpStringResponse response = new HttpStringResponse(encoding);
			// For a status of 300 or more the handler throws HttpResponseWithBodyException. That
			// class is a ClientProtocolException, so it reaches the second catch with the body
			// still attached as its cause.
			return httpClient.execute(httpPost, response);


		} catch (UnsupportedEncodingException uee) {
			Log.e(this.getClass().getSimpleName(), "Exception handling post request", uee);
			throw new ConnectionException("UnsupportedEncodingException with postRequest", uee);
		} catch (ClientProtocolException cpe) {
			Log.e(this.getClass().getSimpleName(), "Exception handling post request", cpe);
			throw new ConnectionException("ClientProtocolException with postRequest", cpe);
		} catch (IOException ioe) {
			Log.e(this.getClass().getSimpleName(), "Exception handling post request", ioe);
			throw new ConnectionException("IOException with postRequest", ioe);
		}

	}

	public String getRequest(String url, Map<String, Object> params, String encoding, HttpClient httpClient) throws ConnectionException {

		String vars = null; 
		if (params != null) {
			try {
				// An unsupported encoding stops the call here, before any request is sent.
				vars = utils.createGetVars(params, encoding);
			} catch (UnsupportedEncodingException uee) {
				Log.w(this.getClass().getSimpleName(), "Encoding " + encoding + " is not supported.");
				throw new ConnectionException("Encoding not supported");
			}
		}

		String urlWithVars = url;
		if (vars != null) {
			urlWithVars = urlWithVars + vars;
		}

		// A URL that is not a valid URI makes HttpGet throw an unchecked IllegalArgumentException,
		// which is not wrapped in ConnectionException.
		HttpGet httpGet = new HttpGet(urlWithVars);
		HttpStringResponse response = new HttpStringResponse(encoding);

		String stringResponse = null;
		try {
			stringResponse = httpClient.execute(httpGet, response);
		} catch (IOException ioe) {
			Log.w(this.getClass().getSimpleName(), "Exception thrown when trying to call url " + url + " with params " + params, ioe);
			throw new ConnectionException("IOException with getRequest", ioe);
		}
		return stringResponse;
	}

	/**
	 * Credentials can only be attached through DefaultHttpClient's credentials provider, so any
	 * other client type is rejected.
	 */
	public String getRequest(String url, Map<String, Object> params, String username, String password, String encoding, HttpClient httpClient) throws ConnectionException {

		if (httpClient instanceof DefaultHttpClient) {
			DefaultHttpClient dhc = (DefaultHttpClient) httpClient;
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
			URI uri = URI.create(url);
			// The credentials stay registered on the client after this call, so later requests
			// through the same client to that host can use them too.
			dhc.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);
			return getRequest(url, params, encoding, dhc);
		}
		throw new ConnectionException("Client not an instance of DefaultHttpClient");
	}
}

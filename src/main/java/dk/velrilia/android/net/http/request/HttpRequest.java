package dk.velrilia.android.net.http.request;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

public interface HttpRequest {

	/**
	 * Send a POST request
	 *
	 * @param url Url to post to
	 * @param params Parameters to send
	 * @param encoding Encoding to use
	 * @param httpClient Client
	 * @return String
	 * @throws ConnectionException exception
	 */
	public String postRequest(String url, Map<String, Object> params, String encoding, HttpClient httpClient) throws ConnectionException;

	/**
	 * Send a GET request
	 *
	 * @param url Url to get
	 * @param params Parameters to append
	 * @param encoding Encoding to use
	 * @param httpClient Client
	 * @return String
	 * @throws ConnectionException exception
	 */
	public String getRequest(String url, Map<String, Object> params, String encoding, HttpClient httpClient) throws ConnectionException;

	/**
	 * Send a GET request using username and password
	 * @param urlString url
	 * @param params params
	 * @param username username
	 * @param password password
	 * @param encoding encoding
	 * @param httpClient httpClient
	 * @return string
	 * @throws ConnectionException exception
	 */
	public String getRequest(String urlString, Map<String, Object> params, String username, String password, String encoding, HttpClient httpClient) throws ConnectionException;

	/**
	 * Send a POST request
	 * @param urlString URL
	 * @param parameters Parameters
	 * @param encoding Encoding
	 * @param httpClient Client
	 * @return String
	 * @throws ConnectionException exception
	 */
	public String postRequest(String urlString, List<NameValuePair> parameters, String encoding, HttpClient httpClient) throws ConnectionException;
}

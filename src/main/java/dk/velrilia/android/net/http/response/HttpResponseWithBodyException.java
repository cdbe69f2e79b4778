/*
 * An HttpResponseException that also carries the response body read before the error status was
 * detected. Callers can inspect the server's error content through getBody().
 */
package dk.velrilia.android.net.http.response;

import org.apache.http.client.HttpResponseException;

public class HttpResponseWithBodyException extends HttpResponseException {

	private static final long serialVersionUID = 1L;
	private Object body = null;
	
	public HttpResponseWithBodyException(int statusCode, String s, Object body) {
		super(statusCode, s);
		this.body = body;
	}

	public HttpResponseWithBodyException(int statusCode, String s) {
		this(statusCode, s, null);
	}

	public Object getBody() {
		return this.body;
	}
}

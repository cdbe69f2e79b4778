/*
 * Reads the whole response entity into a String for HttpClient.execute.
 */
package dk.velrilia.android.net.http.response;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpStringResponse extends AbstractHttpClientResponse<String>{

	/** Used when the response's content type names no charset. */
	private final String encoding;

	public HttpStringResponse(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public String handleResponse() throws IOException {
		 HttpEntity entity = getHttpResponse().getEntity();
		 // EntityUtils takes the charset from the Content-Type header when one is present. A
		 // response with no entity gives a null body rather than an empty string.
		 return entity != null ? EntityUtils.toString(entity, encoding) : null;
	}
}

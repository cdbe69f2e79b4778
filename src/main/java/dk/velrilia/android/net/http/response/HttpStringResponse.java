package dk.velrilia.android.net.http.response;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpStringResponse extends AbstractHttpClientResponse<String>{

	@Override
	public String handleResponse() throws IOException {
		 HttpEntity entity = getHttpResponse().getEntity();
		 return entity != null ? EntityUtils.toString(entity) : null;
	}
}

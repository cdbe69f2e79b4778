/*
 * Implements an Apache ResponseHandler as a template. handleResponse(HttpResponse) stores the
 * response, runs the init hook, the abstract body reader and the cleanup hook, then throws for any
 * status of 300 or more with the body already read attached. Subclasses reach the response through
 * the helpers while their reader runs. The response stays stored on the instance afterwards.
 */
package dk.velrilia.android.net.http.response;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;

public abstract class AbstractHttpClientResponse<T> implements ResponseHandler<T> {

    private HttpResponse httpResponse;
    
    public final T handleResponse(HttpResponse response) throws IOException {
		// This is set before the hooks run so the no-argument reader and the helpers can see the
		// response.
		this.httpResponse = response;
		
        StatusLine statusLine = response.getStatusLine();
        initHandleResponse();
        // The body is read even for error statuses, so a 404 page's text ends up in the exception.
        // If reading throws, the cleanup hook does not run.
        T body = handleResponse();
        cleanUpHandleResponse();
        // A 3xx redirect that reaches the handler is also treated as an error.
        if (statusLine.getStatusCode() >= 300) {
            throw new HttpResponseWithBodyException(statusLine.getStatusCode(), statusLine.getReasonPhrase(), body);
        }
        
        return body;
    }
    
    //To override
    protected void initHandleResponse() {
    	//Do nothing
    }

    //To override
    protected void cleanUpHandleResponse() {
    	//Do nothing
    }

    ////////////////////////// Helpers
    public HttpResponse getHttpResponse() {
    	return this.httpResponse;
    }

    public int getHttpStatusCode() {
    	// Stays -1 until a response has been handled.
    	int code = -1;
    	if (isHttpResponseSet()) {
    		code = this.httpResponse.getStatusLine().getStatusCode();
    	}
    	return code;
    }

    protected InputStream getResponseInputStream() throws IOException {
    	// Stays null until a response has been handled.
    	InputStream in = null;
    	if (isHttpResponseSet()) {
    		in = this.httpResponse.getEntity().getContent();
    	}
    	return in;
    }

    
    private boolean isHttpResponseSet() {
    	return this.httpResponse != null;
    }

    //To override
    protected abstract T handleResponse() throws IOException;
}

/*
 * Runs HttpRequestImpl's plain GET off the UI thread through AsyncTask. It reports progress to a
 * responder on the UI thread: QueringServer before the request, then QueringEnded with the body,
 * QueringError on failure, or QueringCancelled if the task is cancelled. The request outcome,
 * either a body or an exception, passes from the background step to onPostExecute as one Object.
 */
package dk.velrilia.android.net.http.task;

import android.os.AsyncTask;

import dk.velrilia.android.net.http.request.ConnectionException;
import dk.velrilia.android.net.http.request.impl.HttpRequestImpl;

import java.util.Map;

import org.apache.http.client.HttpClient;

public class HttpTask extends AsyncTask<Void, Integer, Object> {

    public interface QueryServerTaskResponder {
        void QueringServer();

        void QueringEnded(String response);

        void QueringError(ConnectionException ce);

        void QueringCancelled();
    }

    private QueryServerTaskResponder responder;
    private HttpClient client;
    private String url;
    private String encoding;
    private Map<String, Object> params;

    public HttpTask(QueryServerTaskResponder responder, HttpClient client, String url, String encoding, Map<String, Object> params) {
        this.responder = responder;
        this.client = client;
        this.url = url;
        this.encoding = encoding;
        this.params = params;


    }

    @Override
    protected Object doInBackground(Void... input) {
        // doInBackground cannot throw the checked ConnectionException, so the exception is
        // returned as the result and sorted by type in onPostExecute.
        Object result = null;
        try {
            result = new HttpRequestImpl().getRequest(url, params, encoding, client);
        } catch (ConnectionException ce) {
            result = ce;
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        responder.QueringCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result instanceof String) {
            responder.QueringEnded((String) result);
        } else if (result instanceof ConnectionException) {
            responder.QueringError((ConnectionException) result);
        } else {
            // This path is reached on a null result, for example when the server sends no entity
            // and HttpStringResponse returns null.
            responder.QueringError(new ConnectionException("Fatal error"));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responder.QueringServer();
    }
}

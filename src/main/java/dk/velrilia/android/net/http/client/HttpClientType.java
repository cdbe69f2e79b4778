/*
 * Names the three client kinds that HttpClientFactory.getHttpClient chooses between.
 */
package dk.velrilia.android.net.http.client;

public enum HttpClientType {
	SINGLE_THREADED_CLIENT,
	MULTI_THREADED_CLIENT_SINGLE_HOST,
	MULTI_THREADED_CLIENT_MULTI_HOST
}

/*
 * Base for HTTP clients that holds a shared HttpClient and an endpoint. Clients.newInstance builds
 * subclasses reflectively through a public (HttpClient, String) constructor.
 */
package net.sollatro.oce.clients;

import org.apache.http.client.HttpClient;

public abstract class AbstractClient {
	protected final HttpClient httpClient;
	protected final String endpoint;
	
	protected AbstractClient(HttpClient httpClient, String endpoint) {
		this.httpClient = httpClient;
		this.endpoint = endpoint;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
}

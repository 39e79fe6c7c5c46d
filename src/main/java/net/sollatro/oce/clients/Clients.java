package net.sollatro.oce.clients;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;

import net.belvelor.core.http.HttpBuilder;
import net.belvelor.core.http.HttpUtils;
import net.sollatro.oce.clients.core.AbstractEntCommand;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.core.exception.DefaultClientExceptionCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for enterprise clients.
 */
public final class Clients {
	private static final Logger LOG = LoggerFactory.getLogger(Clients.class);
	
	/**
	 * Loaded once when the class initialises; withConfig only layers further configs in front of
	 * it.
	 */
	private static Config config = ConfigFactory.load();
	
	private Clients() {
	}
	
	/**
	 * Puts the given configuration in front of the current one, which becomes its fallback.
	 *
	 * @param another Config to look up client configuration in first.
	 */
	public static void withConfig(Config another) {
		// Repeated calls stack, so the most recently given config wins for any key it defines.
		config = another.withFallback(config);
	}
	
	/**
	 * Creates a client of the given class, configured by the configuration section of the given name.
	 *
	 * @param <T>        Type of the client to create.
	 * @param ifaceClass Client class to create.
	 * @param clientName Name of the client configuration.
	 * @return Newly created client.
	 */
	public static <T extends AbstractClient> T newInstance(Class<T> ifaceClass, String clientName) {
		return new ClientFactoryEntCommand<T>().withClientClass(ifaceClass).withClientName(clientName).run();
	}
	
	/**
	 * See {@link #newInstance(Class, String)}; the client name is derived from the class's simple name.
	 *
	 * @param <T>        Type of the client to create.
	 * @param ifaceClass Client class to create.
	 * @return Newly created client.
	 */
	public static <T extends AbstractClient> T newInstance(Class<T> ifaceClass) {
		return newInstance(ifaceClass, toClientName(ifaceClass.getSimpleName()));
	}
	
	private static String toClientName(String clientSimpleName) {
		String name = StringUtils.defaultString(clientSimpleName).toLowerCase();
		// For example, "FooClientImpl" becomes "fooclientimpl" and then "foo". Every occurrence is
		// removed, not just a suffix, and a null name yields "".
		return name.replace("clientimpl", "");
	}
	
	static class ClientFactoryEntCommand<T extends AbstractClient> extends AbstractEntCommand<T, ClientFactoryEntCommand<?>> {
		private Class<T> clientClass;
		private String clientName;
		
		ClientFactoryEntCommand<T> withClientClass(Class<T> clientClass) {
			this.clientClass = clientClass;
			return getThis();
		}
		
		ClientFactoryEntCommand<T> withClientName(String clientName) {
			this.clientName = clientName;
			return getThis();
		}
		
		ClientFactoryEntCommand() {
			super("PI_ClientFactory");
		}
		
		@Override
		protected T execute() {
			// Declared outside the try so the error message can report it. It stays null if the
			// failure happens before web.host is read.
			String endpoint = null;
			try {
				Config clientConfig = HttpUtils.getConfigForName(Clients.config, clientName);
				final String apiKey = clientConfig.getString("api.key");
				HttpClient client = HttpBuilder
						.create()
						.withFirstInterceptor(new HttpRequestInterceptor() {
							@Override
							public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
								// Basic auth uses an empty user name with the API key as password,
								// rebuilt for each request.
								httpRequest.setHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials("", apiKey), httpRequest, null));
								httpRequest.addHeader("X-Requested-With", "XMLHttpRequest");
							}
						})
						.withConfig(clientConfig)
						.withName(clientName)
						.build();
				LOG.debug("HTTP Client is built. Prepare to create new client instance");
				endpoint = clientConfig.getString("web.host");
				LOG.debug("Enterprise endpoint '{}'", endpoint);
				// Requires a public (HttpClient, String) constructor; any reflection failure is
				// wrapped below.
				return clientClass.getConstructor(HttpClient.class, String.class).newInstance(client, endpoint);
			} catch (Exception e) {
				throw new ClientException(DefaultClientExceptionCode.CLIENT_CREATE_ERROR,
						String.format("Failed to create client='%s' for name='%s' and endpoint='%s'. Invalid API key or web host", clientClass.getSimpleName(), clientName, endpoint), e);
			}
		}
		
		@Override
		protected ClientFactoryEntCommand<T> getThis() {
			return this;
		}
	}
}

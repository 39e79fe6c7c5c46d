/*
 * Provides one lazily built, process-wide LambdaClient that fetches an engine conformance document
 * over HTTP. withConfig stores the configuration statically, and it is read only once, when the
 * first instance is built. getEngineConformance creates a command for a fixed function name; the
 * command sends a GET to the configured host with that name added as a path and maps the JSON
 * reply to EngineConformance.
 */
package net.belvelor.aws.api.lambda;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;

import net.belvelor.aws.api.model.EngineConformance;
import net.belvelor.aws.api.s3.S3ClientImpl;
import net.belvelor.core.exceptions.BaseHttpException;
import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.BootstrapDefaultErrorHandler;
import net.belvelor.core.http.DefaultJsonHandler;
import net.belvelor.core.http.HttpBuilder;
import net.belvelor.core.http.HttpUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class LambdaClientImpl implements LambdaClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(S3ClientImpl.class);

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	// CHECKSTYLE:OFF
	private static Config CLIENT_CONFIG;
	// CHECKSTYLE:ON

	private final HttpClient client;

	private final String awsHost;

	/**
	 * volatile lets the unlocked check in getInstance see a fully built instance.
	 */
	private static volatile LambdaClient instance;

	private LambdaClientImpl(final HttpClient client, final String awsHost) {
		this.client = client;
		this.awsHost = awsHost;
	}

	/**
	 * sets the config used to create the instance
	 * @param config {@link Config}
	 */
	public static void withConfig(final Config config) {
		// A null config is ignored, so a previously stored one stays in place.
		if (config == null) {
			return;
		}

		CLIENT_CONFIG = config;
	}

	/**
	 * creates instance from given config for you
	 *
	 * @param config {@link Config}
	 * @return instance of {@link LambdaClient}
	 */
	public static LambdaClient getInstance(final Config config) {
		// The config only takes effect if no instance exists yet.
		withConfig(config);

		return getInstance();
	}
	/**
	 * gets the instance without an explicit config
	 *
	 * @return instance to {@link LambdaClient}
	 */
	public static LambdaClient getInstance() {
		if (instance != null) {
			return instance;
		}

		synchronized (LambdaClientImpl.class) {
			// Second check: another thread may have built the instance while this one waited for
			// the lock.
			if (instance != null) {
				return instance;
			}

			// A non-null config must have been stored through withConfig before the first build
			// reaches this point.
			final HttpBuilder builder = HttpBuilder.create()
					.withConfig(HttpUtils.getConfigForName(CLIENT_CONFIG, "aws"))
					.withName("aws");
			// Replaced by the "aws.host" setting when the config has that path.
			String awsHost = "https://lambda-api.example/prod"; // the default is prod
			if (CLIENT_CONFIG.hasPath("aws.host")) {
				awsHost = CLIENT_CONFIG.getString("aws.host");
			}

			instance = new LambdaClientImpl(builder.build(), awsHost);
		}

		return instance;
	}


	@Override
	public Observable<EngineConformance> getEngineConformance() {
		// Each call creates a new command.
		return new InvokeLambdaCommand()
				.withFunctionName("agency-versions")
				.toObservable();
	}

	/**
	 * invokes a lambda function by name over HTTP
	 */
	class InvokeLambdaCommand extends BaseHttpCommand<EngineConformance, BaseHttpException, InvokeLambdaCommand> {
		private String functionName;

		/**
		 * Returns getThis() so the base command type can keep chaining on the concrete subtype.
		 */
		public InvokeLambdaCommand withFunctionName(final String functionName) {
			this.functionName = functionName;
			return this.getThis();
		}

		public InvokeLambdaCommand() {
			// The reply body is parsed as EngineConformance JSON.
			super("cmd-aws-invoke", LambdaClientImpl.this.client, new DefaultJsonHandler<>(EngineConformance.class),
					new BootstrapDefaultErrorHandler());
		}

		@Override
		protected HttpUriRequest createHttpRequest() {
			// Adds functionName as a path to awsHost.
			return new HttpGet(UriBuilderWrapper.fromUri(LambdaClientImpl.this.awsHost)
					.addPath(this.functionName)
					.build());
		}

		@Override
		protected InvokeLambdaCommand getThis() {
			return this;
		}
	}

}

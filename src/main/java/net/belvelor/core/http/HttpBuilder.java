/*
 * Builds an Apache HttpClient from a client name and a Typesafe Config. The client gets fixed pool
 * limits, timeouts read from the config or defaulted, optional TLSv1.2-only sockets and an
 * optional proxy with credentials. Callers chain create(), the with-methods and build(). build()
 * checks that a non-blank name and a config were given before reading any key. Keys are read at
 * the top level of the config it is handed.
 */
package net.belvelor.core.http;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.belvelor.core.exceptions.BaseHttpException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the HTTP client of a named client configuration.
 * <p/>
 * Keys read: {@code http.connect.timeout}, {@code http.socket.timeout} (durations, plain numbers are ms),
 * {@code http.proxy.host}, {@code http.proxy.port}, {@code http.proxy.username}, {@code http.proxy.password},
 * {@code install.tlsv12}. Redirects are not followed: a redirect status reaches the response handler.
 */
public class HttpBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(HttpBuilder.class);

    /**
     * 30 seconds, i.e. 30000 ms, used when http.connect.timeout is absent.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    /**
     * 10 minutes, i.e. 600000 ms, used when http.socket.timeout is absent.
     */
    private static final long DEFAULT_SOCKET_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
    /**
     * Used for both the total and the per-route pool limit, so requests to one host can take the
     * whole pool.
     */
    private static final int MAX_CONNECTIONS = 20;

    /**
     * Kept in the order added and passed to addInterceptorFirst in that same order during build.
     */
    private final List<HttpRequestInterceptor> firstInterceptors = new ArrayList<>();
    private Config config;
    private String name;

    private HttpBuilder() {
    }

    public static HttpBuilder create() {
        return new HttpBuilder();
    }

    public HttpBuilder withFirstInterceptor(HttpRequestInterceptor interceptor) {
        this.firstInterceptors.add(interceptor);
        return this;
    }

    public HttpBuilder withConfig(Config config) {
        this.config = config;
        return this;
    }

    public HttpBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public HttpClient build() {
        if (StringUtils.isBlank(name)) {
            // Checked first, so the later messages can name the client.
            throw new BaseHttpException("Client name must be provided", BaseHttpException.Code.MISSING_CLIENT_NAME);
        }
        if (config == null) {
            throw new BaseHttpException(String.format("Config must be provided for client '%s'", name), BaseHttpException.Code.MISSING_CONFIG);
        }

        // Redirect handling is off, so a 3xx response reaches the handlers, which treat any status
        // of 300 or more as an error.
        final HttpClientBuilder builder = HttpClientBuilder.create()
                .disableRedirectHandling()
                .setMaxConnTotal(MAX_CONNECTIONS)
                .setMaxConnPerRoute(MAX_CONNECTIONS)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout((int) millis("http.connect.timeout", DEFAULT_CONNECT_TIMEOUT))
                        .setSocketTimeout((int) millis("http.socket.timeout", DEFAULT_SOCKET_TIMEOUT))
                        .build());

        for (HttpRequestInterceptor interceptor : firstInterceptors) {
            builder.addInterceptorFirst(interceptor);
        }

        // hasPath is checked first because getBoolean throws on a missing key; a missing or false
        // key keeps the library's default SSL setup.
        if (config.hasPath("install.tlsv12") && config.getBoolean("install.tlsv12")) {
            LOG.info("client='{}' uses TLSv1.2", name);
            // Only TLSv1.2 is enabled; null cipher suites keep the context's defaults, and the
            // default hostname verifier still checks the server name.
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createDefault(), new String[]{"TLSv1.2"}, null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
        }

        // The proxy is set up only when a host is configured; a port or credentials alone have no
        // effect.
        if (config.hasPath("http.proxy.host")) {
            setProxy(builder);
        }

        return builder.build();
    }

    /**
     * Any RuntimeException while reading the host or port, such as a wrong value type or a
     * malformed URI, is wrapped as INVALID_PROXY_ERROR naming the client.
     */
    private void setProxy(HttpClientBuilder builder) {
        final HttpHost proxy;
        try {
            final String host = config.getString("http.proxy.host");
            proxy = host.contains("://") ? HttpHost.create(host)
                    : new HttpHost(host, config.hasPath("http.proxy.port") ? config.getInt("http.proxy.port") : -1);
        } catch (RuntimeException ex) {
            throw new BaseHttpException(String.format("Invalid proxy config for client '%s'", name), BaseHttpException.Code.INVALID_PROXY_ERROR, ex);
        }

        LOG.info("client='{}' uses proxy '{}'", name, proxy);
        builder.setProxy(proxy);

        if (config.hasPath("http.proxy.username")) {
            final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope(proxy) limits the credentials to that proxy's host and port; a missing
            // password is passed as null.
            credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(config.getString("http.proxy.username"),
                    config.hasPath("http.proxy.password") ? config.getString("http.proxy.password") : null));
            builder.setDefaultCredentialsProvider(credentials);
        }
    }

    private long millis(String path, long defaultValue) {
        // getDuration accepts units such as '15s' or '2m' as well as plain numbers, which count as
        // milliseconds; '2m' gives 120000.
        return config.hasPath(path) ? config.getDuration(path, TimeUnit.MILLISECONDS) : defaultValue;
    }
}

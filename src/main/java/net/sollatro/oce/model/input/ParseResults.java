/*
 * Turns parsed command-line parameters into an application Config and an engine version, and holds
 * both alongside the parameters. parseArgs copies the enterprise API key, web host and
 * create-always flag into a map. getConfig layers that map over an optional config file beside the
 * application and over the bundled reference config. It then requires an API key and a usable host
 * URL. The resulting Config is registered with Clients before the engine version is resolved, CLI
 * first and config second.
 */
package net.sollatro.oce.model.input;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.belvelor.core.utils.jar.JarUtils;
import net.sollatro.oce.clients.Clients;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.EnterpriseUtils;
import net.sollatro.oce.utils.InputUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseResults {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParseResults.class);

    private final CliParameters cliParameters;

    private final Config config;

    private final Input<String> engineVersion;

    private ParseResults(
            CliParameters cliParameters,
            Config config,
            Input<String> engineVersion
    ) {
        this.cliParameters = cliParameters;
        this.config = config;
        this.engineVersion = engineVersion;
    }

    public Config getConfig() {
        return config;
    }

    public CliParameters getCliParameters() {
        return cliParameters;
    }

    public Input<String> getEngineVersion() {
        return engineVersion;
    }

    public String getInput() {
        return cliParameters.report();
    }

    public static ParseResults parseArgs(CliParameters cliParameters) {
        CliPreconditions.checkProvided(cliParameters, ValidationExceptions.REQUIRED_GENERAL); //Should never be null

        EnterpriseInfo enterpriseInfo = cliParameters.getEnterpriseInfo();
        Map<String, Object> configParams = new HashMap<>();
        // Only non-blank values are copied, so a blank CLI key cannot mask one from the config
        // file.
        if (StringUtils.isNotBlank(enterpriseInfo.getApiKey())) {
            configParams.put("api.key", enterpriseInfo.getApiKey());
        }
        if (StringUtils.isNotBlank(enterpriseInfo.getWebHost())) {
            configParams.put("web.host", enterpriseInfo.getWebHost());
        }
        // Checked with isProvided rather than by value, so an explicit false also overrides the
        // file.
        if (enterpriseInfo.isCreateAlways().isProvided()) {
            configParams.put("create.always", enterpriseInfo.isCreateAlways().get().toString());
        }
        Config config = getConfig(configParams, cliParameters);
        // Reached only after getConfig returned without throwing, so clients never receive a
        // config lacking api.key or a parseable web.host.
        Clients.withConfig(config);

        if (LOGGER.isTraceEnabled()) cliParameters.trace();
        Input<String> engineVersion = cliParameters.getEngineVersion();

        // The CLI value wins; the engine.version config key is consulted only when no version was
        // given on the command line.
        if (!engineVersion.isProvided() && config.hasPath("engine.version")) {
            engineVersion = engineVersion.withInput(Input.asString(config.getString("engine.version")));
        }

        LOGGER.info("Loaded parameters |{}|", cliParameters.report());

        return new ParseResults(cliParameters, config, engineVersion);
    }


    /**
     * Returns the Implementation-Version manifest attribute of the jar containing this class. When
     * no jar path is found or reading fails, it returns the fixed local snapshot string instead.
     */
    public static String getJarVersion() {
        String jarFile = JarUtils.getJarFile(ParseResults.class);
        if (StringUtils.isBlank(jarFile)) {
            // development mode
            return "0-LOCAL-SNAPSHOT";
        }

        // try-with-resources closes the JarFile on both paths. Any exception, including one from a
        // jar without a manifest, is logged and falls through to the snapshot version.
        try (JarFile file = new JarFile(jarFile)) {
            Manifest manifest = file.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue("Implementation-Version");
        } catch (Exception e) {
            LOGGER.error("Failed to read manifest", e);
        }
        return "0-LOCAL-SNAPSHOT";
    }

    /**
     * Loaded once when the class initialises; every getConfig call starts from this shared base.
     */
    private static final Config CONFIG = ConfigFactory.load(ConfigFactory.defaultReference());

    private static Config getConfig(Map<String, Object> entParams, CliParameters cliParameters) {
        Config config = CONFIG;
        // Looked up in the application directory resolved from the location of InputUtils.
        File appConf = new File(JarUtils.getAppPath(InputUtils.class), "pinnacle21.conf");
        if (appConf.exists()) {
            LOGGER.info("Load enterprise config file '{}", appConf.getAbsolutePath());
            // Values from the file take precedence, and keys it lacks fall back to the bundled
            // config.
            config = ConfigFactory.parseFile(appConf).withFallback(CONFIG);
        }

        // The TLS flag goes into the same map, so it also overrides any value from the file.
        if (EnterpriseUtils.needToInstallTLS()) {
            LOGGER.info("Enterprise system needs to install TLSv1.2");
            entParams.put("default.install.tlsv12", "true");
        }

        // Layered last, so command-line values beat both the file and the bundled defaults: a
        // web.host given as an argument replaces the one in the file.
        if (!entParams.isEmpty()) {
            config = ConfigFactory.parseMap(entParams).withFallback(config);
        }

        // An API key is mandatory from some layer; without it the run stops with REQUIRED_API_KEY,
        // and with it web.host must also be present.
        if (config.hasPath("api.key")) {
            if (!config.hasPath("web.host")) {
                throw new CLIException(ValidationExceptions.REQUIRED_WEB_HOST, "Missing configuration parameter web.host in the pinnacle21.conf or as an argument to the Pinnacle 21 CLI. Review the setup documentation https://help.sollatro.net/en/articles/5156160-how-do-i-use-p21-enterprise-via-api-cli");
            }

            validateUrl(config.getString("web.host"));
        } else {
            throw new CLIException(ValidationExceptions.REQUIRED_API_KEY, "Missing configuration parameter api.key in the pinnacle21.conf or as an argument to the Pinnacle 21 CLI. Review the setup documentation https://help.sollatro.net/en/articles/5156160-how-do-i-use-p21-enterprise-via-api-cli");
        }

        return config;
    }

    private static void validateUrl(String url) {
        try {
            URI uri = new URIBuilder(url).build();
            if (StringUtils.isBlank(uri.getHost())) {
                // This CLIException is not a URISyntaxException, so it passes through the catch
                // below unchanged.
                throw new CLIException(String.format("Invalid configuration parameter web.host=%s. Missing parts of the URL", url));
            }
        } catch (URISyntaxException e) {
            // Syntax errors are rethrown as CLIException with the original cause attached.
            throw new CLIException(String.format("Invalid configuration parameter web.host=%s", url), e);
        }
    }

}

/*
 * Bytes written to the output stream are buffered in memory and, on close, decoded as UTF-8 and
 * handed to openBrowser as a URL. The url given to the constructor only feeds getAbsolutePath and
 * toString. openBrowser tries the AWT Desktop browse call first. It falls back to launching an OS
 * command through openBrowserRuntime when Desktop is unsupported or browsing throws. Reading
 * yields an empty stream, and the source always reports itself valid and never marked for cleanup.
 */
package net.sollatro.oce.model.datasource;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import joptsimple.internal.Strings;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source whose output is a URL; closing the output stream opens that URL in the browser.
 */
public class BrowserSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrowserSource.class);

    private final String url;

    public BrowserSource(String url) {
        this.url = url;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getAbsolutePath() {
        // A null or empty url falls back to the label "browser", so callers always get a non-empty
        // path.
        return Strings.isNullOrEmpty(url) ? "browser" : url;
    }

    @Override
    public Schema getSchema() {
        return Schema.BROWSER;
    }

    @Override
    public boolean isCleanup() {
        return false;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {

            // Each getOutputStream call gets its own buffer, so the URL opened is exactly what was
            // written to that stream.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                buffer.write(b);
            }

            @Override
            public void close() throws IOException {
                openBrowser(buffer.toString(StandardCharsets.UTF_8.name()));
                super.close();
            }
        };
    }

    private static void openBrowser(String sUrl) {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                // A URISyntaxException from building the URI lands in the same catch as browse
                // failures and also triggers the runtime fallback.
                desktop.browse(new URI(sUrl));
            } catch (Exception e) {
                LOGGER.error("Failed to open browser. Fall back to runtime method", e);
                openBrowserRuntime(sUrl);
            }
        } else {
            openBrowserRuntime(sUrl);
        }
    }

    private static void openBrowserRuntime(String sUrl) {
        Runtime runtime = Runtime.getRuntime();
        try {
            // The command is picked by OS family from SystemUtils; any OS reported as neither
            // Windows nor Unix gets the open command.
            if (SystemUtils.IS_OS_WINDOWS) {
                runtime.exec("start \"" + sUrl + "\"");
            } else if (SystemUtils.IS_OS_UNIX) {
                runtime.exec("xdg-open " + sUrl);
            } else {
                runtime.exec("open " + sUrl);
            }
        } catch (IOException e) {
            // Failures are only logged, so close still completes normally.
            LOGGER.error("Failed to open browser.", e);
        }
    }

    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Always reports end of stream, so readers see an empty source.
                return -1;
            }
        };
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("url", url)
                .append("schema", getSchema())
                .build();
    }

}

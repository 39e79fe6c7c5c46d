import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sollatro.oce.Cli;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs run by the program against the Enterprise server stand-in (stubs/EnterpriseServer.java), started per test class.
 */
abstract class StandInJobs {

    static final String KEY = "K";

    /**
     * One directory per test class, shared by its tests, so each test uses its own folder names
     * (sdtm2, sdtm3 and so on) to keep files apart.
     */
    @TempDir
    static Path dir;

    static EnterpriseServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 takes a free port, read back through getPort.
        server = new EnterpriseServer(0, KEY, dir.resolve("uploads")).start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The key and host come first; each test's own arguments follow.
     */
    static Cli cli(String... args) throws Exception {
        // stubs/ascp copies uploads to the folder the stand-in watches
        return Cli.run(Map.of("ASCP_STUB_DOCROOT", server.getUploadDir().toString()), dir, ArrayUtils.addAll(new String[] {"--api.key=" + KEY,
                "--web.host=http://localhost:" + server.getPort()}, args));
    }

    /** A folder holding the given data set files. */
    static Path dataSets(String folder, String... names) throws IOException {
        // Files are added to an existing folder, never removed, so a reused name keeps earlier
        // files.
        Path path = Files.createDirectories(dir.resolve(folder));
        for (String name : names) {
            Files.write(path.resolve(name), ("HEADER RECORD " + name).getBytes());
        }
        return path;
    }

    /** Every cell of a workbook, one line a row. */
    static String cells(Path xlsx) throws Exception {
        Map<String, List<List<String>>> sheets = EnterpriseServer.readXlsx(Files.readAllBytes(xlsx));
        // Sheet names are dropped; cells are joined with "|", and rows from all sheets with "\n".
        return sheets.values().stream().flatMap(List::stream).map(row -> String.join("|", row))
                .collect(Collectors.joining("\n"));
    }
}

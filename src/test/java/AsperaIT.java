import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sollatro.oce.Cli;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;

/**
 * Validation of aspera:// sources, uploaded through the ascp stand-in (stubs/ascp) to the server stand-in.
 */
class AsperaIT extends StandInJobs {

    /**
     * Made absolute against the test JVM's working directory so the path stays valid wherever the
     * CLI runs.
     */
    private static final String ASCP = Paths.get("stubs", "ascp").toAbsolutePath().toString();

    /**
     * Every call writes to the same report.xlsx, so each assertion reads the report of the run
     * just before it.
     */
    private static Cli validate(String source, String ascp, String... more) throws Exception {
        String[] args = {"--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.sdtm=aspera://" + source, "--ascp.path=" + ascp, "--report=" + dir.resolve("report.xlsx")};
        return cli(ArrayUtils.addAll(args, more));
    }

    private static Path script(String name, String body) throws Exception {
        // The setExecutable check fails the test on file systems that cannot mark the script
        // runnable.
        Path script = Files.writeString(dir.resolve(name), "#!/bin/sh\n" + body + "\n");
        assertTrue(script.toFile().setExecutable(true));
        return script;
    }

    @Test
    void dataSetsAreUploadedAndValidated() throws Exception {
        Path sdtm = dataSets("sdtm", "dm.xpt", "ae.xpt");
        Cli run = validate(sdtm.toString(), ASCP);

        assertEquals(0, run.code, run.toString());
        String report = cells(dir.resolve("report.xlsx"));
        assertTrue(report.contains("DM") && report.contains("AE"), report);

        // a second folder of the same name: only its files already in the archive are left out
        Path other = dataSets("other/sdtm", "cm.xpt", "lb.xpt", "ae.xpt", "dm.xpt", "ex.xpt", "mh.xpt");
        Cli both = validate(sdtm + ";aspera://" + other, ASCP);
        assertEquals(0, both.code, both.toString());
        String merged = cells(dir.resolve("report.xlsx"));
        // Rows are joined with newlines and cells with |, so "\nCM|" matches a row whose first
        // cell is CM.
        assertTrue(Stream.of("CM", "LB", "EX", "MH").allMatch(name -> merged.contains("\n" + name + "|")), merged);

        Path zip = dir.resolve("SD.ZIP");
        // An upper-case .ZIP name holding one entry inside an sdtm folder.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sdtm/vs.xpt"));
            out.write("HEADER RECORD vs.xpt".getBytes());
        }
        assertEquals(0, validate(zip.toString(), ASCP).code);
        assertTrue(cells(dir.resolve("report.xlsx")).contains("\nVS|"));
    }

    @Test
    void adamSendsOnlyTheTraceabilityDataSetsOfItsSdtmFolder() throws Exception {
        dataSets("adam", "adsl.xpt");
        dataSets("reference", "dm.xpt", "lb.xpt");

        Cli run = cli("--project=P", "--study=S", "--standard.version=1.1", "--source.adam=aspera://adam",
                "--source.sdtm=aspera://reference", "--ascp.path=" + ASCP, "--report=" + dir.resolve("adam.xlsx"));
        assertEquals(0, run.code, run.toString());
        String report = cells(dir.resolve("adam.xlsx"));
        assertTrue(report.contains("\nADSL|") && report.contains("\nDM|") && !report.contains("\nLB|"), report);
    }

    @Test
    void ascpGetsTheTransferSpecAndTheTargetRate() throws Exception {
        Path args = dir.resolve("args.txt");
        // Records its arguments and prints token=set only when ASPERA_SCP_TOKEN is set and
        // non-empty, then hands the same arguments to the real stub so the upload still happens.
        Path ascp = script("recording-ascp", "echo \"$* token=${ASPERA_SCP_TOKEN:+set}\" > " + args + "\nexec " + ASCP + " \"$@\"");

        Cli run = validate(dataSets("single", "lb.xpt").resolve("lb.xpt").toString(), ascp.toString(),
                "--transfer.target.rate=100");

        assertEquals(0, run.code, run.toString());
        assertTrue(cells(dir.resolve("report.xlsx")).contains("LB"));
        String line = Files.readString(args);
        // -l 100 comes from --transfer.target.rate=100, and token=set shows the token reached
        // ascp's environment without writing its value.
        assertTrue(line.matches("--mode=send --host=127\\.0\\.0\\.1 --user=\\S+ -P \\d+ -O \\d+ -l 100 -m 0 --policy=fair "
                + "-c aes128 -L \\S+ -d \\S+data\\.zip /\\S+/ token=set\\s*"), line);
    }

    @Test
    void transferFailuresEndTheJob() throws Exception {
        String source = dataSets("failing", "dm.xpt").toString();
        // Prints an error to stderr and exits with status 1.
        Path failing = script("failing-ascp", "echo 'ascp: failed to authenticate, exiting.' >&2\nexit 1");

        Cli failed = validate(source, failing.toString());
        assertEquals(198, failed.code, failed.toString());
        assertTrue(failed.err.contains("Aspera upload failed") && failed.err.contains("failed to authenticate"), failed.err);

        // The temp folder itself as the ascp path ends with a different code.
        assertEquals(165, validate(source, dir.toString()).code);
    }
}

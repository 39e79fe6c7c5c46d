/*
 * Validation runs against the server started by StandInJobs, checked through reports, url.json,
 * exit codes and stderr. The tests cover a repeated run on the same package and ADaM, SEND, custom
 * CSV, lsaf and BIMO sources. They also cover issue filters on an existing package, refused
 * creation of missing projects and groups, server refusals, and masking of the API key in errors.
 * The server and temp folder live for the whole class, and tests writing data sets use their own
 * folder names such as sdtm2 to sdtm5.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sollatro.oce.Cli;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;

class ValidationIT extends StandInJobs {

    @Test
    void validatesDataSetsAndFindsProjectStudyAndPackageTheSecondTime() throws Exception {
        Path sdtm = dataSets("sdtm", "dm.xpt", "ae.xpt");
        Path out = Files.createDirectories(dir.resolve("out"));
        // With --output naming a folder, url.json is written into it.
        String[] args = {"--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.sdtm=" + sdtm, "--report=" + out.resolve("report.xlsx"), "--output=" + out};

        Cli first = cli(args);
        assertEquals(0, first.code, first.toString());
        String report = cells(out.resolve("report.xlsx"));
        assertTrue(report.contains("DM") && report.contains("AE"), report);
        String url = Files.readString(out.resolve("url.json"));
        // The link points at the reports of a numbered data package on the local server.
        assertTrue(url.matches("\\{\"url\":\"http://localhost:\\d+/data-packages/\\d+/reports\"}\\s*"), url);

        // The same arguments run again must find the package made by the first run, so url.json
        // keeps the same id.
        assertEquals(0, cli(args).code);
        assertEquals(url, Files.readString(out.resolve("url.json")));
    }

    @Test
    void otherSourcesValidateTheSameWay() throws Exception {
        Path adam = dataSets("adam", "adsl.xpt");
        Path sdtm = dataSets("reference", "dm.xpt");
        Path send = dataSets("send", "bw.xpt");
        Path csv = Files.writeString(dir.resolve("custom.csv"), "USUBJID,AGE\n01,30\n");
        // A bare ODM root serves as the define given next to a custom source.
        Path define = Files.writeString(dir.resolve("define.xml"), "<ODM/>");

        // ADaM runs without --standard, with the SDTM folder passed as its reference; without
        // --output the link is printed on stdout.
        Cli adamRun = cli("--project=P", "--study=S", "--standard.version=1.1", "--source.adam=" + adam,
                "--source.sdtm=" + sdtm, "--report=" + dir.resolve("adam.xlsx"));
        assertEquals(0, adamRun.code, adamRun.toString());
        assertTrue(cells(dir.resolve("adam.xlsx")).contains("ADSL"));
        assertTrue(adamRun.out.contains("\"url\""), adamRun.out);

        assertEquals(0, cli("--project=P", "--study=S", "--standard.version=3.1", "--source.send=" + send,
                "--report=" + dir.resolve("send.xlsx")).code);
        assertTrue(cells(dir.resolve("send.xlsx")).contains("BW"));

        assertEquals(0, cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source=" + csv, "--source.define=" + define, "--report=" + dir.resolve("custom.xlsx")).code);
        String custom = cells(dir.resolve("custom.xlsx"));
        // "(define)|" plus the path matches a row whose cell after (define) is the define file's
        // path.
        assertTrue(custom.contains("custom.csv") && custom.contains("(define)|" + define), custom);

        assertEquals(0, cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.sdtm=lsaf://study/sdtm", "--report=" + dir.resolve("lsaf.xlsx")).code);
        assertTrue(cells(dir.resolve("lsaf.xlsx")).contains("lsaf://study/sdtm"));

        assertEquals(0, cli("--project=P", "--study=B", "--standard.version=1.0", "--source.bimo=" + dataSets("bimo", "cl.xpt"),
                "--report=" + dir.resolve("bimo.xlsx")).code);
        // The listing of study B is read to check the BIMO terminology name its package carries.
        Cli bimo = cli("--list.config=true", "--project=P", "--study=B");
        assertTrue(bimo.out.contains("\"bimoCtName\":\"CDISC BIMO CT\""), bimo.out);
    }

    @Test
    void filterOnAnExistingPackageMustSuitItsEngine() throws Exception {
        String[] args = {"--project=P", "--study=Filtered", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.sdtm=" + dataSets("sdtm4", "dm.xpt"), "--report=" + dir.resolve("filtered.xlsx")};
        // The first run creates the Filtered study's package with the FDA filter; a repeat with
        // the same filter must pass, and its report names the fda-sdtm filter.
        assertEquals(0, cli(ArrayUtils.add(args, "--filter=FDA")).code);

        Cli again = cli(ArrayUtils.add(args, "--filter=FDA"));
        assertEquals(0, again.code, again.toString());
        assertTrue(cells(dir.resolve("filtered.xlsx")).contains("Issue filter|fda-sdtm"));

        Cli pmda = cli(ArrayUtils.add(args, "--filter=PMDA"));
        // PMDA on that existing package ends with 163, and the message names the package's engine.
        assertEquals(163, pmda.code, pmda.toString());
        assertTrue(pmda.err.contains("Filter value PMDA is not allowed for engine FDA 2204.1"), pmda.err);
    }

    @Test
    void missingProjectIsNotCreatedWhenCreateAlwaysIsFalse() throws Exception {
        Cli run = cli("--project=Missing", "--study=S", "--create.always=false", "--standard.version=3.3",
                "--source.sdtm=" + dataSets("sdtm2", "dm.xpt"), "--report=" + dir.resolve("r.xlsx"));

        // With --create.always=false the missing project stops the run with code 1, and the
        // project list still lacks it.
        assertEquals(1, run.code, run.toString());
        assertTrue(run.err.contains("Cannot find projects for name='Missing'"), run.err);
        assertFalse(cli("--list.config=true").out.contains("\"Missing\""));
    }

    @Test
    void serverRefusalsEndWithTheirCodes() throws Exception {
        String sdtm = "--source.sdtm=" + dataSets("sdtm3", "dm.xpt");
        String report = "--report=" + dir.resolve("r.xlsx");

        // Cli.run is called directly so the wrong key replaces the shared one; this run also gets
        // no ASCP_STUB_DOCROOT environment.
        Cli badKey = Cli.run(dir, "--api.key=wrong", "--web.host=http://localhost:" + server.getPort(),
                "--project=P", "--study=S", sdtm, report);
        assertEquals(1, badKey.code, badKey.toString());
        assertTrue(badKey.err.contains("Invalid API key"), badKey.err);

        // --meddra.version=26.0 ends with 238, and an unknown standard version ends with 234.
        assertEquals(238, cli("--project=P", "--study=S", "--standard.version=3.3", "--meddra.version=26.0", sdtm,
                report).code);
        assertEquals(234, cli("--project=P", "--study=S", "--standard.version=9.9", sdtm, report).code);

        // A missing group ends with 197, and project Grouped is not created.
        Cli noGroup = cli("--project=Grouped", "--study=S", "--group=Missing", "--standard.version=3.3", sdtm, report);
        assertEquals(197, noGroup.code, noGroup.toString());
        assertTrue(noGroup.err.contains("Cannot find group 'Missing'"), noGroup.err);
        assertFalse(cli("--list.config=true").out.contains("\"Grouped\""));
    }

    @Test
    void apiKeyIsNotShownInErrors() throws Exception {
        String web = "--web.host=http://localhost:" + server.getPort();
        String sdtm = "--source.sdtm=" + dataSets("sdtm5", "dm.xpt");

        // No --report is given and the run ends with 208; the key given as --api.key=value shows
        // up masked as XXXXX.
        Cli joined = Cli.run(dir, "--api.key=short-secret", web, "--project=P", "--study=S", sdtm);
        assertEquals(208, joined.code, joined.toString());
        assertTrue(joined.err.contains("--api.key=XXXXX") && !joined.err.contains("short-secret"), joined.err);

        // Given as two tokens, the key must not appear either, whatever form the message takes.
        Cli separate = Cli.run(dir, "--api.key", "short-secret", web, "--project=P", "--study=S", sdtm);
        assertEquals(208, separate.code, separate.toString());
        assertFalse(separate.err.contains("short-secret"), separate.err);
    }
}

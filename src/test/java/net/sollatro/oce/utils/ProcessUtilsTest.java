package net.sollatro.oce.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.sollatro.oce.Cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the program: CommandLine, InputUtils and ProcessUtils as Main joins them.
 */
class ProcessUtilsTest {

    private static final String[] ENTERPRISE = {"--api.key=k", "--web.host=http://localhost:1"};

    @TempDir
    Path dir;

    @Test
    void helpPrintsTheOptionsAndExitsZero() throws Exception {
        Cli cli = Cli.run(dir, "--help");

        assertEquals(0, cli.code, cli.toString());
        assertTrue(cli.out.contains("--api.key") && cli.out.contains("--source.sdtm"), cli.out);
        assertEquals("", cli.err);
    }

    @Test
    void missingApiKeyEndsWithItsCode() throws Exception {
        Cli cli = Cli.run(dir, "--source.sdtm=x", "--report=r.xlsx");

        assertEquals(164, cli.code, cli.toString());
        assertTrue(cli.err.contains("api.key"), cli.err);
        assertEquals("", cli.out);
    }

    @Test
    void unknownOptionFailsTheParse() throws Exception {
        Cli cli = Cli.run(dir, ENTERPRISE[0], ENTERPRISE[1], "--bogus");

        assertEquals(221, cli.code, cli.toString());
        assertTrue(cli.err.contains("bogus"), cli.err);
    }

    @Test
    void noOutputNorReportIsRequiredOutput() throws Exception {
        assertEquals(208, Cli.run(dir, ENTERPRISE[0], ENTERPRISE[1], "--project=P", "--study=S").code);
    }

    @Test
    void outputWithoutSourceIsRequiredDataSource() throws Exception {
        assertEquals(212, Cli.run(dir, ENTERPRISE[0], ENTERPRISE[1], "--output=o.xml").code);
    }
}

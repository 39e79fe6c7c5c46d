/*
 * Validates dm.xpt once so project P, study S and an SDTMIG package exist, then lists them with
 * --list.config. Projects go to list.json through --output, while studies of P and packages of P
 * and S go to stdout. The package id read from that output, and study S alone, must both list the
 * same packages; an id with no package ends with code 237.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sollatro.oce.Cli;

import org.junit.jupiter.api.Test;

class ListIT extends StandInJobs {

    @Test
    void listsProjectsStudiesAndDataPackages() throws Exception {
        assertEquals(0, cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.sdtm=" + dataSets("sdtm", "dm.xpt"), "--report=" + dir.resolve("r.xlsx")).code);

        Cli projects = cli("--list.config=true", "--output=" + dir.resolve("list.json"));
        assertEquals(0, projects.code, projects.toString());
        assertTrue(Files.readString(dir.resolve("list.json")).matches("\\[\\{\"id\":\\d+,\"name\":\"P\".*]\\s*"));

        Cli studies = cli("--list.config=true", "--project=P");
        assertTrue(studies.out.matches("\\[\\{\"id\":\\d+,\"name\":\"S\".*\"project\":\"P\"}]\\s*"), studies.out);

        Cli packages = cli("--list.config=true", "--project=P", "--study=S");
        // Group 1 captures the numeric id of the first package when it is named SDTMIG.
        Matcher id = Pattern.compile("^\\[\\{\"id\":(\\d+),\"name\":\"SDTMIG\"").matcher(packages.out);
        assertTrue(id.find(), packages.out);

        assertEquals(packages.out, cli("--list.config=true", "--datapackage.id=" + id.group(1)).out);
        // --study without --project gives the same list here, where the class created only study
        // S.
        assertEquals(packages.out, cli("--list.config=true", "--study=S").out);
        assertEquals(237, cli("--list.config=true", "--datapackage.id=999999").code);
    }
}

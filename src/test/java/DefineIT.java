/*
 * Integration tests on one SDTMIG data package of project P and study S. convertSpec runs once
 * before all tests: it builds a workbook with DM and AE sheets and converts it to out/define.xml
 * with an issues report. A failed conversion fails the class setup. The tests then read or reuse
 * those files, so each depends on that setup.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sollatro.oce.Cli;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Define conversion, define validation and export, report export and metadata import on one data package.
 */
class DefineIT extends StandInJobs {

    /**
     * Options naming the package by --datapackage instead of by standard and version, passed
     * element by element into cli.
     */
    private static final String[] PACKAGE = {"--project=P", "--study=S", "--datapackage=SDTMIG"};

    /**
     * Set once in convertSpec and shared by every test.
     */
    private static Path out;

    @BeforeAll
    static void convertSpec() throws Exception {
        out = Files.createDirectories(dir.resolve("out"));
        // LinkedHashMap keeps DM before AE; each sheet is a Variable and Label header row followed
        // by one variable.
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        sheets.put("DM", List.of(List.of("Variable", "Label"), List.of("USUBJID", "Subject")));
        sheets.put("AE", List.of(List.of("Variable", "Label"), List.of("AETERM", "Term")));
        Path spec = Files.write(dir.resolve("spec.xlsx"), EnterpriseServer.xlsx(sheets));

        // A spec workbook as --source with define.xml as --output; the conversion's issues go to
        // --report.
        Cli convert = cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source=" + spec, "--output=" + out.resolve("define.xml"), "--report=" + out.resolve("issues.xlsx"));

        assertEquals(0, convert.code, convert.toString());
    }

    @Test
    void specIsConvertedToDefineWithItsIssueReport() throws Exception {
        String define = Files.readString(out.resolve("define.xml"));
        // The data set names are checked with their quotes, so only quoted values such as "DM"
        // match.
        assertTrue(define.contains("<ODM") && define.contains("\"DM\"") && define.contains("\"AE\""), define);
        assertTrue(Files.size(out.resolve("issues.xlsx")) > 0);
    }

    @Test
    void definesAreValidated() throws Exception {
        // The same define is validated as a file, then as its folder with a trailing slash, then
        // by the name define-designer instead of a path.
        Cli file = cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.define=" + out.resolve("define.xml"), "--report=" + out.resolve("file-issues.xlsx"));
        assertEquals(0, file.code, file.toString());
        assertTrue(Files.exists(out.resolve("file-issues.xlsx")));

        Cli folder = cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.define=" + out + "/", "--report=" + out.resolve("folder-issues.xlsx"));
        assertEquals(0, folder.code, folder.toString());
        assertTrue(Files.exists(out.resolve("folder-issues.xlsx")));

        Cli designer = cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--source.define=define-designer",
                "--report=" + out.resolve("designer-issues.xlsx"));
        assertEquals(0, designer.code, designer.toString());
        assertTrue(Files.exists(out.resolve("designer-issues.xlsx")));

        // A define path that does not exist ends with code 223.
        assertEquals(223, cli("--project=P", "--study=S", "--source.define=" + dir.resolve("missing.xml"),
                "--report=" + out.resolve("r.xlsx")).code);
    }

    @Test
    void defineIsExportedInEachFormat() throws Exception {
        assertEquals(0, cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--source.define=define-designer",
                "--output=" + out.resolve("export.xml")).code);
        // The exported define must match the converted file character for character.
        assertEquals(Files.readString(out.resolve("define.xml")), Files.readString(out.resolve("export.xml")));

        assertEquals(0, cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--source.define=define-designer",
                "--output=" + out.resolve("define.pdf"), "--output.format=pdf").code);
        // %PDF is the header every PDF file starts with.
        assertTrue(Files.readString(out.resolve("define.pdf")).startsWith("%PDF"));
        // Both spreadsheet layouts must contain the AE variable AETERM; the format name labels a
        // failed assertion.
        for (String format : new String[] {"xlsx", "xlsx-by-dataset"}) {
            Path xlsx = out.resolve(format + ".xlsx");
            assertEquals(0, cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--source.define=define-designer",
                    "--output=" + xlsx, "--output.format=" + format).code);
            assertTrue(cells(xlsx).contains("AETERM"), format);
        }

        assertEquals(0, cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--source.define=define-designer-published",
                "--output=" + out.resolve("published.xml")).code);
        assertTrue(Files.readString(out.resolve("published.xml")).contains("<ODM"));
    }

    @Test
    void validationReportIsExportedOnlyForAValidatedPackage() throws Exception {
        // Copied under an upper-case name and converted into study New, which gets a package with
        // a define but no validation run.
        Path spec = Files.copy(dir.resolve("spec.xlsx"), dir.resolve("NEW-SPEC.XLSX"));
        assertEquals(0, cli("--project=P", "--study=New", "--standard=SDTMIG", "--standard.version=3.3",
                "--source=" + spec, "--output=" + out.resolve("new.xml")).code);
        // Exporting the report of that package ends with 239; an unknown package name ends with
        // 237.
        assertEquals(239, cli("--project=P", "--study=New", "--datapackage=SDTMIG",
                "--report=" + out.resolve("report.xlsx")).code);
        assertEquals(237, cli("--project=P", "--study=S", "--datapackage=Unknown",
                "--report=" + out.resolve("report.xlsx")).code);

        // A validation of dm and lb in study S gives the package a run, after which the report
        // export succeeds and lists LB.
        assertEquals(0, cli("--project=P", "--study=S", "--standard=SDTMIG", "--standard.version=3.3",
                "--source.sdtm=" + dataSets("sdtm", "dm.xpt", "lb.xpt"), "--report=" + dir.resolve("first.xlsx")).code);
        Cli export = cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--report=" + out.resolve("report.xlsx"));
        assertEquals(0, export.code, export.toString());
        assertTrue(cells(out.resolve("report.xlsx")).contains("LB"));
    }

    @Test
    void validationMetadataIsImported() throws Exception {
        // The import runs twice, the second time with --automerge, and both runs must succeed.
        assertEquals(0, cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--import.validation.metadata",
                "--create.value.level.for=ORRES").code);
        assertEquals(0, cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--import.validation.metadata",
                "--create.value.level.for=ORRES", "--automerge").code);

        // AVAL is refused for this SDTMIG package with code 166 and a message naming the variable.
        Cli adamVariable = cli(PACKAGE[0], PACKAGE[1], PACKAGE[2], "--import.validation.metadata",
                "--create.value.level.for=AVAL");
        assertEquals(166, adamVariable.code, adamVariable.toString());
        assertTrue(adamVariable.err.contains("AVAL is not a valid variable"), adamVariable.err);
    }
}

package net.sollatro.oce.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.input.CommandLine;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.model.request.RequestType;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which job the options select (InputUtils.getRequestBuilder, first match wins).
 */
class InputUtilsTest {

    @TempDir
    Path dir;

    private RequestType route(String... args) {
        String[] all = ArrayUtils.addAll(new String[] {"--api.key=k", "--web.host=http://localhost:1",
                "--project=P", "--study=S"}, args);
        return InputUtils.getRequest(ParseResults.parseArgs(new CommandLine(all))).getType();
    }

    @Test
    void optionsSelectTheirJob() throws Exception {
        Path sdtm = Files.createDirectory(dir.resolve("sdtm"));
        Files.createFile(sdtm.resolve("dm.xpt"));
        Path spec = Files.createFile(dir.resolve("spec.xlsx"));
        Path csv = Files.createFile(dir.resolve("custom.csv"));
        String report = "--report=" + dir.resolve("r.xlsx");
        String output = "--output=" + dir.resolve("out.xml");

        assertEquals(RequestType.LIST_CONFIG, route("--list.config=true"));
        assertEquals(RequestType.IMPORT_VALIDATION_METADATA, route("--import.validation.metadata", "--datapackage=D"));
        assertEquals(RequestType.EXPORT_VALIDATION_REPORT, route(report, "--datapackage=D"));
        assertEquals(RequestType.EXPORT_DEFINE, route("--source.define=define-designer", "--datapackage=D", output));
        assertEquals(RequestType.VALIDATOR, route("--source.define=define-designer", report));
        assertEquals(RequestType.VALIDATOR, route("--source.sdtm=" + sdtm, report));
        assertEquals(RequestType.VALIDATOR, route("--source=" + csv, report));
        assertEquals(RequestType.DEFINE, route("--source=" + spec, output));
    }

    @Test
    void theOneTerminologyGivenNamesTheDataPackageFamily() {
        assertEquals("SDTM", StandardUtils.resolveStandardFamily(new CommandLine(new String[] {"--cdisc.ct.sdtm.version=1"})));
        assertEquals("UNDEFINED", StandardUtils.resolveStandardFamily(new CommandLine(new String[] {
                "--cdisc.ct.sdtm.version=1", "--cdisc.ct.adam.version=1"})));
    }

    @Test
    void validationWithoutReportOrWithSeveralSpecsIsRefused() throws Exception {
        Path sdtm = Files.createDirectory(dir.resolve("sdtm"));
        String output = "--output=" + dir.resolve("out.xml");

        CLIException noReport = assertThrows(CLIException.class, () -> route("--source.sdtm=" + sdtm, output));
        assertEquals(SystemExceptions.FAILED_REQUEST_TYPE, noReport.getCode());
        CLIException twoSpecs = assertThrows(CLIException.class, () -> route("--source=a.xlsx;b.xlsx", output));
        assertEquals(SystemExceptions.FAILED_REQUEST_TYPE, twoSpecs.getCode());
    }
}

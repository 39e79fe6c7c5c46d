package net.sollatro.oce.model.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaTest {

    @Test
    void schemaComesFromThePathPrefix() {
        assertEquals(Schema.EMPTY, Schema.fromPath(" "));
        assertEquals(Schema.ASPERA, Schema.fromPath("aspera:///data/sdtm"));
        assertEquals(Schema.URL, Schema.fromPath("https://host/x"));
        assertEquals(Schema.REMOTE, Schema.fromPath("lsaf://study/sdtm"));
        assertEquals(Schema.FILE, Schema.fromPath("/data/sdtm"));
        assertEquals(Schema.FILE, Schema.fromPath("C:\\data\\sdtm"));
        assertTrue(Schema.REMOTE.isRemote());
        assertFalse(Schema.ASPERA.isRemote());
        assertTrue(Schema.ASPERA.isUpload());
        assertFalse(Schema.FILE.isUpload());
    }

    @Test
    void pathsBecomeTheirDataSources(@TempDir Path dir) throws Exception {
        Path xpt = Files.createFile(dir.resolve("dm.xpt"));

        assertTrue(Schema.toDataSource(dir.toString(), false) instanceof FolderDS);
        assertTrue(Schema.toDataSource(xpt.toString(), false) instanceof FileDS);
        DataSource aspera = Schema.toDataSource("aspera://" + xpt, false);
        assertEquals(Schema.ASPERA, aspera.getSchema());
        assertEquals(new File(xpt.toString()).getAbsolutePath(), aspera.getAbsolutePath());
        DataSource remote = Schema.toDataSource("lsaf://study/sdtm", false);
        assertEquals(Schema.REMOTE, remote.getSchema());
        assertEquals("lsaf://study/sdtm", remote.getAbsolutePath());
    }
}

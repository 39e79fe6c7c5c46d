/*
 * Describes an upload of one file into a data package and turns it into a multipart HTTP body.
 * builder() returns a new inner Builder that reads this request's file and adapter flag; callers
 * may add text fields through addBody before calling build(). build() checks the file, opens a
 * buffered stream over it, attaches it as the "upload" part with ignoreWarnings=false, and adds
 * the template fields only when the adapter flag is set. A null define id marks the import as new.
 */
package net.sollatro.oce.clients.define.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.define.exception.DefineErrorCode;
import net.sollatro.oce.clients.util.EntityBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A implementation of define import request 
 * which contains payload information of a file 
 * that will be sent to server
 * <p/>
 */
public class FileImportRequest implements ImportRequest {

    private final long dataPackageId;

    private final Long defineId;

    private final boolean usingAdapter;

    private final File file;

    public FileImportRequest(long dataPackageId, Long defineId, File file) {
        // Defaults to not using the adapter, so no template fields are sent.
        this(dataPackageId, defineId, file, false);
    }

    public FileImportRequest(long dataPackageId, Long defineId, File file, boolean usingAdapter) {
        this.dataPackageId = dataPackageId;
        this.defineId = defineId;
        this.file = file;
        this.usingAdapter = usingAdapter;
    }

    @Override
    public long dataPackageId() {
        return dataPackageId;
    }

    @Override
    public EntityBuilder builder() {
        return new Builder();
    }

    public boolean isNew() {
        return defineId == null;
    }

    public File getFile() {
        return file;
    }

    private class Builder implements EntityBuilder {
        /**
         * Each Builder owns its own multipart builder, so fields added through one builder()
         * result do not appear in another.
         */
        private final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        @Override
        public EntityBuilder addBody(String key, String value) {
            entityBuilder.addTextBody(key, value);
            return this;
        }

        @Override
        public HttpEntity build() {
            ClientPreconditions.checkExists(file, DefineErrorCode.FILE_DOES_NOT_EXISTS);

            final InputStream inFile;
            try {
                // The opened stream is handed to the multipart entity and is not closed in this
                // method.
                inFile = IOUtils.buffer(Files.newInputStream(file.toPath()));
            } catch (IOException ex) {
                // A failure to open the file is reported with the same missing-file code as the
                // existence check, with the original exception kept as the cause.
                throw new ClientException(DefineErrorCode.FILE_DOES_NOT_EXISTS,
                        String.format("Failed to create entity from file %s", file.getAbsolutePath()), ex);
            }

            entityBuilder
                    .addBinaryBody("upload", inFile, ContentType.APPLICATION_OCTET_STREAM, file.getName())
                    .addTextBody("ignoreWarnings", "false");

            if (usingAdapter) {

                entityBuilder
                        .addTextBody("template", "custom")
                        .addTextBody("customChecked", "true");
            }

            return entityBuilder.build();

        }
    }

}

/*
 * Calls a remote HTTP "defines" service for one package at a time: it uploads a spreadsheet, an
 * XML file or a remote reference, validates, exports XML or an issue report, and reads history.
 * Each public method builds one of the inner command objects, sets its fields through chained
 * with* calls, and turns it into an Observable. The command's createHttpRequest then checks its
 * fields again and builds a URI of the form endpoint/defines/{packageId}/{action}. The commands
 * are inner instance classes because they read httpClient and endpoint from the enclosing client.
 * ErrorMapper turns HTTP failures into client error codes for the validate, export and history
 * commands.
 */
package net.sollatro.oce.clients.define;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.belvelor.core.exceptions.HttpErrorWithResponse;
import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultInputStreamHandler;
import net.belvelor.core.http.DefaultJsonHandlerWithStringError;
import net.belvelor.core.http.DefaultStringHandler;
import net.belvelor.core.http.HttpUtils;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.core.exception.DefaultClientExceptionCode;
import net.sollatro.oce.clients.define.data.HistoryResponse;
import net.sollatro.oce.clients.define.data.IssueResponse;
import net.sollatro.oce.clients.define.exception.DefineErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.http.DefaultErrorHandler;
import net.sollatro.oce.clients.model.ErrorResponse;
import net.sollatro.oce.clients.validator.exception.ValidatorErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import rx.Observable;
import rx.functions.Func1;

public class DefineClientImpl extends AbstractClient implements DefineClient {
    /**
     * Used only by UploadCom.buildRemoteEntity to write the JSON body for a remote reference.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    /**
     * Serves as both the command name and the ErrorMapper log context for exports, so the two stay
     * equal.
     */
    private static final String PI_DEFINE_EXPORT = "PI_Define_Export";

    public DefineClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

	@Override
	public Observable<IdResponse> uploadExcel(long packageId, File xlsx, boolean usingAdapter) {

		// The upload command yields the response body as a String, which is wrapped here as the
		// uuid of an IdResponse; a true usingAdapter adds a customChecked field to the multipart
		// body.
		return new UploadCom()
				.withPackageId(packageId)
				.withFile(xlsx)
				.withUploadType("uploadExcel")
				.withAdapter(usingAdapter)
				.toObservable()
				.map(new Func1<String, IdResponse>() {
					@Override
					public IdResponse call(String uuid) {
						IdResponse id = new IdResponse();
						id.setUuid(uuid);
						return id; 
					}
				});
	}

	@Override
	public Observable<IdResponse> uploadDefine(long packageId, File define) {

		// Works like uploadExcel but posts to uploadXml; withAdapter is not called, so
		// usingAdapter stays false and no customChecked field is sent.
		return new UploadCom()
				.withPackageId(packageId)
				.withFile(define)
				.withUploadType("uploadXml")
				.toObservable()
				.map(new Func1<String, IdResponse>() {
					@Override
					public IdResponse call(String uuid) {
						IdResponse id = new IdResponse();
						id.setUuid(uuid);
						return id; 
					}
				});
	}

	@Override
	public Observable<IdResponse> remoteDefine(long packageId, String remoteDefine) {
		// No file is set here, so createHttpRequest skips the file check only when remoteDefine is
		// non-blank, and then sends a JSON body instead of a multipart one.
		return new UploadCom()
				.withPackageId(packageId)
				.withRemote(remoteDefine)
				.withUploadType("uploadXml")
				.toObservable()
				.map(new Func1<String, IdResponse>() {
					@Override
					public IdResponse call(String uuid) {
						IdResponse id = new IdResponse();
						id.setUuid(uuid);
						return id; 
					}
				});		
	}

	@Override
	public Observable<IssueResponse> validate(long packageId) {
		// The decoded IssuesResponse is flattened, so the Observable emits each IssueResponse from
		// getData() on its own rather than the whole collection.
		return new ValidateCom()
				.withPackageId(packageId)
				.toObservable()
				.flatMap(res -> Observable.from(res.getData()));
	}

	@Override
	public Observable<InputStream> exportXml(long packageId, String uuid) {
		return new ExportCom()
				.withPackageId(packageId)
				.withUuid(uuid)
				.withExportType("exportXml")
				.toObservable();
	}

	@Override
	public Observable<InputStream> exportIssueReport(long packageId, String uuid) {
		return new ExportCom()
				.withPackageId(packageId)
				.withUuid(uuid)
				.withExportType("exportIssueReport")
				.toObservable();
	}
	
	@Override
	public List<HistoryResponse> getHistory(long packageId) {
		// toBlocking().single() waits on the calling thread and needs exactly one emission, so a
		// request or decoding error is thrown from this call instead of being delivered to a
		// subscriber.
		HistoryDataResponse response = new HistoryCom()
								.withPackageId(packageId)
								.toObservable()
								.toBlocking().single();
		
		// A null decoded response yields an empty list, so callers never receive null.
		if (response != null) {
			return response.getData();
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Maps HTTP failures to client error codes for the validate, export and history commands; the
	 * upload command does not pass it to its base constructor.
	 */
	static class ErrorMapper extends DefaultErrorHandler {
		/**
		 * Passed to the JSON error parser so that its messages name the command.
		 */
		private String logContext = "";
		
		public ErrorMapper(String logContext) {
			this.logContext = logContext;
		}
		
		@Override
		public ClientException handle(HttpUriRequest request, HttpResponseException ex) {
        	// Any 404 becomes NOTFOUND_DEFINES before the body is looked at; every other status
        	// goes to the default handler.
        	if (ex.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
        		return new ClientException(DefineErrorCode.NOTFOUND_DEFINES, "");
        	} 
        	return super.handle(request, ex);
		}
		
		@Override
		protected ClientErrorCode getClientErrorCode(HttpErrorWithResponse ex) {
			
			// Only String bodies are inspected. Their text is gathered into msg so that a "No
			// defines exist" message, matched without regard to case, maps to NOTFOUND_DEFINES
			// whatever the status.
			if (ex.getResponse() instanceof String) {
				StringBuilder msg = new StringBuilder();
				if (ex.getContentType() == ContentType.APPLICATION_JSON) {
		  			// For a JSON body, each list in the errors map is joined with commas and
		  			// prefixed by a space: errors {a:[x,y], b:[z]} give " x,y z", with the map's
		  			// iteration order deciding which list comes first.
		  			ErrorResponse errorResponse = HttpUtils.fromJsonResponse((String)ex.getResponse(), ErrorResponse.class, logContext);
		  			
		  			if (errorResponse != null && errorResponse.getErrors() != null) {
		  				for (List<String> errors : errorResponse.getErrors().values()) {
		  					msg.append(" ")
		  					   .append(errors.stream().collect(Collectors.joining(",")));
		  				}
		  			}
				} else {
					msg.append((String)ex.getResponse());
				}
				
				if (StringUtils.containsIgnoreCase(msg.toString(), "No defines exist")) {
					return DefineErrorCode.NOTFOUND_DEFINES;
				} 
			}
			// Falls back to the status-based code when the body is not a String or lacks the
			// phrase.
			return toClientErrorCode(ex.getStatusCode());				
		}
	}
	
	/**
	 * Builds a POST to endpoint/defines/{packageId}/{uploadType} whose body is either a multipart
	 * file upload or a JSON remote reference.
	 */
	class UploadCom extends BaseHttpEntCommand<String, UploadCom> {
	
		private Long packageId;
		private File file;
		private String remote;
		private String uploadType; // required
		private boolean usingAdapter;

		UploadCom withPackageId(Long packageId) {
			// The value that checkId returns is the one stored.
			this.packageId = ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			return getThis();
		}

		UploadCom withFile(File file) {
			this.file = ClientPreconditions.checkExists(file, DefineErrorCode.FILE_DOES_NOT_EXISTS);
			return getThis();
		}

		UploadCom withRemote(String remote) {
			this.remote = remote;
			return getThis();
		}
		
		UploadCom withAdapter(boolean usingAdapter) {
			this.usingAdapter = usingAdapter;
			return getThis();
		}

		UploadCom withUploadType(String uploadType) {
			this.uploadType = ClientPreconditions.checkProvided(uploadType, "Upload type must be provided", DefaultClientExceptionCode.UNKNOWN_EXCEPTION);
			return getThis();
		}

		public UploadCom() {
			super("PI_Define_Upload", httpClient, new DefaultStringHandler());
		}

		@Override
		protected UploadCom getThis() {
			return this;
		}

		@Override
		protected HttpUriRequest createHttpRequest() {
			// These checks repeat those in the with* methods because a with* call may be skipped;
			// remoteDefine, for example, never calls withFile.
			ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			
			// one of remote or file
			if (StringUtils.isBlank(remote)) { 
				// A file is needed only when remote is blank; with a non-blank remote, any file
				// that was set is ignored.
				ClientPreconditions.checkExists(this.file, DefineErrorCode.FILE_DOES_NOT_EXISTS);
			}

			ClientPreconditions.checkProvided(uploadType, "Upload type must be provided", DefaultClientExceptionCode.UNKNOWN_EXCEPTION);
			
			BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint)
	                .addPath("defines")
					.addPath(packageId)
					.addPath(uploadType);
			
			HttpPost request = new HttpPost(builder.build());
			
			// Uses the same blank test as the check above, so the multipart entity is built only
			// on the path where the file was checked.
			if (StringUtils.isBlank(remote)) {
				request.setEntity(buildUploadEntity());
			} else {
				request.setEntity(buildRemoteEntity());
			}
			
			return request;
		}

		private HttpEntity buildRemoteEntity() {
			try {
				// The body is a JSON object with the single key remote, which holds the given
				// string.
				return new StringEntity(OBJECT_MAPPER.writeValueAsString(Collections.singletonMap("remote", remote)), ContentType.APPLICATION_JSON);
			} catch (JsonProcessingException e) {
				throw new ClientException(ValidatorErrorCode.INVALID_DATA_SOURCE, String.format("dataSource=%s is invalid", remote), e);
			} 
		}
		
		private HttpEntity buildUploadEntity() {
			MultipartEntityBuilder entryBld = MultipartEntityBuilder.create();
			InputStream inFile = null;
			try {
				// On success the stream is handed to the multipart entity and not closed here,
				// because the entity reads it when the request is sent; it is closed below only if
				// building fails.
				inFile = new FileInputStream(file);
				entryBld.addBinaryBody("upload", inFile, ContentType.APPLICATION_OCTET_STREAM, file.getName())
						.addTextBody("ignoreWarnings", "false");
				
				// customChecked is sent only when usingAdapter is true, whereas ignoreWarnings is
				// always sent as false.
				if (usingAdapter) {
					entryBld.addTextBody("customChecked", "true");
				}
				
				return entryBld.build();
				
			} catch (Exception e) {
				if (inFile != null) {
					try { inFile.close();
					} catch (IOException e1) {
					}
				}
				throw new ClientException(DefineErrorCode.FILE_DOES_NOT_EXISTS, 
											String.format("Failed to create entity from file %s", file.getAbsolutePath()), e);
			}
		}
	}

	/**
	 * Builds a GET to endpoint/defines/{packageId}/{exportType}?uuid={uuid} and emits the response
	 * body as an InputStream for the caller to read.
	 */
	class ExportCom extends BaseHttpEntCommand<InputStream, ExportCom> {
		
		private String uuid;
		private Long packageId;
		private String exportType;

		ExportCom withPackageId(Long packageId) {
			this.packageId = ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			return getThis();
		}
		
		ExportCom withUuid(String uuid) {
			this.uuid = ClientPreconditions.checkProvided(uuid, DefineErrorCode.MISSING_UUID);
			return getThis();
		}
		
		ExportCom withExportType(String exportType) {
			this.exportType = ClientPreconditions.checkProvided(exportType, "Export type is missing", DefaultClientExceptionCode.UNKNOWN_EXCEPTION);
			return getThis();
		}

		public ExportCom() {
			super(PI_DEFINE_EXPORT, httpClient, new DefaultInputStreamHandler(), new ErrorMapper(PI_DEFINE_EXPORT));
		}

		@Override
		protected HttpUriRequest createHttpRequest() {
			// Repeats the with* checks in case one of those calls was skipped.
			ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			ClientPreconditions.checkProvided(uuid, DefineErrorCode.MISSING_UUID);
			ClientPreconditions.checkProvided(exportType, "Export type is missing", DefaultClientExceptionCode.UNKNOWN_EXCEPTION);
			
            return new HttpGet(BaseHttpCommand.UriBuilderWrapper
            		.fromUri(endpoint)
            		.addPath("defines")
                    .addPath(packageId)
                    .addPath(exportType)
            		.queryParam("uuid", uuid)               
            		.build());
		}

		@Override
		protected ExportCom getThis() {
			return this;
		}
    }
	
	/**
	 * This concrete subclass gives the JSON handler a class object to decode the generic
	 * collection into.
	 */
	static class IssuesResponse extends BaseCollectionResponse<IssueResponse> {};
	
	/**
	 * Sends a GET to endpoint/defines/{packageId}/validate and decodes the JSON into
	 * IssuesResponse.
	 */
	class ValidateCom extends BaseHttpEntCommand<IssuesResponse, ValidateCom> {
		
		private Long packageId;

		ValidateCom withPackageId(Long packageId) {
			this.packageId = ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			return getThis();
		}
	
		public ValidateCom() {
			super("PI_Define_Validate", httpClient, 
					new DefaultJsonHandlerWithStringError(IssuesResponse.class),
					new ErrorMapper("PI_Define_Validate"));
		}

		@Override
		protected ValidateCom getThis() {
			return this;
		}

		@Override
		protected HttpUriRequest createHttpRequest() {
			ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			
			BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint)
	                .addPath("defines")
					.addPath(packageId)
					.addPath("validate");

			return new HttpGet(builder.build());	
		}
	}
	
	/**
	 * Exists for the same reason as IssuesResponse, so the history JSON has a concrete class to
	 * decode into.
	 */
	static class HistoryDataResponse extends BaseCollectionResponse<HistoryResponse> {};
	
	/**
	 * Sends a GET to endpoint/defines/{packageId}/history; getHistory reads the single decoded
	 * result synchronously.
	 */
	class HistoryCom extends BaseHttpEntCommand<HistoryDataResponse, HistoryCom> {
	
		private Long packageId; // required

		HistoryCom withPackageId(Long packageId) {
			this.packageId = ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			return getThis();
		}

		public HistoryCom() {
			super("PI_Define_History", httpClient, 
					new DefaultJsonHandlerWithStringError(HistoryDataResponse.class),
					new ErrorMapper("PI_Define_History"));
		}

		@Override
		protected HistoryCom getThis() {
			return this;
		}

		@Override
		protected HttpUriRequest createHttpRequest() {
			ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
			
			BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint)
	                .addPath("defines")
					.addPath(packageId)
					.addPath("history");
			
	        return new HttpGet(builder.build());
		}

	}
	
}

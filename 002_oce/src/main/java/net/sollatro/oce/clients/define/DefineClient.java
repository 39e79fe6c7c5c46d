/*
 * Declares a client for a per-package defines service: upload a spreadsheet, an XML file or a
 * remote reference, validate, export XML or an issue report, and read history.
 */
package net.sollatro.oce.clients.define;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.define.data.HistoryResponse;
import net.sollatro.oce.clients.define.data.IssueResponse;

import rx.Observable;

public interface DefineClient {

	Observable<IdResponse> uploadExcel(long packageId, File xlsx, boolean usingAdapter);

	Observable<IdResponse> uploadDefine(long packageId, File define);

	Observable<IdResponse> remoteDefine(long packageId, String uri);
	
	Observable<IssueResponse> validate(long packageId);
	
	Observable<InputStream> exportXml(long packageId, String uuid);
	
	Observable<InputStream> exportIssueReport(long packageId, String uuid);

	/**
	 * Unlike the other methods, this returns a plain list rather than an Observable, so an
	 * implementation must finish the request before it returns.
	 */
	List<HistoryResponse> getHistory(long packageId);
}

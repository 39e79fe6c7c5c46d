/*
 * Null-safe access to the data list of a BaseCollectionResponse, so callers can iterate without
 * checking the response or its list.
 */
package net.sollatro.oce.clients.core;

import java.util.Collections;
import java.util.List;

import net.sollatro.oce.clients.core.data.BaseCollectionResponse;

public final class ClientUtils {
	
	private ClientUtils() {
	}
	
	public static <T> List<T> getData(BaseCollectionResponse<T> collection) {
		// A missing response and a response with no list both give the immutable shared empty
		// list. Otherwise the response's own list is returned.
		if (collection == null || collection.getData() == null) {
			return Collections.emptyList();
		}
		return collection.getData();
	}

}

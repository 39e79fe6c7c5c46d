/*
 * Static guard helpers that check arguments and throw ClientException with the caller's error code
 * when a check fails. Each check has a short overload that supplies a default message and a long
 * overload that takes one. The checks that have a value to give back return it unchanged on
 * success, so calls can be written inline, for example as an assignment.
 */
package net.sollatro.oce.clients.core;

import java.io.File;
import java.util.Collection;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientException;

import org.apache.commons.lang3.StringUtils;

public final class ClientPreconditions {
	
	private ClientPreconditions() {
	}
	
	public static <T> T checkProvided(T data, ClientErrorCode errorCode) {
		return checkProvided(data, "Data must be provided", errorCode);
	}
	
	/**
	 * Rejects only null. A String argument goes to the String overload below instead, because Java
	 * picks the more specific overload, and that one also rejects blank text.
	 */
	public static <T> T checkProvided(T data, String message, ClientErrorCode errorCode) {
		if (data == null) {
			throw new ClientException(errorCode, message);
		}
		return data;
	}

	public static Long checkId(Long id, ClientErrorCode errorCode) {
		return checkId(id, "ID must be greater than zero", errorCode);
	}
	
	public static File checkExists(File file, ClientErrorCode errorCode) {
		return checkExists(file, null, errorCode);
	}
	
	public static File checkExists(File file, String message, ClientErrorCode errorCode) {
		if (file != null && file.exists()) {
			return file;
		}
		throw new ClientException(errorCode, message);
	}
	
	/**
	 * Both null and non-positive values fail: 0 and -5 throw, while 1 is returned.
	 */
	public static Long checkId(Long id, String message, ClientErrorCode errorCode) {
		if (id != null && id > 0) {
			return id;
		}
		throw new ClientException(errorCode, message);
	}

	public static String checkProvided(String str, ClientErrorCode errorCode) {
		return checkProvided(str, "Cannot be blank", errorCode);
	}
	
	public static String checkProvided(String str, String message, ClientErrorCode errorCode) {
		// StringUtils.isBlank is true for null, empty and whitespace-only text, so "  " fails here
		// as well.
		if (StringUtils.isBlank(str)) {
			throw new ClientException(errorCode, message);
		}
		return str;
	}

	public static void checkArgument(boolean expression, ClientErrorCode errorCode) {
		checkArgument(expression, "Illegal argument", errorCode);
	}

	public static void checkArgument(boolean expression, String message, ClientErrorCode errorCode) {
		if (!expression) {
			throw new ClientException(errorCode, message);
		}
	}

	public static <T> void checkEmpty(Collection<T> collection, ClientErrorCode errorCode) {
		checkEmpty(collection, "Collection cannot be empty", errorCode);
	}

	/**
	 * Throws when the collection is null or empty, so success means it has at least one element.
	 */
	public static <T> void checkEmpty(Collection<T> collection, String message, ClientErrorCode errorCode) {
		if (collection == null || collection.isEmpty()) {
			throw new ClientException(errorCode, message);
		}
	}
}

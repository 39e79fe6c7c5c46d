/*
 * Fixed client error codes for dictionary lookups: two PI.400 codes for a missing dictionary name
 * or version and one PI.404 code when no dictionaries are found.
 */
package net.sollatro.oce.clients.dictionary.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the dictionary client.
 */
public enum DictionaryErrorCode implements ClientErrorCode {

    MISSING_DICTIONARY_NAME("PI.400.6.1", "Missing dictionary name"),
    MISSING_DICTIONARY_VERSION("PI.400.6.2", "Missing dictionary version"),
    NODATA_DICTIONARIES("PI.404.6.3", "No dictionaries found");

    private final String code;

    private final String message;

    /**
     * Both values are fixed per constant and returned unchanged by the ClientErrorCode getters.
     */
    DictionaryErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

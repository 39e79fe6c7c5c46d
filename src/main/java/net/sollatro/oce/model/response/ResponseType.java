/*
 * The kinds of response: success, validator result, or error.
 */
package net.sollatro.oce.model.response;

public enum ResponseType {
    SUCCESS,
    VALIDATOR_RESPONSE,
    EXCEPTION
}

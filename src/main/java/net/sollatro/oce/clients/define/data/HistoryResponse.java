package net.sollatro.oce.clients.define.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An entry of a define's history; only the number of entries is used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryResponse {
}

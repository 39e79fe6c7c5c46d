package net.sollatro.oce.clients.define.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An issue of a define validation; only the number of issues is used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueResponse {
}

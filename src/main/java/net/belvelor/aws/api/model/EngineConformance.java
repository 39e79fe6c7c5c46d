package net.belvelor.aws.api.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Using a map to describe the complex json of:
 *
 * <code>
 *     {
 * 	"Engine Version": [
 * 		"debug",
 * 		"release",
 * 		"master"
 *        ]
 *    }
 * </code>
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EngineConformance {

	private Map<String, List<String>> engines = Maps.newHashMap();

	/**
	 * Every top-level JSON property becomes an entry under its own name; a repeated name replaces
	 * the earlier list.
	 */
	@JsonAnySetter
	public void addEngine(final String key, final List<String> value) {
		this.engines.put(key, value);
	}

	@JsonAnyGetter
	public Map<String, List<String>> getEngines() {
		// Returns the live map, so changes by callers alter this object.
		return this.engines;
	}
}

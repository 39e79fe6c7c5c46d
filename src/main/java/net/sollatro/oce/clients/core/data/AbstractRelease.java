/*
 * Gives every Release implementation a toString built from its label, version and active getters.
 */
package net.sollatro.oce.clients.core.data;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class AbstractRelease implements Release {

	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("label", getLabel())
			.append("version", getVersion())
			.append("active", getActive())
			.build();
	}
}

/*
 * Entry point that hands the command-line arguments unchanged to
 * ProcessUtils.startFromCommandLine.
 */
package net.sollatro.oce;

import net.sollatro.oce.utils.ProcessUtils;

public final class Main {
	public static void main(String[] args) {
		ProcessUtils.startFromCommandLine(args);
	}
}

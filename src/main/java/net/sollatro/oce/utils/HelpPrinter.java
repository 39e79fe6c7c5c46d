/*
 * joptsimple help formatter whose no-argument form lays out options in 80 columns with a 2-column
 * gap.
 */
package net.sollatro.oce.utils;

import joptsimple.BuiltinHelpFormatter;

public class HelpPrinter extends BuiltinHelpFormatter {

    public HelpPrinter() {
        this(80, 2);
    }

    public HelpPrinter(int desiredOverallWidth, int desiredColumnSeparatorWidth) {
        super(desiredOverallWidth, desiredColumnSeparatorWidth);
    }
}

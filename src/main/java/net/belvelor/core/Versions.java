/*
 * Constants for the engine version, a build stamp with its format pattern, and a day count.
 */
package net.belvelor.core;

public class Versions {
    public static  final  String ENGINE_VERSION = "1903.1";
    public static final String BUILD_DATE_TIME = "211206_1926";
    public static final String BUILD_DATE_TIME_FORMAT = "yyMMdd_HHmm";
    public static final Integer EXPIRE_IN_DAYS = new Integer("180");
}

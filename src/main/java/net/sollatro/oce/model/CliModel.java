package net.sollatro.oce.model;

/**
 * Base interface for all CLI models
 */

public interface CliModel {

    // Common Methods that All CLI Models should be required to implement
    String getEngineVersion();

}

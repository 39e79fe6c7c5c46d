/*
 * Lists kinds of define source, each tied to a fixed integer id from 1 to 5 that getId returns.
 */
package net.sollatro.oce.clients.validator.data;

public enum DefineSourceType {
    DEFINE_DESIGNER(1),
    DATA_FILE(2),
    NO_DEFINE(3),
    UNKNOWN(4),
    DEFINE_DESIGNER_PUBLISHED(5);

    private final int id;

    DefineSourceType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

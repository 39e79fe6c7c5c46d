/*
 * Each request reports which of five kinds it is through getType.
 */
package net.belvelor.core.model;

public interface Request {

    Type getType();

    enum Type {GLOBAL, CONVERTER, DEFINE, DEFINE_VALIDATION, VALIDATION}

}

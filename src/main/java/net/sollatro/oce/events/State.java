/*
 * Describes a process state that can tell whether it counts as completed.
 */
package net.sollatro.oce.events;

public interface State {

    boolean isCompleted();

}

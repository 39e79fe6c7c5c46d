/*
 * States of a process event; only COMPLETED and EXCEPTION report isCompleted true, the two TASK_
 * states report false.
 */
package net.sollatro.oce.model;

import net.sollatro.oce.events.State;

public enum ProcessState implements State {
    TASK_PROCESSING(false),
    TASK_COMPLETED(false),
    COMPLETED(true),
    EXCEPTION(true);

    private final boolean completed;

    ProcessState(boolean completed) {
        this.completed = completed;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }
}

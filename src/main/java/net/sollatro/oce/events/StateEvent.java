/*
 * Immutable event carrying a target, a state, an optional error, a label and a progress pair of
 * total and current. Subclasses create instances through a self-typed builder: the base builder
 * holds the common fields and each setter returns getThis(), so chained calls keep the concrete
 * builder type, while each subclass supplies the state and build().
 */
package net.sollatro.oce.events;

public abstract class StateEvent<T, S extends State> {

    private final T target;
    private final S state;
    private final Throwable error;
    private final String label;
    private final long total;
    private final long current;

    protected StateEvent(T target, S state, Throwable error, String label, long total, long current) {
        this.target = target;
        this.state = state;
        this.error = error;
        this.label = label;
        this.total = total;
        this.current = current;
    }

    public T getTarget() {
        return target;
    }

    public S getState() {
        return state;
    }

    public Throwable getError() {
        return error;
    }

    public String getLabel() {
        return label;
    }

    public long getTotal() {
        return total;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * B is the concrete builder type; getThis must return this so setters chain on it.
     */
    public static abstract class Builder<T, S extends State, E extends StateEvent<T, S>, B extends Builder<T, S, E, B>> {
        protected T target;
        protected Throwable error;
        protected String label;
        /**
         * total and current default to 0 when never set, and no relation between them is checked.
         */
        protected long total;
        protected long current;

        protected abstract B getThis();

        public abstract E build();

        public B setTarget(T target) {
            this.target = target;
            return getThis();
        }

        public B setError(Throwable error) {
            this.error = error;
            return getThis();
        }

        public B setLabel(String label) {
            this.label = label;
            return getThis();
        }

        public B setTotal(long total) {
            this.total = total;
            return getThis();
        }

        public B setCurrent(long current) {
            this.current = current;
            return getThis();
        }
    }
}

package net.sollatro.oce.clients.util;

import java.util.function.Predicate;

/**
 * Tests a throwable with the given predicate if it is an instance of the given type; false otherwise.
 *
 * @param <T> Type the throwable is cast to.
 */
public class CastingPredicate<T> implements Predicate<Throwable> {

    private final Class<T> type;
    private final Predicate<? super T> predicate;

    public CastingPredicate(Class<T> type, Predicate<? super T> predicate) {
        this.type = type;
        this.predicate = predicate;
    }

    @Override
    public boolean test(Throwable throwable) {
        // The predicate runs only after the instance check passes, so it never sees another type
        // or null. Null gives false.
        return type.isInstance(throwable) && predicate.test(type.cast(throwable));
    }
}

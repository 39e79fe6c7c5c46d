/*
 * Base for a named unit of work: subclasses implement execute() and getThis(), and callers run it
 * directly through run() or lazily through toObservable(). Both paths time execute(), log its
 * runtime even on failure, and pass any exception to handle(). By default handle() logs the
 * exception and returns false, so it propagates; an override returning true substitutes
 * defaultResult(), which is null unless overridden.
 */
package net.belvelor.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;

public abstract class AbstractCommand<T, C extends AbstractCommand> {

    private static Logger LOG = LoggerFactory.getLogger(AbstractCommand.class);

    private final String name;

    protected abstract T execute();
    protected abstract C getThis();

    protected T defaultResult() {
        return null;
    }

    public AbstractCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Observable<T> toObservable() {
        // Each subscription runs execute() again on the subscribing thread, emitting one value and
        // completing, or emitting an error.
        return Observable.unsafeCreate(
                new Observable.OnSubscribe<T>() {

                    @Override
                    public void call(Subscriber<? super T> subscriber) {
                        try {
                            subscriber.onStart();
                            // call the actual runnable
                            T result = runAndTime();
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        } catch (Exception ex) {
                            if (handle(ex)) {
                                subscriber.onNext(defaultResult());
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(ex);
                            }
                        }
                    }
                }
        );
    }

    public T run() {
        try {
            return runAndTime();
        } catch (Exception ex) {
            if (handle(ex)) {
               return defaultResult();
            } else  {
                // Exceptions.propagate rethrows a RuntimeException unchanged and wraps a checked
                // one.
                throw Exceptions.propagate(ex);
            }
        }
    }

    private T runAndTime() {
        long msec = System.currentTimeMillis();

        try {
            return execute();
        } finally {
            LOG.info("command='{}', runTime={}", name, System.currentTimeMillis() - msec);
        }
    }

    protected boolean handle(Exception ex) {
        LOG.error("command='{}' failed.", name, ex);
        return false;
    }
}

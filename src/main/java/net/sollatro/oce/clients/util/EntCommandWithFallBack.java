/*
 * Chains two HTTP commands so that a failure of the first can be replaced by the result of the
 * second. It is itself a BaseHttpEntCommand but never sends a request of its own. Instead,
 * toObservable subscribes to the original command and switches to the fallback when an error
 * passes the filter, and any other error is rethrown to subscribers.
 */
package net.sollatro.oce.clients.util;

import java.util.function.Predicate;

import net.belvelor.core.http.DefaultHandler;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;

import rx.Observable;
import rx.exceptions.Exceptions;

/**
 * Command that runs the original command and switches to the fallback command
 * when the original fails with an error accepted by the filter.
 *
 * @param <T> type of response
 */
public class EntCommandWithFallBack<T> extends BaseHttpEntCommand<T, EntCommandWithFallBack<T>> {

    private static final DefaultHandler<?> NULL_RESPONSE_HANDLER = new NullResponseHandler<>();

    private final BaseHttpEntCommand<T, ?> original;

    private final BaseHttpEntCommand<T, ?> fallback;

    private final Predicate<Throwable> filter;

    public EntCommandWithFallBack(final BaseHttpEntCommand<T, ?> original,
                                  final BaseHttpEntCommand<T, ?> fallback,
                                  final Predicate<Throwable> filter) {
        // Passes an empty name, no HTTP client and a handler that returns null for every type, so
        // one shared handler instance serves any T; the unchecked cast relies on that.
        super("", null, (DefaultHandler<T>)NULL_RESPONSE_HANDLER);
        this.original = original;
        this.fallback = fallback;
        this.filter = filter;
    }

    @Override
    protected HttpUriRequest createHttpRequest() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<T> toObservable() {
        return original.toObservable().onErrorResumeNext(t -> {
            // Only errors from the original command are tested, so an error from the fallback
            // reaches subscribers unchanged. Exceptions.propagate rethrows runtime exceptions as
            // they are and wraps checked ones in a RuntimeException.
            if (filter.test(t)) {
                return fallback.toObservable();
            } else {
                throw Exceptions.propagate(t);
            }
        });
    }

    @Override
    protected EntCommandWithFallBack<T> getThis() {
        return this;
    }

    private static class NullResponseHandler<T> implements DefaultHandler<T> {

        @Override
        public int getResponseCode() {
            return 0;
        }

        @Override
        public T getResponseObject() {
            return null;
        }

        @Override
        public ContentType getContentType() {
            return null;
        }

        @Override
        public void setContext(final String context) {

        }

        @Override
        public T handleResponse(final HttpResponse httpResponse) {
            return null;
        }
    }


}

/*
 * Base for fluent request builders. It keeps the parsed command-line results for subclasses, and
 * each subclass returns itself from getThis so that chained setters keep the concrete builder type
 * until build produces a request.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.utils.CliPreconditions;

public abstract class AbstractRequestBuilder<T extends AbstractRequestBuilder<?,?>,R extends Request> {
    
    private ParseResults parseResults;

    protected abstract T getThis();
    public abstract R build();

    public T setParseResults(ParseResults parseResults) {
        // A missing argument is rejected by the precondition check before anything is stored, so
        // the field is never replaced with null through this setter.
        this.parseResults = CliPreconditions.checkProvided(parseResults,
                ValidationExceptions.MISSING_ARG_PARSE_RESULTS);
        return getThis();
    }

    public ParseResults getParseResults() {
        return parseResults;
    }
}

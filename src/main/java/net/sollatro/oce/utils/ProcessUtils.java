/*
 * Runs the program from its arguments and turns the outcome into the process exit code. InputUtils
 * builds the requests, and each request's starter runs with a ReportingListener, which passes
 * every event to REPORTER and keeps the last Response it sees. A SuccessResponse that allows it
 * supplies the exit code; a normal end without one gives 0. Any Throwable is reported as an
 * ExceptionEvent and mapped to an error code, and both paths end in System.exit.
 */
package net.sollatro.oce.utils;

import net.sollatro.oce.events.ExceptionEvent;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.ProcessEvent;
import net.sollatro.oce.events.Reporter;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.model.ProcessState;
import net.sollatro.oce.model.input.CommandLine;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.model.response.Response;
import net.sollatro.oce.model.response.SuccessResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessUtils {
    private ProcessUtils() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

    /**
     * Logs every event; errors also go to stderr, stdout stays for the program's own output
     */
    private static final Reporter REPORTER = event -> {
        if (event instanceof ExceptionEvent) {
            // The throwable passed after the placeholder argument makes SLF4J log its stack trace.
            LOGGER.error("{}", event.getLabel(), event.getError());
            System.err.println(event.getLabel());
        } else {
            LOGGER.info("{} {} {}/{}", event.getState(), event.getLabel(), event.getCurrent(), event.getTotal());
        }
    };

    public static void startFromCommandLine(String[] args) {
        Listener<StateEvent<?, ?>> listener = new ReportingListener(REPORTER);
        int code;
        try {
            LOGGER.info("Starting Enterprise CLI version={}", ParseResults.getJarVersion());
            // toBlocking holds this thread until the stream ends, so the response is read only
            // after the job; an error in the stream is rethrown here and reaches the catch.
            InputUtils.from(new CommandLine(args))
                    .flatMap(request -> request.getStarter().start(listener))
                    .toBlocking()
                    .subscribe();
            // A null response fails instanceof and also gives 0.
            code = listener.getResponse() instanceof SuccessResponse success && success.canUseCode()
                    ? success.getExitCode() : 0;
        } catch (Throwable e) {
            // Catching Throwable keeps even Errors from skipping the exit call.
            listener.listen(ExceptionEvent.Builder.builder().setError(e).build());
            code = CliErrorUtils.getProcessException(e, ClientErrorMapper.DEFAULT).getCode();
        }
        exit(code);
    }

    public static void exit(int code) {
        LOGGER.info("Exit with code={}", code);
        System.exit(code);
    }

    public static <T> StateEvent<?, ?> buildStartEvent(T target, String label, long total) {
        return ProcessEvent.Builder.<T>builder()
                .setTarget(target)
                .setLabel(label)
                .setTotal(total)
                .setCurrent(0L)
                .setState(ProcessState.TASK_PROCESSING)
                .build();
    }

    /**
     * For example toLabel("Upload", "data.zip") gives "Upload: data.zip".
     */
    public static String toLabel(String action, String name) {
        return String.format("%s: %s", action, name);
    }

    private static final class ReportingListener implements Listener<StateEvent<?, ?>> {
        private final Reporter reporter;
        /**
         * volatile so a response set on another thread is seen when read after the stream ends.
         */
        private volatile Response response;

        private ReportingListener(Reporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void listen(StateEvent<?, ?> event) {
            reporter.report(event);
            // A later Response target replaces an earlier one.
            if (event.getTarget() instanceof Response) {
                response = (Response) event.getTarget();
            }
        }

        @Override
        public Response getResponse() {
            return response;
        }
    }
}

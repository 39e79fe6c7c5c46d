/*
 * Runs a data package validation through the Enterprise client and delivers the outcome to the
 * listener and to the package's configured output. start sends a start event sized by the source's
 * count. Then, for each validation response, it sends a completion event and has writeOutput write
 * the report link. A failure while writing is logged and raised as a CLIException, which ends the
 * returned stream with an error because it is thrown inside doOnNext.
 */
package net.sollatro.oce.starters.validator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import net.sollatro.oce.clients.EnterpriseCli;
import net.sollatro.oce.events.CompletedEvent;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.StandardInputOutput;
import net.sollatro.oce.model.datasource.StdSource;
import net.sollatro.oce.model.request.RequestType;
import net.sollatro.oce.model.request.ValidatorRequest;
import net.sollatro.oce.model.response.ValidatorResponse;
import net.sollatro.oce.services.JsonService;
import net.sollatro.oce.starters.RequestStarter;
import net.sollatro.oce.utils.ProcessUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class ValidatorStarter implements RequestStarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorStarter.class);

    private final ValidatorRequest request;

    public ValidatorStarter(ValidatorRequest request) {
        this.request = request;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?,?>> listener) {
        DataPackage dataPackage = request.getDataPackage();
        // A request without a data package is answered with an error stream instead of a thrown
        // exception.
        if(dataPackage == null) {
            return Observable.error(new CLIException(
                    String.format("Unexpected request for validation. type=%s", RequestType.VALIDATOR)
            ));
        }
        listener.listen(ProcessUtils.buildStartEvent(dataPackage, String.format("Validate %s using %s",
                dataPackage.getSource().getAbsolutePath(), "Enterprise"
        ), dataPackage.getSource().getCount() ));
        EnterpriseCli cli = EnterpriseCli.getInstance();
        Observable<ValidatorResponse> oResult = cli.validate(dataPackage, listener);
        return oResult.doOnNext(v-> {
            listener.listen(CompletedEvent.Builder.builder()
                    .setLabel(String.format("%s Validation", "Enterprise"))
                    .setTotal(1L).setCurrent(1L).setTarget(v).build());
            dataPackage.getReportSource();
            writeOutput(dataPackage,v);
        }).map(response -> null);
    }

    private static void writeOutput(DataPackage dataPackage, ValidatorResponse validatorResponse) {
        // Responses without a report link produce no output at all.
        if(validatorResponse.getReportUri() == null) {
            return;
        }
        JsonService jsonService = new JsonService();
        OutputStream outputStream = null;
        try {
            DataSource ds = dataPackage.getOutput().getDataSource();
            // For browser format, the bare link text goes to the package's own output and the JSON
            // form is sent to standard output instead.
            if(dataPackage.getOutput().getFormat().get() == FormatType.BROWSER) {
                outputStream = ds.getOutputStream();
                // getBytes uses the platform default charset.
                outputStream.write(validatorResponse.getReportUri().toString().getBytes());
                ds = new StdSource(StandardInputOutput.OUT);
            }
            // Writes a one-entry object whose url key holds the report link.
            jsonService.writeObject(Collections.singletonMap("url", validatorResponse.getReportUri()),
                    ds);
        } catch (Exception ex) {
            LOGGER.error("Failed to write output.", ex);
            throw new CLIException(SystemExceptions.FAILED_OUTPUT_FILE, "Failed to write output.", ex);
        } finally {
            // Only the stream opened in the browser branch is closed here; a failure to close is
            // ignored so it cannot replace the outcome of the write.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    //nothing to do
                }
            }
        }
    }
}

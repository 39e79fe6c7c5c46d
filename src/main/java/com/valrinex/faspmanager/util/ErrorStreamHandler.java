/*
 * Collects a child process's stdout and stderr as text for Apache Commons Exec, pumping each
 * stream line by line on its own thread so a full pipe on one stream cannot stall the other. The
 * executor passes the streams in through the setters, then calls start(), and later stop(). stop()
 * waits for both threads and then drains whatever is still readable. Lines are joined with the
 * platform line separator, read failures are added to the error text as stack traces, and the
 * getters return a snapshot of each buffer when called.
 */
package com.valrinex.faspmanager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.exec.ExecuteStreamHandler;

/**
 * This is an async version of the apache executor handler that pumps stdout/stderr on their own threads to prevent block on very large
 * stdout/stderr values
 */
@SuppressWarnings({ "PMD.AvoidDuplicateLiterals" })
public class ErrorStreamHandler implements ExecuteStreamHandler {

	// Both streams must be set before start(), because the reader threads wrap them when they are
	// built there; stop() clears them again.
	private InputStream stderr;

	private InputStream stdout;

	private Thread readOutputThread;

	private Thread readErrorThread;

	// StringBuffer methods are synchronized, so the pump threads can append while a getter reads.
	StringBuffer errorOutput = new StringBuffer();

	StringBuffer standardOutput = new StringBuffer();

	public String getErrorOutput() {
		return this.errorOutput.toString();
	}

	public String getStandardOutput() {
		return this.standardOutput.toString();
	}

	// Nothing is written to the child's stdin.
	@Override
	public void setProcessInputStream(final OutputStream os) throws IOException {

	}

	@Override
	public void setProcessErrorStream(final InputStream is) throws IOException {
		this.stderr = is;
	}

	@Override
	public void setProcessOutputStream(final InputStream is) throws IOException {
		this.stdout = is;
	}

	@Override
	public void start() {
		// Fresh buffers keep a reused handler from carrying output over from an earlier run.
		this.errorOutput = new StringBuffer();
		this.standardOutput = new StringBuffer();

		// The field initializer of the anonymous Runnable creates the reader here in start(), from
		// the value stderr holds at this moment.
		this.readErrorThread = new Thread(new Runnable() {

			// CHECKSTYLE:OFF
			@SuppressWarnings("checkstyle:visibilitymodifier")
			BufferedReader errReader = new BufferedReader(new InputStreamReader(stderr));
			// CHECKSTYLE:ON

			@Override
			public void run() {
				try {
					String nextLine;

					// readLine strips terminators, so input "a\r\nb" is stored as "a", separator,
					// "b", separator; the loop ends when the process closes the stream.
					while ((nextLine = this.errReader.readLine()) != null) {
						ErrorStreamHandler.this.errorOutput.append(nextLine);
						ErrorStreamHandler.this.errorOutput.append(System.getProperty("line.separator"));
					}
				} catch (final IOException e) {
					appendStackTraceToErrorOutput(e);
				}
			}
		});

		this.readErrorThread.start();

		this.readOutputThread = new Thread(new Runnable() {

			// CHECKSTYLE:OFF
			@SuppressWarnings("checkstyle:visibilitymodifier")
			BufferedReader outReader = new BufferedReader(new InputStreamReader(stdout));
			// CHECKSTYLE:ON

			@Override
			public void run() {

				try {
					String nextLine;
					while ((nextLine = this.outReader.readLine()) != null) {
						ErrorStreamHandler.this.standardOutput.append(nextLine);
						ErrorStreamHandler.this.standardOutput.append(System.getProperty("line.separator"));
					}

				} catch (final IOException e) {
					// A failure on stdout is recorded in the error text, not in the standard
					// output.
					appendStackTraceToErrorOutput(e);
				}
			}
		});

		this.readOutputThread.start();
	}

	@Override
	public void stop() {

		// let the pump threads read their streams to the end first
		try {
			// Blocks until both pumps reach end of stream or fail; if interrupted, the flag is
			// restored and draining continues.
			this.readErrorThread.join();
			this.readOutputThread.join();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// now read in all remaining text in the streams
		final BufferedReader errorReader = new BufferedReader(new InputStreamReader(this.stderr));
		final BufferedReader outputReader = new BufferedReader(new InputStreamReader(this.stdout));
		String nextLine;
		try {
			// After the joins the streams are normally at end already, so these loops usually read
			// nothing.
			while ((nextLine = errorReader.readLine()) != null) {
				this.errorOutput.append(nextLine);
				this.errorOutput.append(System.getProperty("line.separator"));
			}

			while ((nextLine = outputReader.readLine()) != null) {
				this.standardOutput.append(nextLine);
				this.standardOutput.append(System.getProperty("line.separator"));
			}

		} catch (final IOException e) {
		}

		this.stdout = null;
		this.stderr = null;
	}

	// The whole trace goes in with one append, so its lines stay together in the error text.
	public void appendStackTraceToErrorOutput(final Exception e) {
		final StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		final String errorText = sw.toString();
		synchronized (this) {
			this.errorOutput.append(errorText);
		}
	}
}

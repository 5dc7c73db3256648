package de.sellero.android.util.concurrency;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Variant of {@link OperationWithTimeout} that supports operations that may
 * throw IOExceptions. The primary difference is that the API of this class
 * enforces handling of these IOExceptions in perform(), whereas
 * {@link OperationWithTimeout} does not.
 */
public class IoOperationWithTimeout<Result> {

	/**
	 * Default timeout of 45000 ms, which is 45 seconds.
	 */
	public static final int TIMEOUT_DEFAULT = 45000;

	private final Callable<Result> callable;
	private final long timeoutInMs;
	private ExecutionException exception;
	private String name;

	public IoOperationWithTimeout(Callable<Result> callable) {
		this.callable = callable;
		this.timeoutInMs = TIMEOUT_DEFAULT;
	}

	public IoOperationWithTimeout(Callable<Result> callable, long timeoutInMs) {
		this.callable = callable;
		this.timeoutInMs = timeoutInMs;
	}

	/**
	 * Human readable identifier for this operation in logs.
	 * @param name
	 *            identifier used in log messages
	 * @return this object to make chaining easier
	 */
	public IoOperationWithTimeout<Result> withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Executes the operation and returns a result.
	 * @return object returned by the operation
	 * @throws IOException
	 *             if an error occurred which was caused by an I/O exception
	 *             thrown by the operation or if there was a timeout
	 */
	public Result perform() throws IOException {
		// The fallback name is only used to label the timing log line. A later withName call still
		// replaces it.
		if (name == null) {
			name = "Operation";
		}
		FutureTask<Result> task = new FutureTask<Result>(callable);
		// Every call starts a new single-thread executor. The callable runs on that thread while
		// the caller blocks for up to timeoutInMs.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(task);
		executor.shutdown();
		long time = System.currentTimeMillis();
		try {
			return task.get(timeoutInMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		} catch (ExecutionException e) {
			this.exception = e;
			// Only an IOException cause is rethrown unwrapped. Any other failure returns null and
			// stays available through getException.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			return null;
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker thread. The callable only stops early if it
			// responds to that interrupt.
			task.cancel(true);
			// A timeout is reported as an IOException subtype, so callers can handle it with the
			// same catch as I/O failures.
			throw new IoTimeoutException(e.getMessage());
		} finally {
			// Runs on every path, including timeout and failure, so the logged time is measured up
			// to the moment perform exits.
			Log.d(this, name + " finished within " +
					(System.currentTimeMillis() - time) + " ms");
		}
	}

	/**
	 * @return exception, if one occurred during execution
	 */
	public ExecutionException getException() {
		return exception;
	}
}

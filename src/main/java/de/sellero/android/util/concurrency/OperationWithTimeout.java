/*
 * Runs a Callable on a new single-thread executor and waits at most the timeout for its result,
 * returning null on interruption, failure or timeout. A failure's ExecutionException is stored so
 * that getException and throwExceptionIfRuntime can inspect it, which is only meaningful after
 * perform has returned.
 */
package de.sellero.android.util.concurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Executor for {@link Callable} tasks with a timeout safeguard. If the task
 * does not finish within the timeout, it is cancelled and null is returned.
 */
public class OperationWithTimeout<Result> {

	public static final int TIMEOUT_DEFAULT = 25000;

	private final Callable<Result> callable;
	private final int timeoutInMs;
	private ExecutionException exception;

	public OperationWithTimeout(Callable<Result> callable) {
		this.callable = callable;
		this.timeoutInMs = TIMEOUT_DEFAULT;
	}

	public OperationWithTimeout(Callable<Result> callable, int timeoutInMs) {
		this.callable = callable;
		this.timeoutInMs = timeoutInMs;
	}

	public Result perform() {
		FutureTask<Result> task = new FutureTask<Result>(callable);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(task);
		// Shutdown only rejects new submissions; the task already handed over still runs, and the
		// worker thread ends when it finishes.
		executor.shutdown();
		try {
			return task.get(timeoutInMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		} catch (ExecutionException e) {
			this.exception = e;
			return null;
		} catch (TimeoutException e) {
			// Interrupts the worker thread; a timeout leaves exception untouched, so callers see
			// null with no stored exception.
			task.cancel(true);
			return null;
		}
	}

	public ExecutionException getException() {
		return exception;
	}

	public void throwExceptionIfRuntime() throws RuntimeException {
		if (exception != null) {
			Throwable cause = exception.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
		}
	}
}

package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the registered callables one after another; a null result cancels the rest of the chain,
 * and the run is cancelled once timeout milliseconds pass.
 */
public class CallableChain {

	public static final String TAG = CallableChain.class.getSimpleName();
	public final int timeout;
	/**
	 * Insertion order is run order; adding the same callable twice keeps only its first position.
	 */
	public final Set<Callable<Boolean>> callables = new LinkedHashSet<>();
	/**
	 * A single thread, so at most one callable runs at a time and submissions run in order.
	 */
	public final ListeningExecutorService executorService = MoreExecutors
			.listeningDecorator(Executors.newSingleThreadExecutor());

	public CallableChain(int timeout) {
		this.timeout = timeout;
	}

	public void add(Callable<Boolean> callable) {
		synchronized (callables) {
			callables.add(callable);
		}
	}

	public void remove(Callable<Boolean> callable) {
		synchronized (callables) {
			callables.remove(callable);
		}
	}

	private ListenableFuture<Boolean> registerCallable(ListenableFuture<Boolean> future, final Callable<Boolean> call) {
		// The parameter b is the result of the previous future in the chain.
		return Futures.transformAsync(future, b -> {
			// If the last chain item returned null cancel, do not call anything else in the chain.
			if (b == null) {
				return Futures.immediateCancelledFuture();
			}
			return executorService.submit(call);
		}, executorService);
	}

	private ListenableFuture<Boolean> registerCallable(ListenableFuture<Boolean> future, Callable<Boolean> callable,
			ExecutorService executorService) {

		// The parameter b is the result of the previous future in the chain.
		// The transformation runs on the given executor, the callable itself on the chain's own executor.
		return Futures.transformAsync(future, b -> {
			// If the last chain item returned null cancel, do not call anything else in the chain.
			if (b == null) {
				return Futures.immediateCancelledFuture();
			}
			return this.executorService.submit(callable);
		}, executorService);
	}

	private ListenableFuture<Boolean> registerPropagatingCallable(ListenableFuture<Boolean> future,
			final Callable<Boolean> call) {
		// This is the same as the other registerCallable but it passes the result of the
		// future into the PropagatingCallable so that it can transform it's result
		return Futures.transformAsync(future, b -> {
			// If the last chain item returned null cancel, do not call anything else in the chain.
			if (b == null) {
				return Futures.immediateCancelledFuture();
			}
			PropagatingCallable propagatingCallable = new PropagatingCallable(call);
			propagatingCallable.setPropagatedResult(b);
			return executorService.submit(propagatingCallable);
		}, executorService);
	}

	private void trigger(SettableFuture<Boolean> settableFuture, ListenableFuture<Boolean> future) {
		// set succeeds only the first time, so the timeout thread is started once per settable
		// future.
		if (settableFuture.set(true)) {
			// Trigger the execution of the chain, and handle timeout if required.
			new Thread(() -> {
				try {
					// A timeout of zero or less cancels the chain unless it has already finished.
					future.get(timeout, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					future.cancel(true);
				} catch (InterruptedException | ExecutionException | CancellationException e) {
					Logger.i(TAG, "Exception raised", e);
				}
			}).start();
		}
	}

	public ListenableFuture<Boolean> executeChain() {
		SettableFuture<Boolean> settableFuture = SettableFuture.create();
		// The head link waits on settableFuture, so nothing runs until trigger sets it.
		ListenableFuture<Boolean> future = registerCallable(settableFuture, Callables.returning(true));
		// The callables are read into the chain under the lock; later adds or removes do not
		// affect this run.
		synchronized (callables) {
			for (Callable<Boolean> call : callables) {
				future = registerCallable(future, call);
			}
		}
		trigger(settableFuture, future);
		// Callers cancelling the returned future do not cancel the chain; only the timeout does.
		return Futures.nonCancellationPropagating(future);
	}

	public ListenableFuture<Boolean> executeChain(ExecutorService executorService) {
		SettableFuture<Boolean> settableFuture = SettableFuture.create();
		ListenableFuture<Boolean> future = registerCallable(settableFuture, Callables.returning(true), executorService);
		synchronized (callables) {
			for (Callable<Boolean> call : callables) {
				// Transforms run on the given executor, but every callable still runs on the
				// chain's own thread.
				future = registerCallable(future, call, executorService);
			}
		}
		trigger(settableFuture, future);
		return Futures.nonCancellationPropagating(future);
	}

	/**
	 * Similar to {@code executeChain}, but each registered callable is wrapped in a {@link PropagatingCallable}
	 * that receives the result of the previous callable in the chain.
	 */
	public ListenableFuture<Boolean> executePropagatingChain() {
		SettableFuture<Boolean> settableFuture = SettableFuture.create();
		ListenableFuture<Boolean> future = registerCallable(settableFuture, Callables.returning(true));
		synchronized (callables) {
			for (Callable<Boolean> call : callables) {
				// A false result does not stop this chain; it is passed on, so every later link
				// yields false.
				future = registerPropagatingCallable(future, call);
			}
		}
		trigger(settableFuture, future);
		return Futures.nonCancellationPropagating(future);
	}

	/**
	 * Wraps a callable and transforms its return value based on the value from the previous callable:
	 * if the previous result was false, or the wrapped callable returns null, the result is false.
	 *
	 * Pass the callable that you need to transform the results of to the constructor.
	 */
	public static class PropagatingCallable implements Callable<Boolean> {

		public final Callable<Boolean> call;
		// set the default as true. The chain will set the results of the previous callable on this object.
		public Boolean propagatedResult = true;

		public PropagatingCallable(Callable<Boolean> call) {
			this.call = call;
		}

		public Boolean getPropagatedResult() {
			return propagatedResult;
		}

		public void setPropagatedResult(Boolean propagatedResult) {
			this.propagatedResult = propagatedResult;
		}

		@Override
		public Boolean call() throws Exception {
			Boolean result = call.call();
			// The wrapped callable always runs, even after a false. Example: previous false and
			// call returns true gives false; previous true and call returns null gives false.
			if (result == null || !propagatedResult) {
				return false;
			}
			return result;
		}
	}
}

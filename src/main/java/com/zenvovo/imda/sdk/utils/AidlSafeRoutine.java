/*
 * Runs one IPC call and catches a fixed set of binder and runtime exceptions, plus
 * MdaSdkInternalException, logging each one through MdaSdkLogger.x. The overloads differ only in
 * their failure handling. They either swallow the error, run a caller-supplied fallback, return a
 * default, run the fallback and then rethrow as MdaSdkException, or return null. Exceptions
 * outside the list, and Errors, are not caught and reach the caller.
 */
package com.zenvovo.imda.sdk.utils;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;

import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.exceptions.MdaSdkInternalException;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;

public class AidlSafeRoutine {
	
	/**
	 * Unlike the IPC routines, a fallback may throw MdaSdkException, and the overloads that accept
	 * one let it propagate.
	 */
	public interface IMdaSdkRoutine {
		void run() throws MdaSdkException;
	}
	public interface IAidlVoidRoutine {
		void run() throws RemoteException, MdaSdkInternalException;
	}
	/**
	 * Same shape as IAidlNonNullRoutine. The separate type states whether null is acceptable and
	 * picks the overload that gives null no special handling.
	 */
	public interface IAidlNullableRoutine<R> {
		R run() throws RemoteException, MdaSdkInternalException;
	}
	public interface IAidlNonNullRoutine<R> {
		R run() throws RemoteException, MdaSdkInternalException;
	}


	// Syntax sugar for wrapping IPC calls implicitly handling the errors they can throw
	public static void run (IAidlVoidRoutine routine) {
		try {
			routine.run();
		} catch (SecurityException
				| BadParcelableException
				| IllegalArgumentException
				| NullPointerException
				| IllegalStateException
				| NetworkOnMainThreadException
				| UnsupportedOperationException
				| RemoteException
				| MdaSdkInternalException e) {
			// only log the error - it does not affect the client behavior
			MdaSdkLogger.x(e);
		}
	}
	
	// More permissive version that can be given a fallback block that will run when an exception occurs.
	public static void run (IAidlVoidRoutine routine, IMdaSdkRoutine sdkFallback) 
			throws MdaSdkException {		
		try {
			routine.run();
		} catch (SecurityException
				| BadParcelableException
				| IllegalArgumentException
				| NullPointerException
				| IllegalStateException
				| NetworkOnMainThreadException
				| UnsupportedOperationException
				| RemoteException
				| MdaSdkInternalException e) {

			if (sdkFallback != null) { sdkFallback.run(); }
			MdaSdkLogger.x(e);			
		}
	}
	
	//
	// A null result from the IPC call is replaced with the default value
	//
	public static <R> R run (IAidlNonNullRoutine<R> routine, R defaultReturnValue) {
	 	try {
	 		R re = routine.run();
	 		// A null result and a failed call look the same to the caller: both yield
	 		// defaultReturnValue.
	 		return re != null ? re : defaultReturnValue;
		} catch (SecurityException
				| BadParcelableException
				| IllegalArgumentException
				| NullPointerException
				| IllegalStateException
				| NetworkOnMainThreadException
				| UnsupportedOperationException
				| RemoteException
				| MdaSdkInternalException e) {
			MdaSdkLogger.x(e);
			return defaultReturnValue;
		}
	}
	
	public static <R> R run (IAidlNonNullRoutine<R> routine, IMdaSdkRoutine sdkFallback) throws MdaSdkException {
	 	try {
	 		R re = routine.run();
	 		// If the fallback returns normally, null is still returned.
	 		if (re == null) { sdkFallback.run(); }
	 		return re;
		} catch (SecurityException
				| BadParcelableException
				| IllegalArgumentException
				| NullPointerException
				| IllegalStateException
				| NetworkOnMainThreadException
				| UnsupportedOperationException
				| RemoteException
				| MdaSdkInternalException e) {
			
			MdaSdkLogger.x(e);
			
			// If the fallback throws, that exception escapes instead. Otherwise the original cause
			// is rethrown wrapped in MdaSdkException, so this overload never returns normally
			// after an error.
			sdkFallback.run();
			throw new MdaSdkException(e);
		}
	}
		
    //
    // Results from IPC call may be null
    //
	public static <R> R run (IAidlNullableRoutine<R> routine) {
	 	try {
	 		return routine.run();
		} catch (SecurityException
				| BadParcelableException
				| IllegalArgumentException
				| NullPointerException
				| IllegalStateException
				| NetworkOnMainThreadException
				| UnsupportedOperationException
				| RemoteException
				| MdaSdkInternalException e) {
			MdaSdkLogger.x(e);
			// The caller cannot tell this null from a null returned by the IPC call itself.
			return null;
		}
	}
}

package com.ixravio.ion.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utilities to help assist CernRequests
 */
final public class RequestHelper {

    public static final String TAG = RequestHelper.class.getSimpleName();
    /**
     * Both sets are shared, mutable and public. Every reader and writer must synchronize on the
     * set itself, as the methods below do. Being hash sets, they store a request that is already
     * present by equals only once.
     */
    public static final Set<CernRequest<?>> failedRequests = new HashSet<>();
    public static final Set<CernRequest<?>> notConnectedRequests = new HashSet<>();

    /**
     * @param context Context interface - usually an Activity or Application
     * @return the application name as defined in its Manifest
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // If we can't find the application info, do nothing.
        }

        // When the package lookup fails, "(unknown)" is returned instead of a label.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /**
     * Checks if the device currently has network connectivity or not
     *
     * @return true if device has network connectivity, else false
     */
    public static boolean isConnected(Context context) {
        // False is returned both when no ConnectivityManager is available and when there is no
        // active network.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }

    /**
     * Checks if the response indicated a bad network error or not
     *
     * @param error The response error wherein the status code will be checked
     * @return true if the response (based on the status code) indicated a bad network error in which case the request can be saved
     */
    public static boolean isCommunicationError(VolleyError error) {
        // A null error, or one with no network response at all, counts as a communication error.
        // Any error that carries a response does not, whatever its status.
        return error == null || error.networkResponse == null;
    }

    /**
     * Checks if the response indicated a server (>=500) error
     *
     * @param error The response error wherein the status code will be checked
     * @return true if the response (based on the status code) indicated a server error in which case the request can be saved for retry
     */
    public static boolean isServerError(VolleyError error) {
        // Unlike isCommunicationError, this does not accept a null error; it fails on the field
        // access.
        final NetworkResponse networkResponse = error.networkResponse;
        // "> 499" means any status from 500 up. 4xx responses and errors with no response return
        // false.
        return networkResponse != null && networkResponse.statusCode > 499;
    }

    /**
     * Adds the failed request to our queue of requests to try again at an appropriate time
     *
     * @param request The failed request in question
     */
    public static void addFailedRequest(final CernRequest<?> request) {
        synchronized (failedRequests) {
            failedRequests.add(request);
        }
    }

    /**
     * Adds the request that failed only due to no network connectivity to try again at a later point
     * in time
     *
     * @param cernRequest The failed request in question
     */
    public static void addNotConnectedRequest(CernRequest<?> cernRequest) {
        synchronized (notConnectedRequests) {
            notConnectedRequests.add(cernRequest);
        }
    }

    /**
     * Cancels and removes the failed requests (due to network connectivity or server error) from the queue of requests that need to be tried again
     *
     * @param tag The request tag
     */
    public static void cancelPendingFailedRequests(final String tag) {
        //cancel requests that failed only due to not connected to network
        synchronized (notConnectedRequests) {
            // This method holds the notConnectedRequests lock while it takes the failedRequests
            // lock. Other code that needs both should take them in this same order, or two threads
            // could deadlock.
            Iterator<CernRequest<?>> iter = notConnectedRequests.iterator();
            while(iter.hasNext()) {
                CernRequest<?> notConnectedRequest = iter.next();
                // The tag must not be null. Requests whose own tag is null never match, because
                // equals is called on the given tag.
                if (tag.equals(notConnectedRequest.getTag())) {
                    notConnectedRequest.cancel();
                    //don't remove if it is not canceled correctly
                    if (notConnectedRequest.isCanceled()) {
                        // Removal goes through the iterator, since removing from the set directly
                        // while iterating would throw ConcurrentModificationException.
                        iter.remove();
                    }
                }
            }

            //cancel requests that failed due to server error
            synchronized (failedRequests) {
                iter = failedRequests.iterator();
                while (iter.hasNext()) {
                    CernRequest<?> failedRequest = iter.next();
                    if (tag.equals(failedRequest.getTag())) {
                        failedRequest.cancel();
                        //don't remove if it is not canceled correctly
                        if (failedRequest.isCanceled()) {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears and returns a copy of the saved unsuccessful requests
     *
     * @return a copy of the cleared unsuccessful requests
     */
    public static Collection<CernRequest<?>> clearFailedRequests() {
        final Collection<CernRequest<?>> copy = new ArrayList<>();

        // Copy and clear happen under one lock, so a request added concurrently is either in the
        // returned copy or stays in the set. The result is a new list, empty when nothing was
        // saved, and later changes to the set do not affect it.
        synchronized (failedRequests) {
            if (!failedRequests.isEmpty()) {
                copy.addAll(failedRequests);
                failedRequests.clear();
            }
        }

        return copy;
    }

    /**
     * Clears and returns a copy of the unsuccessful requests for which the device was not connected
     * to the network
     *
     * @return a copy of the cleared unsuccessful requests for which the device was not connected
     *         to the network
     */
    public static Collection<CernRequest<?>> clearNotConnectedRequests() {
        final Collection<CernRequest<?>> copy = new ArrayList<>();

        // This uses the same copy-and-clear under one lock as clearFailedRequests. An empty list
        // is returned when nothing was saved.
        synchronized (notConnectedRequests) {
            if (!notConnectedRequests.isEmpty()) {
                copy.addAll(notConnectedRequests);
                notConnectedRequests.clear();
            }
        }

        return copy;
    }

}

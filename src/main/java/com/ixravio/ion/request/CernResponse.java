package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * The result of a CernRequest: the parsed body together with the status, headers and raw response
 * it came from. CernRequest.parseNetworkResponse fills it in.
 */
public class CernResponse<T> {
    public T data;
    public int statusCode;
    public Map<String, String> headers;
    public NetworkResponse response;
    public CernRequest<T> request;

    public CernResponse() {
    }
}

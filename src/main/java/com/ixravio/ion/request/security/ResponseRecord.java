package com.ixravio.ion.request.security;

import java.util.Map;

/**
 * A recorded exchange as written by RecordingExecutorDelivery and read back by DiskNetwork: the
 * status and the headers of both sides. The bodies are kept beside it in ".request" and ".reply"
 * files.
 */
public class ResponseRecord {
    public int statusCode;
    public Map<String, String> requestHeaders;
    public Map<String, String> responseHeaders;
}

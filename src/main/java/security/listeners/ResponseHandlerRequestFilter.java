/*
 * A shared Volley request filter that passes each request it is given to
 * IonCommonResponseHandler.acceptRequest.
 */
package security.listeners;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixravio.ion.security.IonCommonResponseHandler;

public final class ResponseHandlerRequestFilter implements RequestQueue.RequestFilter {
    public static final ResponseHandlerRequestFilter instance = new ResponseHandlerRequestFilter();

    private ResponseHandlerRequestFilter() {
    }

    @Override
    public final boolean apply(Request request) {
        IonCommonResponseHandler.acceptRequest(request);
        // Returning true matches every request, so any queue call that uses this filter applies to
        // all of them.
        return true;
    }
}

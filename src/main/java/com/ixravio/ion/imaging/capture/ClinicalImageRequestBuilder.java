package com.ixravio.ion.imaging.capture;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonAuthnApplication;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * Helper class to build the Image post requests
 */
@Instrumented
public final class ClinicalImageRequestBuilder {
    /**
     * Base URL, then the URL-encoded content type, then "store".
     */
    public static final String STORE_RESOURCE = "%s/%s/store";
    /**
     * Generated once when the class loads and shared by every request. The entity and
     * MultipartRequest must get the same value so the body's boundaries match the declared one.
     */
    public static final String FORM_BOUNDARY = MultipartRequest.generateBoundary();

    /**
     * Constructs a volley Request based on the input parameters.
     * 
     * @param photo
     *            photo data.
     * @param imageName
     *            image name.
     * @param contentType
     *            clinical image catalog content type key.
     * @param userId
     *            user Id.
     * @param encounterId
     *            encounter Id.
     * @param responseListener
     *            ION response listener.
     * @param ionActivityContext
     *            activity context.
     * @return Volley {@link com.android.volley.Request}.
     */
    public static MultipartRequest buildRequest(
            final ByteArrayOutputStream photo,
            final String imageName,
            final String contentType,
            final String userId,
            final String encounterId,
            CernResponseListener<CernResponse<String>> responseListener,
            Context ionActivityContext) {

        // create the multi-part entity
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.setBoundary(FORM_BOUNDARY);

        // add the image binary data as a part
        entity.addBinaryBody("media_content", photo.toByteArray(),
                ContentType.create("image/jpeg"), "media_content.jpg");

        // add the image information as a JSONObject part
        Map<String, String> params = new HashMap<>();
        params.put("contentTypeKey", contentType);
        params.put("name", imageName);
        params.put("personId", userId);

        // encounterId is left out when it is null, whitespace-only or exactly "0".
        if (encounterId != null && encounterId.trim().length() > 0 && !encounterId.equals("0")) {
            params.put("encounterId", encounterId);
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        entity.addBinaryBody("media_attributes",
                JSONObjectInstrumentation.toString(new JSONObject(params)).getBytes(),
                ContentType.create("application/json"),
                "meta.json");

        HttpEntity httpEntity = entity.build();

        // The whole body is built in memory, copying the photo bytes again before the request is
        // created.
        ByteArrayOutputStream postBody = new ByteArrayOutputStream();
        try {
            httpEntity.writeTo(postBody);
        } catch (IOException e) {
            Logger.e(ClinicalImageRequestBuilder.class.getSimpleName(), "Error generating request data: " + e);
            // Callers receive null instead of a request when the body cannot be written.
            return null;
        }

        // The content type is encoded only for the path. The JSON part carries it unencoded.
        String url = String.format(STORE_RESOURCE,
                IonAuthnApplication.getInstance().getBaseUrl(),
                Uri.encode(contentType));


        MultipartRequest multipartRequest = new MultipartRequest(FORM_BOUNDARY,
                ClinicalImageRequestBuilder.class.getSimpleName(),
                Request.Method.POST, url, responseListener, postBody.toByteArray(), ionActivityContext);

        // The session is attached to this request as an explicit Cookie header.
        multipartRequest.addHeader("Cookie", "_ion_server_session=" + IonSecurityRequestHelper.getSessionId());
        // Keeps Volley from storing this upload's response in its cache.
        multipartRequest.setShouldCache(false);

        return multipartRequest;
    }
}

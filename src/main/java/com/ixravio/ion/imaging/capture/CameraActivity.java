/*
 * Activity that hosts the camera fragment, keeps the last captured JPEG bytes and uploads them as
 * a multipart request when the user accepts, optionally after an image details dialog picks
 * category and notes. Its CameraConfiguration comes from the launching intent; when
 * demographicsVisible is set, each authenticated resume loads a patient banner and failures show
 * an error fragment whose retry reloads it. Each successful upload adds a media id to the
 * RESULT_OK intent. onPictureTaken must run before accept, or the upload reports an error.
 */
package com.ixravio.ion.imaging.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.ion.webview.WebViewListenerBase;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

@Instrumented
public class CameraActivity extends IonAuthnActivity
        implements CameraFragment.CameraFragmentListener, ImageDetailsDialogFragment.ImageDetailsDialogListener, IonErrorFragment.RetryListener {

    /**
     * Lets onCreate find a fragment already restored after recreation so a second one is not
     * added.
     */
    public static final String CAMERA_FRAGMENT_TAG = "CAMERA_FRAGMENT_TAG";
    public static final String IMAGE_INFO_DIALOG_TAG = "IMAGE_INFO_DIALOG";
    /**
     * Passed by show to startActivityForResult; the caller matches it when the result with media
     * identifiers arrives.
     */
    public static final int REQUEST_CODE = 1;

    /**
     * Read from the intent extras in onCreate; stays null when the intent carries none.
     */
    public CameraConfiguration configuration;
    public CameraFragment cameraFragment;

    /**
     * Both views are looked up only when the configuration asks for demographics; a null web view
     * turns off all banner handling in resume, pause and destroy.
     */
    public View demographicsContainer;
    public IonWebView demographicsWebView;

    /**
     * Set by onPictureTaken and cleared once uploadImage has tried to build a request, so each
     * picture is sent at most once.
     */
    public ByteArrayOutputStream capturedImage;
    /**
     * Grows by one id per successful upload and is sent in full with each result, so the caller
     * gets every id from this session.
     */
    public ArrayList<String> mediaIdentifiers = new ArrayList<>();

    /**
     * Starts a camera activity to take a picture.
     *
     * @param activity The activity that is launching the camera activity
     * @param configuration Camera configuration information
     */
    public static void show(Activity activity, CameraConfiguration configuration) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("CAMERA_CONFIGURATION_KEY", configuration);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            configuration = bundle.getParcelable("CAMERA_CONFIGURATION_KEY");

            if (configuration != null && configuration.demographicsVisible) {
                demographicsContainer = findViewById(R.id.demographics_container);
                demographicsContainer.setVisibility(View.VISIBLE);
                demographicsWebView = findViewById(R.id.demographics_webview);
                demographicsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // The camera fragment lives in the framework fragment manager, while the details dialog
        // uses the support manager.
        android.app.FragmentManager fragmentManager = getFragmentManager();
        // When a fragment with this tag already exists, cameraFragment stays null and no listener
        // is attached here.
        if (fragmentManager.findFragmentByTag(CAMERA_FRAGMENT_TAG) == null) {
            cameraFragment = new CameraFragment();
            cameraFragment.addCameraFragmentListener(this);

            if(bundle != null) {
                // The whole extras bundle, configuration included, becomes the fragment's
                // arguments.
                cameraFragment.setArguments(bundle);
            }

            // The saved-state check is made on the support manager though the commit goes to the
            // framework manager; when it reports saved state nothing is added.
            if(!getSupportFragmentManager().isStateSaved()) {
                fragmentManager.beginTransaction().add(R.id.camera_view, cameraFragment, CAMERA_FRAGMENT_TAG).commit();
            }
        }
    }

    @Override
    public void onAuthnResume() {
        super.onAuthnResume();

        if (demographicsWebView != null) {
            // A fresh listener is set on every resume because onPause clears it.
            DemographicsWebViewListener webViewListener = new DemographicsWebViewListener() {
                @Override
                public void onHttpStatusResponse(int statusCode) {
                    dialogs.hideProgressDialog();
                    // Both OK and an unhandled connection error count as a loaded banner. Any other
                    // status shows an error fragment whose retry calls onRetry.
                    if (statusCode == HttpURLConnection.HTTP_OK || statusCode == IonWebViewClient.UNHANDLED_CONNECTION_ERROR) {
                        demographicsContainer.setVisibility(View.VISIBLE);
                    }
                    else {
                        // For example 408 maps to NO_CONNECTION and 500 to SYSTEM_ERROR.
                        IonError ionError = IonError.forHttpStatusCode(statusCode);
                        IonErrorFragment.showErrorFragment(CameraActivity.this, ionError);
                        // Clears the page behind the error fragment; onRetry loads the banner
                        // again.
                        demographicsWebView.loadUrl("about:blank");
                    }
                }
            };
            demographicsWebView.setWebViewListener(webViewListener);
            loadDemographicsWebview();
        }
    }

    /**
     * Tests for intent extras rather than for the configuration itself; the id returned may still
     * be null if the configuration holds none.
     */
    private String getPatientId() {
        if (getIntent().getExtras() != null) {
            return configuration.getPatientId();
        }
        else {
            Logger.e(CameraActivity.class.getSimpleName(), "Could not get the current patient id");
            return null;
        }
    }

    private String getEncounterId() {
        if (getIntent().getExtras() != null) {
            return configuration.getEncounterId();
        }
        else {
            Logger.e(CameraActivity.class.getSimpleName(), "Could not get the current encounter id");
            return null;
        }
    }

    /**
     * Keeps the captured image for a later upload
     */
    @Override
    public void onPictureTaken(ByteArrayOutputStream capturedImage) {
        // Replaces any earlier picture; only the latest one is uploaded.
        this.capturedImage = capturedImage;
    }

    /**
     * Show the ImageInfoDialog if needed, upload picture otherwise
     */
    @Override
    public void onAcceptPressed() {
        // Without the details dialog the upload uses the configured content type as category and
        // empty notes.
        if (!configuration.isShowImageDetailsDialog()) {
            uploadImage(configuration.getContentType(), "");
            return;
        }

        if (getSupportFragmentManager().findFragmentByTag(IMAGE_INFO_DIALOG_TAG) != null) {
            // Bail out - Dialog is already showing, ignore request
            return;
        }

        ImageDetailsDialogFragment infoDialog = new ImageDetailsDialogFragment();
        infoDialog.addImageDetailsDialogListener(this);
        // The large_layout resource picks between a floating dialog and a fragment added over the
        // whole content view.
        boolean largePortraitLayout = getResources().getBoolean(R.bool.large_layout);

        if (largePortraitLayout) {
            infoDialog.show(getSupportFragmentManager(), IMAGE_INFO_DIALOG_TAG);
        } else {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            // Fragment open transition
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // When isStateSaved() returns true, nothing is committed and this accept press shows nothing.
            if (!getSupportFragmentManager().isStateSaved()) {
                // Add the dialog over the content view and put it on the back stack
                ft.add(android.R.id.content, infoDialog, IMAGE_INFO_DIALOG_TAG);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * Does nothing
     */
    @Override
    public void onRejectPressed() { }

    @Override
    public void onPause() {
        // Stops loading, drops the listener and blanks the page so no status callback reaches the
        // paused activity; onAuthnResume installs a new listener and reloads.
        if (demographicsWebView != null) {
            demographicsWebView.stopLoading();
            demographicsWebView.setWebViewListener(null);
            demographicsWebView.loadUrl("about:blank");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaches the web view from its container before destroying it; the container is cast to
        // FrameLayout here.
        if(demographicsWebView != null) {
            ((FrameLayout) demographicsContainer).removeView(demographicsWebView);
            demographicsWebView.destroy();
        }

        // Builds the message from JSON text with unquoted keys, which Gson's lenient parsing
        // accepts, and sends it each time onDestroy runs.
        JSMessage jsMessage = GsonInstrumentation.fromJson(new Gson(), "{messageType: \"cameraDismissed\", action: \"ionClient.message.notify\"}", JSMessage.class);
        JSMessageInterface.sendResponse(this, null, jsMessage);

        super.onDestroy();
    }

    @Override
    public void onImageInfoSelected(String imageType, String parameters) {
        uploadImage(imageType, parameters);
    }

    @Override
    public void onRetry() {
        this.loadDemographicsWebview();
    }

    /**
     * Resets the camera and shows progress, then either sends the request or, when there is no
     * picture or no request, reports an error and hides progress itself.
     */
    private void uploadImage(String mediaCategory, String notes) {
        if (cameraFragment != null) {
            cameraFragment.reset();
        }
        getDialogs().showProgressDialog();

        CernResponseListenerImpl<CernResponse<String>> listener = new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Status is 0 when the error carries no network response; only 409 gets its own
                // message in showUploadError.
                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                showUploadError(statusCode);
            }

            @Override
            public void onRequestFinished() {
                CameraActivity.this.getDialogs().hideProgressDialog();
                Logger.i(getClass().getSimpleName(), "Image upload finished.");
            }

            @Override
            public void onNoContent(CernResponse<String> response) {
                showUploadError(0);
            }

            @Override
            public void onResponse(CernResponse<String> response) {
                super.onResponse(response);
                Gson gson = new Gson();
                String jsonMediaObject = response.data;
                // The response body is read as a MediaObject and its id is added to the activity
                // result.
                MediaObject mediaObject = GsonInstrumentation.fromJson(gson, jsonMediaObject, MediaObject.class);

                setResultIntent(mediaObject.getId());

                String patientId = getPatientId();

                if (patientId != null) {
                    // The patient id is placed inside the JSON text as a quoted string.
                    String imageCapturedMessage = "{messageType: \"imageCaptured\", action: \"ionClient.message.notify\", metaData: { patientId: \"" + patientId + "\"}}";
                    JSMessage message = GsonInstrumentation.fromJson(gson, imageCapturedMessage, JSMessage.class);
                    JSMessageInterface.sendResponse(CameraActivity.this, null, message);
                }

                // Otherwise the activity stays open for more pictures and later ids join the same
                // result list.
                if (configuration.shouldDismissImmediate()) {
                    finish();
                }
            }
        };

        // No picture was taken or it was already sent, so the upload fails at once.
        if (capturedImage == null) {
            showUploadError(0);
            getDialogs().hideProgressDialog();
        }
        else {
            MultipartRequest request = ClinicalImageRequestBuilder.buildRequest(capturedImage, notes, mediaCategory,
                    getPatientId(), getEncounterId(), listener, this);

            if (request != null) {
                addRequest(request);
            }
            else {
                Logger.e(CameraActivity.class.getSimpleName(), "The upload request could not be generated.");
                showUploadError(0);
                getDialogs().hideProgressDialog();
            }

            // Cleared whether or not a request was built, so a second accept without a new picture
            // reports an error.
            capturedImage = null; // Free memory after the request is complete
        }
    }

    private void showUploadError(int statusCode) {
        // 409 selects the transaction error text; any other code, including 0, selects the generic
        // upload error.
        String errorMessage = statusCode == HttpURLConnection.HTTP_CONFLICT ?
                getString(R.string.upload_transaction_error) : getString(R.string.upload_error);

        getDialogs().showError(getString(R.string.upload_error_title), errorMessage, getString(R.string.alert_confirm), null, null, null, null, null);
    }

    private void loadDemographicsWebview() {
        // Display progress dialog and remove existing error screen if present
        dialogs.showProgressDialog();
        IonErrorFragment.removeErrorFragment(this);

        String url = String.format("%s/patients/%s/banner.html?hide_disclosure_indicator=true", getBaseUrl(), getPatientId());
        String encounterId = getEncounterId();

        // The encounter is appended only when present and not "0": for id 77 the url gains
        // &encounter_id=77, for 0 it gains nothing.
        if (encounterId != null && !encounterId.equals("0")) {
            url = url + "&encounter_id=" + encounterId;
        }

        demographicsWebView.loadUrl(url);
    }

    private void setResultIntent(String mediaIdentifier) {
        mediaIdentifiers.add(mediaIdentifier);

        Intent data = new Intent();
        data.putStringArrayListExtra("mediaIdentifier", mediaIdentifiers);

        // Set the result
        setResult(RESULT_OK, data);
    }

    /**
     * The private constructor means only code inside CameraActivity, such as the anonymous
     * listener in onAuthnResume, can create one.
     */
    public static class DemographicsWebViewListener extends WebViewListenerBase {
        private DemographicsWebViewListener() {}
    }
}

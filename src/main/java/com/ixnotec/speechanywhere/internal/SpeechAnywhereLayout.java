/*
 * Vertical LinearLayout that hosts app content and a speech bar, and passes most public calls
 * straight to its VuiControllerImplementation. After inflation, createUiView can wrap every
 * existing child in a weighted FrameLayout/LinearLayout pair and append the speech bar below it,
 * depending on the manager's settings. Key and touch events are offered to that speech bar before
 * normal dispatch. The implementation field must be assigned before the delegating methods run;
 * only onDetachedFromWindow, onInterceptTouchEvent, onMeasure and setTag check it for null.
 */
package com.ixnotec.speechanywhere.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixnotec.speechanywhere.CommandPlaceholder;
import com.ixnotec.speechanywhere.CommandSet;
import com.ixnotec.speechanywhere.internal.ui.SpeechContainerView;

public class SpeechAnywhereLayout extends LinearLayout {

    /**
     * Document state codes; this class defines them but does not read them.
     */
    public static final int DOCUMENT_STATE_UNDEFINED = 0;
    public static final int DOCUMENT_STATE_CORRECTED = 1;
    public static final int DOCUMENT_STATE_UNCORRECTED = 2;

    /**
     * Set only by createUiView when the manager reports a speech bar; it stays null otherwise, and
     * then the key and touch overrides fall back to plain LinearLayout behaviour.
     */
    public SpeechContainerView uiView;
    /**
     * Set true by rearrangeChildViews whenever it moves at least one child into the inner wrapper;
     * nothing in this class clears it.
     */
    public boolean requestLayout = false;
    /**
     * Zero means no id has been generated yet; see getVuiControllerID.
     */
    public int vuiControllerID = 0;
    public VuiControllerImplementation implementation;

    public SpeechAnywhereLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeechAnywhereLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpeechAnywhereLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
    }

    @Deprecated
    public void addFilter(final String filterName, final String filterValue) {
        implementation.addFilter(filterName, filterValue);
    }

    /**
     * Assigning before sending means sendCommandPlaceholders runs after the new placeholders are
     * stored; assignCommandSets keeps the same order.
     */
    public void assignCommandPlaceholders(CommandPlaceholder[] placeholders) {
        implementation.assignCommandPlaceholders(placeholders);
        implementation.sendCommandPlaceholders();
    }

    public void assignCommandSets(CommandSet[] commandSets) {
        implementation.assignCommandSets(commandSets);
        implementation.sendCommandSets();
    }

    public void close() {
        implementation.close();
    }

    /**
     * An empty URL closes and also releases the web bridge. Any other URL goes through
     * close(serviceUrl, 0), so the implementation receives the context tag as the string "0".
     */
    public void close(String serviceUrl) {
        if (serviceUrl.isEmpty()) {
            implementation.close();
            implementation.releaseWebBridge();
        } else {
            close(serviceUrl, 0);
        }
    }

    public void close(String serviceUrl, int contextTag) {
        implementation.close(serviceUrl, String.valueOf(contextTag));
    }

    /**
     * The Context must be an Activity, or the cast throws ClassCastException. createUiView returns
     * early when onFinishInflate already built the wrapper, so the children are not wrapped twice.
     * Ends by telling every global GUI listener to hide the speech bar.
     */
    public void createUIViewAfterInflate() {
        if (!isInEditMode()) {
            createUiView(getContext());
            implementation.onActivityResumed((Activity) getContext());
            SpeechAnywhereManager.getInstance().getSdkCore().getGlobalGuiControl().RaiseHideSpeechBar();
        }
    }

    public void createUiView(final Context context) {

        // Nothing is wrapped unless a speech bar or correction mode is enabled; the id lookup
        // makes repeated calls return without changes.
        if (SpeechAnywhereManager.getInstance().hasSpeechBar() || SpeechAnywhereManager.getInstance().IsCorrectionModeEnabled()) {
            FrameLayout wrapper = (FrameLayout) this.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_internal_framelayout_wrapper);
            if (wrapper != null) {
                return;  // Wrapper already exists!
            }

            // Wrapper not found, so create it and move all children under it...
            wrapper = new FrameLayout(context);
            wrapper.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_internal_framelayout_wrapper);
            // Height 0 with weight 1 lets the wrapper take all vertical space left after the
            // speech bar, which is added later with WRAP_CONTENT height.
            final LayoutParams contentWrapperLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);

            // Move (their) content into new wrapper LL...
            LinearLayout wrapper2 = new LinearLayout(context);
            wrapper2.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_internal_linearlayout_wrapper);
            // Uses the same orientation as this layout (VERTICAL from the constructors), so moved
            // children keep their stacking direction.
            wrapper2.setOrientation(this.getOrientation());
            wrapper.addView(wrapper2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // The wrapper must be attached before rearrangeChildViews, which finds the inner
            // wrapper by id through this layout and skips the outer one when moving children.
            addView(wrapper, contentWrapperLayoutParams);

            rearrangeChildViews(context);

            // Now add the speech bar
            if (SpeechAnywhereManager.getInstance().hasSpeechBar()) {

                // Create speech bar container...
                uiView = new SpeechContainerView(context, implementation);
                // The web container is added to the FrameLayout after the inner wrapper, so it is
                // drawn on top of the moved content.
                wrapper.addView(uiView.webContainer);

                final RelativeLayout.LayoutParams speechBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Added after the wrapper, the speech bar becomes the last, bottom child of this
                // vertical layout.
                addView(uiView, speechBarLayoutParams);
            }
        }
    }

    /**
     * While the speech bar's web container is visible, it sees key events before the input method;
     * only events it does not consume reach normal pre-IME dispatch.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (uiView != null) {
            if (uiView.webContainer.isVisibleContainer()) {
                if (uiView.webContainer.dispatchKeyEvent(event)) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * PROPAGATE hands the event to normal dispatch, TRUE reports it as consumed, and any other
     * result returns false without dispatching to the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (uiView != null) {
            SpeechContainerView.TouchResult result = uiView.dispatchTouch(ev);
            if (result == SpeechContainerView.TouchResult.PROPAGATE) {
                return super.dispatchTouchEvent(ev);
            } else {
                return result == SpeechContainerView.TouchResult.TRUE;
            }
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public String getDocumentMetadata(String name) {
        return implementation.getDocumentMetadata(name);
    }

    public String getLanguage() {
        return implementation.getLanguage();
    }

    public String getTopic() {
        return implementation.getTopic();
    }

    /**
     * generateViewId never returns 0 (its ids fall in 1..0x00FFFFFF), so an id is generated on the
     * first call and reused afterwards.
     */
    public int getVuiControllerID() {
        if (vuiControllerID == 0) {
            vuiControllerID = generateViewId();
        }
        return vuiControllerID;
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (implementation != null) {
            implementation.handleDetachedFromWindow();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            createUiView(getContext());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception happens only when an EditText in this layout holds focus and the
        // implementation both finds a view at the touch point and handles the event. Returning
        // true takes the rest of the gesture away from the children.
        if (super.findFocus() instanceof EditText) {
            if (implementation != null && implementation.findViewAtEvent(ev) != null && implementation.handleTouchEvent(ev)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("WrongCall")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, so this layout's measured size is already set when the
        // implementation is notified.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (implementation != null) {
            implementation.handleMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void open() {
        open("");
    }

    public void open(String serviceUrl) {
        implementation.open(serviceUrl);
    }

    /**
     * Moves every direct child except the outer wrapper, the speech bar and the correction layout
     * into the inner LinearLayout. It does nothing if the inner wrapper has not been created.
     */
    public void rearrangeChildViews(Context context) {
        View wrapper = findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_internal_framelayout_wrapper);
        View wrapper2 = findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_internal_linearlayout_wrapper);
        View _correctionUi = findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout);

        if (wrapper2 != null && wrapper2 instanceof LinearLayout) {
            LinearLayout wrapper2_LatLay = (LinearLayout) wrapper2;
            // Example with children [A, B, wrapper]: A is moved at i=0 and i drops back, so B, now
            // at index 0, is moved too. The wrapper, now at index 0, is skipped, and the loop ends
            // at i=1.
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child == wrapper || child == uiView || child == _correctionUi) {
                    continue;
                }
                removeView(child);
                // the next child has shifted into this index
                --i;
                wrapper2_LatLay.addView(child);
                requestLayout = true;
            }

        }
    }

    public void setDocumentMetadata(String name, String value) {
        implementation.setDocumentMetadata(name, value);
    }

    public void setLanguage(String language) {
        implementation.setLanguage(language);
    }

    @Override
    public void setTag(Object tag) {
        // fetchCustomAttrs runs only after the new tag is stored.
        super.setTag(tag);
        if (implementation != null) {
            implementation.fetchCustomAttrs();
        }
    }

    public void setTopic(String topic) {
        implementation.setTopic(topic);
    }


    /**
     * Public topic name constants; this class does not read them itself.
     */
    public static final String NUSA_TOPIC_CARDIOLOGY = "Cardiology";
    public static final String NUSA_TOPIC_CLINICAL_ADMINISTRATION = "ClinicalAdministration";
    public static final String NUSA_TOPIC_EMERGENCY = "Emergency";
    public static final String NUSA_TOPIC_GENERAL_MEDICINE = "GeneralMedicine";
    public static final String NUSA_TOPIC_INTERNAL_MEDICINE = "InternalMedicine";
    public static final String NUSA_TOPIC_MENTAL_HEALTH = "MentalHealth";
    public static final String NUSA_TOPIC_NEUROLOGY = "Neurology";
    public static final String NUSA_TOPIC_OBSTETRICSANDGYNECOLOGY = "ObstetricsAndGynecology";
    public static final String NUSA_TOPIC_ONCOLOGY = "Oncology";
    public static final String NUSA_TOPIC_ORTHOPAEDICS = "Orthopaedics";
    public static final String NUSA_TOPIC_PATHOLOGY = "Pathology";
    public static final String NUSA_TOPIC_PEDIATRICS = "Pediatrics";
    public static final String NUSA_TOPIC_SURGERY = "Surgery";

}

package com.ixnotec.speechanywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.internal.SpeechAnywhereLayout;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

/**
 * The VuiController View connects the activity's views to the shared speech session.
 */

public final class VuiController extends SpeechAnywhereLayout {
	/**
	 * <p>Constructor:</p>
	 * 
	 * @param context
	 * 			Owner context
	 */
    public VuiController(Context context) {
        // Chains to the four-argument constructor with no WebView, which registers the controller.
        // The UI is created only after that registration. The two-argument form does not call
        // createUIViewAfterInflate itself.
        this(context, null);
        createUIViewAfterInflate();
    }

	/**
	 * <p>Constructor:</p>
	 * 
	 * @param context
	 *			Owner context
	 * @param attrs
	 *			AttributeSet
	 */
	public VuiController(Context context, AttributeSet attrs) {
		// Defaults to the platform scroll view style and no WebView.
		this(context, attrs, android.R.attr.scrollViewStyle, null);
	}

	/**
	 * <p>Constructor:</p>
	 * <p>
	 * Unless in edit mode, registers the VuiController with the shared session.</p>
	 * 
	 * @param context
	 *			Owner context
	 * @param attrs
	 *			AttributeSet
	 * @param defStyle
	 *			Current style
	 * @param webView
	 *			associated webview
	 */
    public VuiController(Context context, AttributeSet attrs, int defStyle, WebView webView) {
        super (context, attrs, defStyle);
        // The layout editor runs in edit mode, so nothing is registered there and implementation
        // stays unset. The delegating methods below rely on it being set.
        if (!this.isInEditMode() ) {
			implementation = SpeechAnywhereManager.getInstance().registerVuiController(getVuiControllerID(), this, webView);
		}
    }

    public VuiController(WebView webView) {
        // The WebView supplies the context, so a null webView throws before registration.
        this(webView.getContext(), null, android.R.attr.scrollViewStyle, webView);
        createUIViewAfterInflate();
    }

	/**
	 * enables or disables a SpeechAnywhere associated view.
	 * @param view
	 * 			Normally some text entry view.
	 * @param enable
	 * 			Requested enabled state: true to enable, or false to disable.
	 */
	public void enableView(View view, boolean enable) {
	    // enableView and the methods below forward to the delegate returned when the controller
	    // was registered.
	    implementation.enableView2(view, enable);
	}


	/**
	 * associates a concept name to a SpeechAnywhere-enabled edit control.
	 * 
	 * @param view
	 * 			Speech Anywhere link view
	 * @param conceptName
	 * 			Concept name of the view
	 */
	public void setConceptName(View view, String conceptName) {
	    implementation.setConceptName2(view, conceptName);
	}

	/**
	 * associates a docField Id to a SpeechAnywhere-enabled edit control.
	 * 
	 * @param view
	 * 			Speech Anywhere link view
	 * @param docFieldId
	 * 			docField ID of the edit control
	 */
	public void setDocumentFieldId(View view, String docFieldId) {
        implementation.setDocumentFieldId2(view, docFieldId);
	}

	/**
	 * Synchronizes the VuiController with the activity's views.
	 */
	public void synchronize() {
	    implementation.synchronize();
	}
}

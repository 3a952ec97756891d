package com.ixnotec.speechanywhere.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.internal.SpeechAnywhereLayout;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixnotec.speechanywhere.internal.WebViewAdapter;

import java.util.List;

/**
 * The VuiController View connects custom text controls to the shared speech session.
 */

public final class VuiController extends SpeechAnywhereLayout {
	/**
	 * <p>Constructor:</p>
	 * 
	 * @param context
	 * 			Owner context
	 */
    public VuiController(Context context) {
        // Chains to the four-argument constructor with no WebView, then creates the UI once
        // registration has happened.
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
        // Registration is skipped in edit mode, so implementation stays unset there.
        if (!this.isInEditMode() ) {
			// controlGotFocus and synchronize cast this delegate to WebViewAdapter. Any other
			// delegate type makes them throw ClassCastException.
			implementation = SpeechAnywhereManager.getInstance().registerVuiController(getVuiControllerID(), this, webView);
	    }
    }

    public VuiController(WebView webView) {
        // A null webView throws at getContext, before the superclass constructor runs.
        this(webView.getContext(), null, android.R.attr.scrollViewStyle, webView);
        createUIViewAfterInflate();
    }

	/**
	 * Notifies the controller that the given text control got focus.
	 * 
	 * @param control
	 * 			focused text control
	 */
    public void controlGotFocus(ITextControl control) {
        ((WebViewAdapter) implementation).onControlFocused(control);
	}

	/**
	 * associates a concept name to a SpeechAnywhere-enabled edit control.
	 * 
	 * @param object
	 * 			Speech Anywhere control
	 * @param conceptName
	 * 			Concept name of the View
	 */
	public void setConceptName(Object object, String conceptName) {
	    // Takes any object as the control, because custom controls are not Views.
	    implementation.setConceptName2(object, conceptName);
	}
	/**
	 * associates a docField Id to a SpeechAnywhere-enabled edit control.
	 * 
	 * @param object
	 * 			Speech Anywhere control
	 * @param docFieldId
	 * 			docField ID of the edit control
	 */
	public void setDocumentFieldId(Object object, String docFieldId) {
	    implementation.setDocumentFieldId2(object, docFieldId);
	}

	/**
	 * Passes the application's adapters to the controller.
	 * @param adapters
	 * 			Application list of adapters
	 */

	public void synchronize(List<Object> adapters) {
	    ((WebViewAdapter) implementation).setAdapters(adapters);
	}
}

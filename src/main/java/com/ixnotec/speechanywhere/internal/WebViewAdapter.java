package com.ixnotec.speechanywhere.internal;

import android.webkit.WebView;

import com.ixnotec.speechanywhere.custom.ITextControl;
import com.ixnotec.speechanywhere.custom.VuiController;
import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter class for processing and storing data associated with a WebView
 */
public class  WebViewAdapter extends VuiControllerImplementation
{
	public WebViewAdapter(String guid, VuiController vuiControllerHost, AndroidSdkCore core, WebView webView) {
		
		super(guid, vuiControllerHost, core, webView);
		// Runs after the base constructor, so the base fields are already initialised.
		openIfAutoOpen();
	}

	@Override
	public void initializeOnSessionOpen()
	{
	}

	public void onControlFocused(ITextControl control)
	{
		ContextInfo ctx = contextHolder.tryGet("controlGotFocus()", true);
		if (ctx == null) return;

		isSpeechEnabledView(ctx.parentView.uiView);
		TextControlAdapter adapter = null;
        // Only enabled CustomControlAdapters match, and they match by control id rather than
        // reference. A null or unmatched control leaves focus unchanged.
        if (control != null) for (TextControlAdapter textControlAdapter : adapters)
        {
        	if (textControlAdapter instanceof CustomControlAdapter
        			&& textControlAdapter.Enabled
        			&& ((CustomControlAdapter) textControlAdapter).getControl().getId().equals(control.getId()))
        	{
        		adapter = textControlAdapter;
        		break;
        	}        		
        }
		if (adapter != null)
			onGuiFocusChanged(adapter.getNative());
	}
	
	/**
	 * Set the list of adapters for this controller and synchronize them with the core.
	 * @param controls the controls to register.
	 */
	public void setAdapters(List<Object> controls)
	{
		// The raw cast requires the list to really be an ArrayList. synchronize() runs after the
		// update so the core sees the new set.
		updateAdapters((ArrayList) controls);
		super.synchronize();
	}
}

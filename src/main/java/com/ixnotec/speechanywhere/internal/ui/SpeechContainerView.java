/*
 * Hosts the speech keyboard view and the web container, and passes state and touches to them.
 * applyUiState takes a SpeechKeyboardState and updates the keyboard view. It then empties the
 * state's one-shot queues (alert messages, permission names, the pending notice URL and prompts),
 * so each item acts only once, and shows or hides the web container. dispatchTouch offers each
 * event to the keyboard view first and to the web container only after that. The web container
 * calls back into pauseController, resumeController and isControllerActive, and all three forward
 * to the controller.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.ixnotec.speechanywhere.internal.SDKResources;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Container view hosting the speech keyboard dialog and the web container.
 */
public class SpeechContainerView extends RelativeLayout
{
	public WebContainerView webContainer;
	public SpeechKeyboardView dialogView;
	public Context context;
	public VuiControllerImplementation controller;
	
	//------------------------------------------------------------------
	// Dispatching
	//------------------------------------------------------------------

    public enum TouchResult
	{
        PROPAGATE,
        TRUE,
        FALSE
    }
	
	public SpeechContainerView(Context context, VuiControllerImplementation controller)
	{
		super(context);
		
		this.context = context;
		this.controller = controller;

	    dialogView = new SpeechKeyboardView(context, controller);
	    // The web container gets this view as its parent so that it can reach the controller
	    // methods below.
	    webContainer = new WebContainerView(context, this);
	    
	    addView(dialogView);
        dialogView.setVisibility(View.GONE);
        // A new view is VISIBLE by default, so this first hide() runs its full path: it
        // unregisters the bridge and, since wasActive starts false, pauses the controller.
        webContainer.hide();
	}

	/**
	 * Builds and shows an alert with the given title and message and the SDK flame icon.
	 */
	private void showAlert(String title, String message, String source) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
		alertBox.setMessage(message);
		alertBox.setTitle(title);
		alertBox.setIcon(context.getResources().getDrawable(
				SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_flame));

		// The OK button only dismisses the message
		alertBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertBox.show();
	}

	/**
	 * Passes the names to ActivityCompat with request code 1. The context must be an Activity, or
	 * the cast throws ClassCastException.
	 */
	private void requestPermissions(List<String> permissions) {
		ActivityCompat.requestPermissions((Activity)context, permissions.toArray(new String[permissions.size()]), 1);
	}

	/**
	 * Example: if the keyboard view returns TRUE, the web container never sees the event; if both
	 * views return PROPAGATE, the caller gets PROPAGATE and must handle the event itself.
	 */
	public TouchResult dispatchTouch(MotionEvent event) 
	{
	    TouchResult dialogResult = dialogView.handleTouch(event);
	    
	    if(dialogResult != TouchResult.PROPAGATE)
	    {
	        return dialogResult;
	    }        
	    else
	    {
	        TouchResult nuanceWebResult = webContainer.dispatchTouch(event);
	        
	        if(nuanceWebResult != TouchResult.PROPAGATE)
	        {
	            return nuanceWebResult;
	        }
	    }

	    return TouchResult.PROPAGATE;
	}

	public void clearWebContainer()
	{
	    webContainer.clearWebView();
	}

	public void applyUiState(SpeechKeyboardState uiState)
	{	    
	    //Common part
	    dialogView.setVisibility(uiState.enabled ? View.VISIBLE : View.GONE);
	    dialogView.bindState(uiState);
	    
	    // Each message becomes one alert, with its instance field as the title and its category
	    // field as the text.
	    for (SpeechKeyboardState.Message msg : uiState.messages) {
	        showAlert(msg.instance, msg.category, msg.message);
        }
	    uiState.messages.clear();

	    // send permissions required
	    if(!uiState.textLines.isEmpty()){
	        // The textLines entries are sent as permission names. Clearing them afterwards makes
	        // each batch produce one request.
	        requestPermissions(uiState.textLines);
	        uiState.textLines.clear();
	    }

	    // Part that only applies to web container
	    if (uiState.noticeShown) {
	        webContainer.show(context); // make sure the web view was created
        } else {
            webContainer.hide();
        }
	    
	    //Part that applies to web container but not the default dialog
	    
	    if(uiState.notice != null)
	    {
		    // The notice's category field is what gets loaded as the URL.
		    webContainer.loadUrl(uiState.notice.category);
		    
		    // Clear the pending URL so it is loaded only once
		    uiState.notice = null;
	    }
	    
	    // Each cookie is written as name=value; domain=... with its domain used as the URL. This
	    // list is left filled, so the same cookies are written again on later calls while it holds
	    // them.
	    if(!uiState.cookies.isEmpty())
	    {
	        for(Cookie cookie : uiState.cookies)
	        {	            
	            CookieManager cookieManager = CookieManager.getInstance();
	            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
	            
	            cookieManager.setCookie(cookie.getDomain(), cookieString);
	            Logger.debug("GUI", "Set cookie for WCIS: name=[" + cookie.getName() + "], domain=[" + cookie.getDomain() + "]");
	        }
	    }
	    
	    // Prompts go to the bridge in list order, and each prompt's event type is used as the
	    // bridge index.
	    for(SpeechKeyboardState.Prompt prompt : uiState.prompts)
	    {
	        webContainer.callBridge(prompt.eventType, prompt.prompt);
	    }
	    uiState.prompts.clear();
	}

	/**
	 * Called by the web container when it becomes visible, when it hides, and on the back key.
	 */
	public void pauseController()
	{
	    controller.hideSoftKeyboard();
	}

	public boolean isControllerActive()
	{
	    return controller.isContextAttached();
	}

	public void resumeController()
	{
	    controller.showSoftKeyboard();
	}

	public void hideDialog()
	{
		dialogView.updateKeyboardButtons();
	}
}

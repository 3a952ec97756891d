/*
 * Shows one web view, shared by every instance through a static field, over a partly see-through
 * black backdrop with a centred loading spinner. The first instance creates the web view on the
 * application context. buildLayout takes the web view out of any earlier parent and puts it into
 * this container, and show() rebuilds the layout whenever the web view is no longer found inside
 * it. show() and hide() register and unregister a static bridge when visibility changes. They also
 * pause the controller through the parent and remember whether it was active, so that hide() can
 * restore it. Touches reach the container through dispatchTouch, which takes only events inside
 * its visible bounds.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixnotec.speechanywhere.internal.SDKResources;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

/**
 * Container hosting the shared WCIS web view together with a loading spinner.
 */

public class WebContainerView extends RelativeLayout
{
	/**
	 * Set by show() from the controller's state at the moment the container became visible; hide()
	 * uses it to choose between resume and pause.
	 */
	public boolean wasActive = false;
	public SpeechContainerView   parent;
	/**
	 * Static, so one web view and its loaded page outlive any single container. clientBridge is
	 * static in the same way and is bound to the web view of whichever container first needs it.
	 */
	public static WebView sharedWebView=null;
	public WebView       webView;
	public ProgressBar   progressBar;
	public static WebViewBridge clientBridge;

	public WebContainerView(Context context, SpeechContainerView parent)
	{
		super(context);				
		this.parent = parent;				
		buildLayout(context);		 
	}

	@SuppressWarnings("deprecation")
	private void buildLayout(Context context) 
	{
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// The spinner box side is a tenth of the shorter screen side: a 1080 by 1920 pixel screen
		// gives a 108 by 108 box.
		int shortAxis = Math.min(metrics.widthPixels,metrics.heightPixels);
		
		RelativeLayout nuanceParent = new RelativeLayout(context);

		ColorDrawable drawable = new ColorDrawable(Color.BLACK);
		
		// Must run before the lines below, which all use webView.
		attachWebView(context);
		
		RelativeLayout RelativeLayout = new RelativeLayout(context);
		RelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));				
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rl.addRule(RelativeLayout.CENTER_IN_PARENT);	

		// Detach the shared web view from any previous parent before adding it here
		if(webView.getParent()!=null) {
		((ViewGroup)webView.getParent()).removeView(webView);
		}
		RelativeLayout.addView(webView);
		
		// Semi-transparent black background
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(drawable);
		// An alpha of 200 out of 255 leaves the black backdrop partly see-through.
		imageView.setAlpha(200);
		
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The backdrop is added first and the web view layer second, so the web view is drawn
		// above the backdrop.
		nuanceParent.addView(imageView);
		nuanceParent.addView(RelativeLayout, rl);

		progressBar = new ProgressBar(context);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
		// The spinner starts visible only when the shared web view has no URL yet; a reused view
		// that already has a page starts without it.
		progressBar.setVisibility(View.INVISIBLE);
		
		if(webView.getUrl() == null){
			progressBar.setVisibility(View.VISIBLE);
		}
		
		// The chrome client is set on the shared web view, so each buildLayout replaces the
		// earlier one, and progress then drives this container's spinner. Below 100 the spinner is
		// shown and brought to the front; at 100 it stays hidden.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				ProgressBar bar = WebContainerView.getProgressBar(WebContainerView.this);
				bar.setVisibility(View.INVISIBLE);
				if(newProgress != 100){
					bar.setVisibility(View.VISIBLE);
					bar.bringToFront();
				}
			}
		});

		int pbWidth  = shortAxis / 10;	
		int pbHeight = pbWidth; 
		
		RelativeLayout rp = new RelativeLayout(context);
		rp.setLayoutParams(new RelativeLayout.LayoutParams(pbWidth, pbHeight));				
		RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(pbWidth, pbHeight);
		wlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		rp.addView(progressBar);
		nuanceParent.addView(rp,wlp);
		
		this.addView(nuanceParent);		 		
	}
	
	private void attachWebView(Context context) 
	{
		if(sharedWebView!=null) 
			// Reuse the web view shared by all instances
			webView = sharedWebView;
		else {
			sharedWebView       = createWebView(context);
			webView             = sharedWebView;

		}
	}

	private WebView createWebView(Context context) 
	{
	    // Built on the application context, so the static web view does not hold on to an activity
	    // context.
	    WebView webView = new WebView(context.getApplicationContext());
	    
	    webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));		  
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
				Logger.verboseAt("GUI", "WCIS URL = [" + url + "]", getClass().getSimpleName(), "shouldOverrideUrlLoading", 0);
				// Returning false lets the web view load each link itself rather than handing it
				// to another app.
				return false;
		    }
		});

		webView.setFocusable(true);
		// show() looks for this id to tell whether the web view is still inside this container.
		webView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_wcis_web_view);
		webView.setSaveEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Third-party cookies are accepted for this web view, in addition to the cookies that
		// applyUiState writes through CookieManager.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		webView.requestFocusFromTouch();

		return webView;
	}
	
	private WebViewBridge getClientBridge()
	{
	    // Created on first use and bound to the web view this container holds at that moment;
	    // later calls from any instance get the same object.
	    if(clientBridge == null)
	    {
	        clientBridge = new WebViewBridge(webView);
	    }
	    
	    return clientBridge;
	}
		
	public SpeechContainerView.TouchResult dispatchTouch(MotionEvent event)
	{	  
		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();
		
		if(this.getVisibility() == View.VISIBLE) 
		{
			Rect rect = new Rect();
			boolean visible = this.getGlobalVisibleRect(rect);
			  
			// Raw event coordinates are checked against the container's global visible rectangle.
			// Example: with a rectangle from 0,200 to 1080,1800, a touch at y 100 gives PROPAGATE,
			// while a touch at y 900 is dispatched and its boolean becomes TRUE or FALSE. A hidden
			// container, or one that is wholly clipped, always gives PROPAGATE.
			if(visible && rect.contains(rawX, rawY)) 
			{
				return this.dispatchTouchEvent(event) ? SpeechContainerView.TouchResult.TRUE : SpeechContainerView.TouchResult.FALSE;
			}
		}
		
		return SpeechContainerView.TouchResult.PROPAGATE;  
	}
	
	public void clearWebView()
	{
	    //Make sure we don't keep around any cached pages.
	    webView.clearHistory();
	    webView.loadUrl("about:blank");
	}
	
	public void callBridge(int index, String script)
	{
	    getClientBridge().sendBridgeEvent(index, script);
	}
	
	public void loadUrl(String url)
	{	    
	    Logger.verboseAt("GUI", "WCIS URL = [" + url + "], theWebView.url = [" + webView.getUrl() + "]",
	            WebContainerView.class.getSimpleName(), "shouldOverrideUrlLoading", 0);
	    
	    // Null or empty URLs are ignored. A URL equal to the current one reloads the page instead
	    // of loading it anew, so a repeated notice still refreshes the view.
	    if(url != null && !url.isEmpty())
	    {
	    	if(!url.equals(webView.getUrl()))
	    	{
		        Logger.debug("GUI", "WCIS loading URL = [" + url + "]");
		        webView.loadUrl(url);
	    	}
	    	else
	    	{
			    Logger.debug("GUI", "WCIS reloading URL = [" + webView.getUrl() + "]");
	    		webView.reload();
	    	}
	    }
	}
	
	public void hide() 
	{	  
	    // The bridge and the controller are touched only when going from visible to hidden; a
	    // second hide() just sets GONE again.
	    if(isVisibleContainer() )
	    {
	        getClientBridge().unregister();

			// Puts the controller back in the state show() recorded: resumed if it was active
			// then, otherwise paused.
			if (wasActive)
				parent.resumeController();
			else
				parent.pauseController();
		}

		this.setVisibility(View.GONE);
	}

	public boolean isVisibleContainer() 
	{
		return this.getVisibility() == View.VISIBLE;	  
	}

	public void show(Context context) 
	{
	    // Runs only when going from hidden to visible. The controller's state is read before
	    // pausing so that hide() can restore it, and repeated show() calls keep the first recorded
	    // value.
	    if(!isVisibleContainer())
	    {
	        getClientBridge().register();

	        wasActive = parent.isControllerActive();
			parent.pauseController();
		}

		this.setVisibility(View.VISIBLE);
		getWebView().requestFocus();
		// findViewById searches only this container's own view tree. If the shared web view has
		// been moved into another container, the layout is built again here, which moves the web
		// view back.
		if(findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_wcis_web_view) == null)
		{
		    buildLayout(context);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{	  
		// Only a back key press (ACTION_DOWN) while the container is visible is handled. It pauses
		// an active controller, or otherwise asks the manager to hide the view, and consumes the
		// event. The matching key-up and all other keys go to normal dispatch.
		if(isVisibleContainer() && event.getAction() == KeyEvent.ACTION_DOWN &&
				(event.getKeyCode() == KeyEvent.KEYCODE_BACK)) 
		{	  
			if (parent.isControllerActive())
				parent.pauseController();
			else
				SpeechAnywhereManager.getInstance().hideView();

			return true;
		} 

		return super.dispatchKeyEvent(event);
	}

	public String getUrl()
	{	  
		return webView.getUrl();	 
	}	

	public View getWebView() 
	{
		return webView;
	}
	/**
	 * Static accessor through which the chrome client reaches the spinner of the container that
	 * installed it.
	 */
	public static ProgressBar getProgressBar(WebContainerView wcv)
	{
		return wcv.progressBar;
	}
}

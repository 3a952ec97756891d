/*
 * Builds the speech keyboard bar as a horizontal strip and turns SpeechKeyboardState into icon
 * visibility, a volume level, a spinner and a notification badge. The constructor sizes every icon
 * from one scale factor taken from the display and the background bitmap. It places the options
 * button and volume meter on the left, and the Bluetooth, soft-keyboard and record buttons on the
 * right. Each two-state button is a pair of icons stacked in one spot, and bindState switches
 * which one is visible. handleTouch hit-tests raw screen coordinates against the visible icons and
 * forwards taps to SpeechAnywhereManager or to the controls object.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixnotec.speechanywhere.internal.BluetoothController;
import com.ixnotec.speechanywhere.internal.SDKResources;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;

public class SpeechKeyboardView extends RelativeLayout {

	public ImageView keyboardClosedButton;
	public ImageView keyboardOpenButton;

	public ImageView recordNormalView;
	public ImageView recordActiveView;
	public ImageView recordBackgroundView;
	public ImageView progressView;
	public VolumeMeterView volumeView;
	public ImageView optionsShowView;
	public ImageView optionsHideView;
	public ImageView bluetoothPassiveView;
	public ImageView bluetoothActiveView;

	/**
	 * Record and progress flags as of the last bindState, used to start the spinner only when they
	 * change.
	 */
	public boolean recordActive;
	public boolean progressVisible;

	public BitmapDrawable backgroundDrawable;
	public BitmapDrawable referenceButtonDrawable;
	public BitmapDrawable progressDrawable;
	public BitmapDrawable recordNormalDrawable;
	public BitmapDrawable recordActiveDrawable;
	public BitmapDrawable recordButtonDrawable;
	public BitmapDrawable showKeyboardDrawable;
	public BitmapDrawable hideKeyboardDrawable;
	public BitmapDrawable optionsShowDrawable;
	public BitmapDrawable optionsHideDrawable;
	public BitmapDrawable bluetoothPassiveDrawable;
	public BitmapDrawable bluetoothActiveDrawable;

	/**
	 * Bar width and height in pixels, plus the scale factor applied to every intrinsic bitmap
	 * size.
	 */
	public static class LayoutMetrics {
		public int width, height;
		public double ratio;

		public LayoutMetrics(int width, int height, double ratio) {
			this.width = width;
			this.height = height;
			this.ratio = ratio;
		}
	}

	public static LayoutMetrics computeLayoutMetrics(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		BitmapDrawable background = (BitmapDrawable) context.getResources().getDrawable(
				SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_background);

		// Target height is 8% of the longer screen side, cast to int, divided by the background's
		// intrinsic height and capped at 1 so bitmaps are never enlarged. Example: a 1920x1080
		// screen and a 200 px background give (int)153.6 = 153, ratio 0.765, height
		// (int)(200*0.765) = 153 and width 1080.
		double ratio = Math.min( 1, (int)(Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) * 0.08) / (double)((BitmapDrawable) background).getIntrinsicHeight());
		int width = displayMetrics.widthPixels;
		int height = (int)(((BitmapDrawable) background).getIntrinsicHeight() * ratio);
		
		Logger.info("GUI", "SpeechKeyboardContentView ratio=" + ratio + ", intrinsic=" + ((BitmapDrawable)background).getIntrinsicHeight() + 
				", height=" + height + ", width=" + width);
		return new LayoutMetrics(width, height, ratio);
	}

	/**
	 * Bar size from computeLayoutMetrics, kept for getContentHeight.
	 */
	public int contentWidth;
	public int contentHeight;

	public SpeechKeyboardView(Context context, VuiControllerImplementation controls) {
		super(context);

		this.controls = controls;

		LayoutMetrics lmetrics = computeLayoutMetrics(context);
		contentWidth = lmetrics.width;
		contentHeight = lmetrics.height;
		
		ImageView bview = new ImageView(context);
		backgroundDrawable = (BitmapDrawable) context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_background);
		bview.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		bview.setImageDrawable(backgroundDrawable);

		this.setBackgroundColor(Color.rgb(188, 181, 198));
		
		referenceButtonDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_button_reference);
		progressDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_progress);
		recordNormalDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_record_normal);
		recordActiveDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_record_active);
		recordButtonDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_record_button);
		showKeyboardDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_showkeyboard);
		hideKeyboardDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_hidekeyboard);
		optionsShowDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_options_show);
		optionsHideDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_options_hide);
		bluetoothPassiveDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_bluetooth_passive);
		bluetoothActiveDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_bluetooth_active);
		int refButtonHeight = (int)(((BitmapDrawable)referenceButtonDrawable).getIntrinsicHeight() * lmetrics.ratio);
		// Keyboard and options buttons are square, because their width reuses the reference
		// button's intrinsic height.
		int keyboardButtonWidth = (int)(((BitmapDrawable)referenceButtonDrawable).getIntrinsicHeight() * lmetrics.ratio);
		int recordButtonWidth = (int)(((BitmapDrawable)recordNormalDrawable).getIntrinsicWidth() * lmetrics.ratio);
		// recordButtonWidth sizes the inner record icons; recordButtonWidth2, from the record
		// background bitmap, sets the width of the record frame.
		int recordButtonWidth2 = (int)(((BitmapDrawable)recordButtonDrawable).getIntrinsicWidth() * lmetrics.ratio);
		int btButtonWidth = (int)(((BitmapDrawable)bluetoothActiveDrawable).getIntrinsicWidth() * lmetrics.ratio);
		BitmapDrawable segmentDrawable = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment);
		// Scaled segment width plus 2, truncated to int, then times 10; e.g. intrinsic 10 at ratio
		// 0.765 gives (int)9.65 = 9, so 90.
		int segmentWidth = (int)((((BitmapDrawable)segmentDrawable).getIntrinsicWidth() * lmetrics.ratio) + 2) * 10;
		
		int vButtonHeight = (lmetrics.height - refButtonHeight) / 2;
		// Padding is an eighth of the width left over after the buttons and meter, capped at
		// max(20% of the keyboard button width, 4). Example: width 1080, buttons 60, record 120
		// and segments 90 leave 750; 750/8 = 93 and the cap is max(12, 4) = 12, so padding is 12.
		// If the content is wider than the screen, the leftover is negative and so is the padding.
		int padding = Math.min((lmetrics.width - (keyboardButtonWidth * 2 + recordButtonWidth + segmentWidth)) / 8, Math.max((int)((keyboardButtonWidth) * 0.2), 4));
		
		keyboardClosedButton = new ImageView(context);
		keyboardClosedButton.setImageDrawable(showKeyboardDrawable);
		keyboardClosedButton.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_keyboardbutton_closed);
		// Each button sits centered in a frame as wide as the button plus padding on both sides
		// and as tall as the bar.
		View vKeyboardClosedButton = wrapCentered(context, keyboardClosedButton, keyboardButtonWidth, (int)refButtonHeight, keyboardButtonWidth + 2 * padding, lmetrics.height);
		
		keyboardOpenButton = new ImageView(context);
		keyboardOpenButton.setImageDrawable(hideKeyboardDrawable);
		keyboardOpenButton.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_keyboardbutton_open);
		View vKeyboardOpenButton = wrapCentered(context, keyboardOpenButton, keyboardButtonWidth, (int)refButtonHeight, keyboardButtonWidth + 2 * padding, lmetrics.height);

		recordNormalView = new ImageView(context);
		recordNormalView.setImageDrawable(recordNormalDrawable);
		recordNormalView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_recordbutton_normal);
		View vRecordButtonNormal = 
				wrapCentered(context, recordNormalView, (int)(recordButtonWidth * 0.9), (int)(refButtonHeight * 0.9), recordButtonWidth2 + 2 * padding, lmetrics.height - 2);

		recordActiveView = new ImageView(context);
		recordActiveView.setImageDrawable(recordActiveDrawable);
		recordActiveView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_recordbutton_active);
		View vRecordButtonActive = 
			wrapCentered(context, recordActiveView, (int)(recordButtonWidth * 0.9), (int)(refButtonHeight * 0.9), recordButtonWidth2 + 2 * padding, lmetrics.height - 2);

		recordBackgroundView = new ImageView(context);
		recordBackgroundView.setImageDrawable(recordButtonDrawable);
		recordBackgroundView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_recordbutton_background);
		wrapCentered(context, recordBackgroundView, recordButtonWidth2, (int)refButtonHeight, recordButtonWidth2 + 2 * padding, lmetrics.height - 2);

		progressView = new ImageView(context);
		progressView.setImageDrawable(progressDrawable);
		progressView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_recordprogressbar);
		View vRecordButtonProgress = 
			wrapCentered(context, progressView, (int)(recordButtonWidth * 0.9), (int)(refButtonHeight * 0.9), recordButtonWidth2 + 2 * padding, lmetrics.height - 2);

		// A RelativeLayout stacks its children in one spot, so the normal, active and progress
		// images overlap and visibility decides which one shows; progress is added last and draws
		// on top.
		RelativeLayout recordLayout = new RelativeLayout(context);
		recordLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		recordLayout.addView(vRecordButtonNormal);
		recordLayout.addView(vRecordButtonActive);
		recordLayout.addView(vRecordButtonProgress);

		volumeView = new VolumeMeterView(context, lmetrics.ratio, lmetrics.height);
		volumeView.setPadding(padding, 0, padding, 0);
		
		optionsShowView = new ImageView(context);
		optionsShowView.setImageDrawable(optionsShowDrawable);
		optionsShowView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_options_show);
		View vOptionsShowButton = wrapCentered(context, optionsShowView, keyboardButtonWidth, (int)refButtonHeight, keyboardButtonWidth + 2 * padding, lmetrics.height);
		
		optionsHideView = new ImageView(context);
		optionsHideView.setImageDrawable(optionsHideDrawable);
		optionsHideView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_options_hide);
		View vOptionsHideButton = wrapCentered(context, optionsHideView, keyboardButtonWidth, (int)refButtonHeight, keyboardButtonWidth + 2 * padding, lmetrics.height);
		
		bluetoothActiveView = new ImageView(context);
		bluetoothActiveView.setImageDrawable(bluetoothActiveDrawable);
		bluetoothActiveView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_bluetooth_active);
		// Both Bluetooth icons start hidden until bindState applies the Bluetooth state.
		bluetoothActiveView.setVisibility(View.INVISIBLE);
		View vBluetoothActiveButton = wrapCentered(context, bluetoothActiveView, btButtonWidth, (int)refButtonHeight, btButtonWidth + 2 * padding, lmetrics.height);

		bluetoothPassiveView = new ImageView(context);
		bluetoothPassiveView.setImageDrawable(bluetoothPassiveDrawable);
		bluetoothPassiveView.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_bluetooth_passive);
		bluetoothPassiveView.setVisibility(View.INVISIBLE);
		View vBluetoothPassiveButton = wrapCentered(context, bluetoothPassiveView, btButtonWidth, (int)refButtonHeight, btButtonWidth + 2 * padding, lmetrics.height);
		
		RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		// Left block: one table row with the options pair at index 0 and the volume meter at index
		// 1.
		TableLayout vLeftButtons = new TableLayout(context);

		TableRow trow = new TableRow(context);
		trow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		RelativeLayout optionsButtonView = new RelativeLayout(context);
		optionsButtonView.setVerticalGravity(Gravity.CENTER_VERTICAL);
		optionsButtonView.addView(vOptionsShowButton);
		optionsButtonView.addView(vOptionsHideButton);
		trow.addView(optionsButtonView, 0);
		
		LinearLayout volumeLayout = new LinearLayout(context);
		volumeLayout.setVerticalGravity(Gravity.CENTER);
		trow.setVerticalGravity(Gravity.CENTER);
		volumeLayout.addView(volumeView);
		trow.addView(volumeLayout, 1);
		
		vLeftButtons.addView(trow);

		TableLayout vButtons = new TableLayout(context);
		
		TableRow trow2 = new TableRow(context);
		trow2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		RelativeLayout keyboardButtonView = new RelativeLayout(context);
		keyboardButtonView.setVerticalGravity(Gravity.CENTER_VERTICAL);
		keyboardButtonView.addView(vKeyboardClosedButton);
		keyboardButtonView.addView(vKeyboardOpenButton);
		
		RelativeLayout btButtonView = new RelativeLayout(context);
		btButtonView.setVerticalGravity(Gravity.CENTER_VERTICAL);
		btButtonView.addView(vBluetoothActiveButton);
		btButtonView.addView(vBluetoothPassiveButton);
		
		// Right block, from left to right: Bluetooth pair, keyboard pair, record stack.
		trow2.addView(btButtonView, 0);
		trow2.addView(keyboardButtonView, 1);
		trow2.addView(recordLayout, 2);

		vButtons.addView(trow2);

		// The two blocks are pinned to opposite edges and centered vertically.
		this.addView(vLeftButtons, leftLayoutParams);
		this.addView(vButtons, rightLayoutParams);

		recordActive = false;
		progressVisible = false;
	}

	/**
	 * Answers the queries on speech permission, attached context or web view and session lock, and
	 * carries out the keyboard and record-event actions used by bindState and handleTouch.
	 */
	public VuiControllerImplementation controls;

	/**
	 * Draws a red circle holding the count in white onto a copy of the current options icon
	 * bitmap, then installs the copy as the icon. The copy is made mutable ARGB_8888 because a
	 * Canvas can only draw into a mutable bitmap.
	 */
	private void drawBadge(int badgeCount) {

		final Bitmap bitmap = Bitmap.createBitmap(
				((BitmapDrawable) optionsShowView.getDrawable()).getBitmap()).copy(Bitmap.Config.ARGB_8888, true);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(255, 202, 92, 84);
		final Canvas canvas = new Canvas(bitmap);

		// Circle geometry from bitmap width w: center (w/1.3, w/4 with integer division), radius w
		// - w/1.3. For w = 100 that is center (76.9, 25) and radius 23.1.
		float offX = (float) (canvas.getWidth() / 1.3);
		float offY = (canvas.getWidth() / 4);
		float cirR = (canvas.getWidth() - offX);
		canvas.drawCircle(offX, offY, cirR, paint);

		// The text starts a third of the radius left of and below the center, e.g. (69.2, 32.7)
		// for w = 100. Two-digit counts start half a radius left of center. Counts above 99 use a
		// text size of radius/1.3 and start one text size left of center.
		float numX = offX - cirR / 3;
		float numY = offY + cirR / 3;

		if (badgeCount > 9)
			numX = offX - cirR / 2;

		paint.setColor(Color.WHITE);

		if (badgeCount > 99) {
			float smallStringSize = (float) (cirR / 1.3);
			paint.setTextSize(smallStringSize);
			numX = offX - smallStringSize;
		} else
			paint.setTextSize(cirR);

		canvas.drawText(Integer.toString(badgeCount), numX, numY, paint);
		optionsShowView.setAdjustViewBounds(true);
		// this sets image to dynamic created image
		optionsShowView.setImageBitmap(bitmap);

	}

	/**
	 * Returns an outer frameWidth x frameHeight layout that holds an inner sizeWidth x sizeHeight
	 * layout centered in it, which in turn holds v; callers add the returned outer view, not v.
	 */
	public static View wrapCentered(Context context, View v, int sizeWidth, int sizeHeight, int frameWidth, int frameHeight) {
		RelativeLayout inner = new RelativeLayout(context);
		inner.setLayoutParams(new RelativeLayout.LayoutParams(sizeWidth, sizeHeight));
		inner.addView(v);
		RelativeLayout view = new RelativeLayout(context);
		int padHorizontal = (frameWidth - sizeWidth)/2;
		view.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth, frameHeight));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeWidth, sizeHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.addView(inner, layoutParams);
		return view;
	}

	/**
	 * Detaching the animation lets the next updateProgressAnimation start a fresh spin.
	 */
	private void stopProgressAnimation() {
		if (progressView.getAnimation() != null)
			progressView.setAnimation(null);
	}

	/**
	 * Starts a spin only when visible and no animation is attached, so repeated binds do not
	 * restart it. It turns from 0 to 359 degrees around the view center in 1000 ms at linear
	 * speed; repeat count -1 makes it repeat without end.
	 */
	private void updateProgressAnimation(boolean visible) {
		if (visible && progressView.getAnimation() == null) {
			RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(-1);
			rotate.setRepeatMode(Animation.INFINITE);
			rotate.setDuration(1000);
			progressView.startAnimation(rotate);
		}
	}
	
	/**
	 * Gives the same height the constructor stores, computed from the display and the background
	 * alone, without building a view.
	 */
	public static int computeContentHeight(Context context) {
		LayoutMetrics metrics = computeLayoutMetrics(context);
		return metrics.height;
	}
	
	/**
	 * NOT_AVAILABLE hides both icons, OFF shows only the passive icon, and any other state shows
	 * only the active icon; the early return keeps the last line from hiding the passive icon in
	 * the OFF case.
	 */
	private void updateBluetoothIcon(BluetoothController.State newState) {
		if (newState == BluetoothController.State.NOT_AVAILABLE) {
			bluetoothActiveView.setVisibility(View.INVISIBLE);
		} else if(newState == BluetoothController.State.OFF) {
			bluetoothActiveView.setVisibility(View.INVISIBLE);
			bluetoothPassiveView.setVisibility(View.VISIBLE);
			return;
		} else {
			bluetoothActiveView.setVisibility(View.VISIBLE);
		}
		bluetoothPassiveView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returns PROPAGATE when this bar is not visible or the touch falls outside its on-screen
	 * rect, and FALSE for actions other than ACTION_DOWN inside it. Every ACTION_DOWN inside
	 * returns TRUE, whether or not a button was hit.
	 */
	public SpeechContainerView.TouchResult handleTouch(MotionEvent event) {
		// Raw coordinates are screen-based, which matches the rects from getGlobalVisibleRect.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		if (getVisibility() == View.VISIBLE) {
			Rect rect = new Rect();
			if (this.getGlobalVisibleRect(rect)) {
				if (rect.contains(x, y)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (recordNormalView.getVisibility() == View.VISIBLE) {
							// Starts recording only if the manager is not already recording;
							// without an attached web view it starts directly, otherwise the event
							// goes through controls.
							if (recordNormalView.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
								if (!SpeechAnywhereManager.getInstance().isRecording()) {
									if (!controls.isWebViewAttached()) {
										SpeechAnywhereManager.getInstance().startRecordingWithType(RecordEventType.StartRecordingViaGui);
									} else {
										controls.sendRecordEvent(RecordEventType.StartRecordingViaGui);
									}
								}
							}
						} else if (recordActiveView.getVisibility() == View.VISIBLE) {
							// Acts only while recording; without a web view it stops directly,
							// otherwise it forwards a record event through controls.
							if (recordActiveView.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
								if (SpeechAnywhereManager.getInstance().isRecording()) {
									if (!controls.isWebViewAttached()) {
										SpeechAnywhereManager.getInstance().stopRecordingWithType(RecordEventType.StopRecordingViaGui);
									} else {
										controls.sendRecordEvent(RecordEventType.StartRecordingViaGui);
									}
								}
							}
						}

						// rect is reused for every hit test, and localVisible keeps a stale rect
						// from being tested when an icon is hidden or off screen.
						boolean localVisible = false;
						ImageView localView = null;
						if (keyboardClosedButton.getVisibility() == View.VISIBLE) {
							localVisible = keyboardClosedButton.getGlobalVisibleRect(rect);
							localView = keyboardClosedButton;
						} else if (keyboardOpenButton.getVisibility() == View.VISIBLE) {
							localView = keyboardOpenButton;
							localVisible = localView.getGlobalVisibleRect(rect);
						}
						// Opens the soft keyboard while no context is attached and closes it
						// otherwise, which matches the icon chosen by updateKeyboardButtons.
						if (localVisible && rect.contains(x, y)) {
							if (!controls.isContextAttached()) {
								controls.showSoftKeyboard();
							} else {
								controls.hideSoftKeyboard();
							}
						}

						localVisible = false;
						if (bluetoothPassiveView.getVisibility() == View.VISIBLE)
							localVisible = bluetoothPassiveView.getGlobalVisibleRect(rect);
						// Tapping the passive Bluetooth icon resumes the service, and tapping the
						// active one pauses it.
						if (localVisible && rect.contains(x, y)) {
							SpeechAnywhereManager.getInstance().resumeService();
						}
						
						localVisible = false;
						if (bluetoothActiveView.getVisibility() == View.VISIBLE)
							localVisible = bluetoothActiveView.getGlobalVisibleRect(rect);
						if (localVisible && rect.contains(x, y)) {
							SpeechAnywhereManager.getInstance().pauseService();
						}
				
						localVisible = false;
						if (optionsShowView.getVisibility() == View.VISIBLE)
							localVisible = optionsShowView.getGlobalVisibleRect(rect);
						// The show icon opens the "index" view; the hide icon, visible only while
						// the session is locked, hides it.
						if (localVisible && rect.contains(x, y)) {
							SpeechAnywhereManager.getInstance().showView("index");
						}
						
						
						localVisible = false;
						if (optionsHideView.getVisibility() == View.VISIBLE)
							localVisible = optionsHideView.getGlobalVisibleRect(rect);
						if (localVisible && rect.contains(x, y)) {
							SpeechAnywhereManager.getInstance().hideView();
						}
						return SpeechContainerView.TouchResult.TRUE;
					}
					return SpeechContainerView.TouchResult.FALSE;
				}
			}
		}
		return SpeechContainerView.TouchResult.PROPAGATE;
	}

	/**
	 * Each call sets every icon from the whole state, so passing the same state again leaves the
	 * display unchanged.
	 */
	public void bindState(SpeechKeyboardState state) {	
		Context context = progressView.getContext();
		
		updateKeyboardButtons();
		
		updateOptionsAndBadge(state);

		updateBluetoothIcon(state.bluetoothState);
		
		volumeView.setLevel(state.volumeLevel, state.audioQuality);
		
		progressView.setVisibility(state.progressVisible ? View.VISIBLE : View.INVISIBLE);

		// Hiding the progress image also detaches its animation, so the next time it shows a new
		// spin starts.
		if (!state.progressVisible) {
			stopProgressAnimation();
		}

		if (state.recording) {
			recordActiveView.setVisibility(View.VISIBLE);
			recordNormalView.setVisibility(View.INVISIBLE);
			// The spinner starts only when the recording flag flips or progress goes from hidden
			// to visible. Example: going from not recording with progress hidden to recording with
			// progress shown, recordActive was false, so the spin starts and recordActive becomes
			// true; an identical second bind does nothing.
			if (!recordActive || (!progressVisible && state.progressVisible)) {
				updateProgressAnimation(state.progressVisible);
				recordActive = true;
			}
		} else {
			recordActiveView.setVisibility(View.INVISIBLE);
			recordNormalView.setVisibility(View.VISIBLE);
			if (recordActive || (!progressVisible && state.progressVisible)) {
				updateProgressAnimation(state.progressVisible);
				recordActive = false;
			}
		}
		// Remembered for the next call's transition check.
		progressVisible = state.progressVisible;
		requestLayout();
	}

	/**
	 * While speech is allowed, both keyboard icons are hidden. Otherwise the show-keyboard icon
	 * appears when no context is attached, and the hide-keyboard icon appears when one is.
	 */
	public void updateKeyboardButtons() {
		// Update keyboard buttons states
		if (!controls.isSpeechAllowed()) {
			if (!controls.isContextAttached()) {
				keyboardOpenButton.setVisibility(View.INVISIBLE);
				keyboardClosedButton.setVisibility(View.VISIBLE);
			} else {
				keyboardOpenButton.setVisibility(View.VISIBLE);
				keyboardClosedButton.setVisibility(View.INVISIBLE);
			}
		} else {
			keyboardOpenButton.setVisibility(View.INVISIBLE);
			keyboardClosedButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A locked session shows only the hide icon. Otherwise the show icon gets a badge with the sum
	 * of every menu item's notification count, or the plain drawable again when that sum is 0 or
	 * less.
	 */
	public void updateOptionsAndBadge(SpeechKeyboardState state) {
		// Update options buttons states and the notification badge
		if (controls.isSessionLocked()) {
			optionsHideView.setVisibility(View.VISIBLE);
			optionsShowView.setVisibility(View.INVISIBLE);
		} else {
			optionsHideView.setVisibility(View.INVISIBLE);
			optionsShowView.setVisibility(View.VISIBLE);
			int notificationCount = 0;
			for (String key : state.menuItems.keySet()) {
				notificationCount += state.menuItems.get(key).get_NotificationCount(); 
			}
			
			if (notificationCount > 0) {
				drawBadge(notificationCount);
			} else {
				optionsShowView.setImageBitmap(null);
				optionsShowView.setImageDrawable(optionsShowDrawable);
			}
		}
	}
	
	public int getContentHeight() {
		return contentHeight;
	}
}

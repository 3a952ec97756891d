/*
 * Captures 16 kHz microphone audio through RawAudioRecorder and relays samples, start and stop,
 * and errors to AndroidSdkCore. The constructor first creates the native peer; AndroidSdkCore
 * passes that handle to its native init. startRecorder checks the RECORD_AUDIO permission and
 * returns a short status code. The isRecording flag makes sure stopRecorder reports a stop only
 * after a successful start. getAudioDeviceName builds a semicolon-separated description of the
 * input device and looks up the Bluetooth headset profile when SCO audio is on.
 */
package com.ixnotec.speechanywhere.internal.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

import java.util.List;

public class AndroidSdkRecorder {

	/**
	 * Native peer handle, fixed for the object's lifetime.
	 */
	public final long _native;
	
	public AndroidSdkCore _androidSdkCore;
	
	public RawAudioRecorder _recorder;
	/**
	 * Set from RawAudioRecorder.startRecording's result and cleared only in stopRecorder.
	 */
	public boolean isRecording = false;
	
	/**
	 * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth.
	 */
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothHeadset mBluetoothHeadset ;
	
	/**
	 * Passed to RawAudioRecorder as its sample rate.
	 */
	public static final int SAMPLE_RATE_IN_HZ = 16000;
	
	/**
	 * Profile listener for Bluetooth Profile proxy object
	 */
	public BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
	{
		// Closes any headset proxy already held before storing the new one, so at most one proxy
		// is kept in mBluetoothHeadset.
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			if (profile == BluetoothProfile.HEADSET)
			{
				if (mBluetoothHeadset != null)
				{
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
				}
				mBluetoothHeadset = (BluetoothHeadset) proxy;
			}
		}
		
		@Override
		public void onServiceDisconnected(int profile)
		{
			// Dropping the reference makes getAudioDeviceName skip the device lookup.
			if (profile == BluetoothProfile.HEADSET)
			{
				mBluetoothHeadset = null;
			}
		}	
	};
	
	/**
	 * With SCO off this returns "MobileMic". With SCO on and a connected headset it returns
	 * "BluetoothMic;Profile=HEADSET;deviceType=<type>;deviceClass=<class>;", using the first
	 * connected device only.
	 */
	private String getAudioDeviceName()
	{
		_androidSdkCore.Info("Android","getAudioDeviceName()","AndroidSdkRecorder", "getAudioDeviceName");
		AudioManager sAudioManager = null;
		
		Context context = SpeechAnywhereManager.getInstance().getContext();
		if (context != null)
		{
			sAudioManager=  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		
		String deviceInfo = "MobileMic";
		BluetoothDevice device = null;
		
		// The context check short-circuits, so sAudioManager is only used when it was obtained.
		if(context != null && sAudioManager.isBluetoothScoOn())
		{
			deviceInfo = "BluetoothMic;";
			deviceInfo += "Profile=HEADSET;";
			
			// getProfileProxy delivers the proxy later through mProfileListener, so the check
			// below only uses a proxy already stored in the field when it runs.
			mBluetoothAdapter.getProfileProxy(context, mProfileListener,BluetoothProfile.HEADSET);
		
			if(mBluetoothHeadset!=null)
			{
				List<BluetoothDevice> bluetoothDevice = mBluetoothHeadset.getDevicesMatchingConnectionStates(
						new int[] {BluetoothProfile.STATE_CONNECTED});
				if(bluetoothDevice.size() > 0)
				{
					device = bluetoothDevice.get(0);
					
					deviceInfo += "deviceType=" + device.getType();
					deviceInfo += ";";
					deviceInfo += "deviceClass=" + device.getBluetoothClass().getDeviceClass();
					deviceInfo += ";";
				}
			}
			//Disconnect BT
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			// Cleared after closing, so the next call starts without a stored proxy.
			mBluetoothHeadset = null;
		}
		
		return deviceInfo;
	}
	
	/**
	 * The native peer is created first, then the Java recorder, then the Bluetooth adapter is
	 * fetched.
	 */
	public AndroidSdkRecorder(AndroidSdkCore androidSdkCore) 
	{
		_native = initializeNative();
		_androidSdkCore = androidSdkCore;
		initializeRecorder();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	private void initializeRecorder() {
		_recorder = new RawAudioRecorder(this, SAMPLE_RATE_IN_HZ);
	}
	
	/**
	 * On API 23+ with a target of 23+, ContextCompat is used, and a denial also sends the
	 * permission name as a bridge message. On API 23+ with an older target, PermissionChecker is
	 * used, which can also report an app-op denial. Below API 23 the result stays granted. If the
	 * package lookup fails, the target stays 0, so the PermissionChecker branch runs.
	 */
	private boolean hasRecordingPermission(){
		int permissionCheck = PackageManager.PERMISSION_GRANTED;
		Context context = SpeechAnywhereManager.getInstance().getContext();
	    int applicationTargetSDK = 0;
	    try {
	        final PackageInfo info = context.getPackageManager().getPackageInfo(
	                context.getPackageName(), 0);
	        applicationTargetSDK = info.applicationInfo.targetSdkVersion;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (applicationTargetSDK >= Build.VERSION_CODES.M) {
	        	//Android 6.0+
	            if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
	            {
	            	permissionCheck = PackageManager.PERMISSION_DENIED;
	            	String message = Manifest.permission.RECORD_AUDIO;
	            	SpeechAnywhereManager.getInstance().notifyBridgeMessage(message);
	            }
	           
	        } else {
	            // targetSdkVersion < 23(M)
	        	permissionCheck = PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
	        }
	    }
	    // Below M the permission is always treated as granted
	    if(permissionCheck != PermissionChecker.PERMISSION_GRANTED)
	    {
	    	return false;
	    }
	    return true;
	}

	/**
	 * Returns 1 when the permission is missing (VUI capture is stopped first), 0 when recording
	 * started, and 2 when RawAudioRecorder failed to start.
	 */
	private short startRecorder() {
		boolean hasPermission = hasRecordingPermission();
		if(!hasPermission)
		{
			//Stop vui capture, when there is no permission
			SpeechAnywhereManager.getInstance().stopVuiCapture();
			return 1;
		}
	
		_androidSdkCore.Info("Android","startRecorder()","AndroidSdkRecorder", "startRecorder");
		isRecording = _recorder.startRecording();
		if (isRecording) 
		{
			_androidSdkCore.OnRecordingStarted();
		}
		return (isRecording)? (short)0: (short)2;
	}

	/**
	 * The Java recorder is always stopped, but the core hears about it only if a start had
	 * succeeded; the flag is then reset.
	 */
	private void stopRecorder() {
		_androidSdkCore.Info("Android","stopRecorder()", "AndroidSdkRecorder", "stopRecorder");
		_recorder.stopRecording();
		if (isRecording) {
			_androidSdkCore.OnRecordingStopped();
			isRecording = false;
		}
	}
	
	/**
	 * Forwards the 16-bit sample buffer to the core unchanged.
	 */
	public void OnRawAudioData(short[] rawAudioData)
	{
		_androidSdkCore.OnRawAudioData(rawAudioData);
	}
	
	public void OnRecorderError() 
	{
		_androidSdkCore.OnRecorderError();
	}

	public long getNative() 
	{
		return _native;
	}
	
	private native long initializeNative();

}

/*
 * Opens a web user manual in a browser, or answers a launcher's create-shortcut request with a
 * shortcut back to this activity. When the local security policy matches, onCreate first checks
 * the active network and asks the user to accept data charges. Retry and consent dialogs feed back
 * into show_checkbox_dialog, and accepting leads to launchBrowser. A stored preference flag,
 * written only when the consent checkbox is ticked, skips the prompt on later launches. Each path
 * ends by finishing the activity, except when getPackageManager returns null.
 */
package com.sec.android.widgetapp.webmanual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

public class WebManual extends Activity {

	/**
	 * Codes returned by checkNetwork and passed to show_checkbox_dialog to pick the dialog text.
	 */
	private static final int NETWORK_STATE_NONE = 0;
	private static final int NETWORK_STATE_MOBILE = 1;
	private static final int NETWORK_STATE_WIFI = 2;

	/**
	 * Explicit browser activity tried first; SECOND_SEND_PACKAGE is tried only if this one is not
	 * installed.
	 */
	private static final ComponentName FIRST_SEND_PACKAGE = 
		new ComponentName("com.sec.android.app.sbrowser", 
		"com.sec.android.app.sbrowser.SBrowserMainActivity");
	private static final ComponentName SECOND_SEND_PACKAGE = 
		new ComponentName("com.android.browser",
		"com.android.browser.BrowserActivity");

	private CscParser mParser = CscParser.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		// The shortcut path only sets a result and finishes; no network check or browser launch
		// happens.
		if ( Intent.ACTION_CREATE_SHORTCUT.equals(action) == true ) {
			setupShortcut();
			finish();
			return;
		}

		// The consent flow runs only when the policy string equals "ChinaNalSecurity"; any other
		// value, or none, opens the browser directly.
		if ( "ChinaNalSecurity".equals( CscFeature.getInstance().getString("CscFeature_Common_ConfigLocalSecurityPolicy"))) {

			SharedPreferences settings;
			settings = getSharedPreferences("data_charging_Setting", Context.MODE_PRIVATE);
			// False until the user presses OK with the checkbox ticked, so a fresh install always
			// prompts.
			Boolean cb_info = settings.getBoolean("data_charging_checkbox", false);

			if ( cb_info == false ) {
				switch ( checkNetwork() ) {
				case NETWORK_STATE_NONE:
					showRetry();
					break;
				case NETWORK_STATE_MOBILE:
					show_checkbox_dialog(NETWORK_STATE_MOBILE);
					break;
				case NETWORK_STATE_WIFI:
					show_checkbox_dialog(NETWORK_STATE_WIFI);
					break;
				default:
					showRetry();
				}
			} else {
				launchBrowser();
			}
		} else {
			launchBrowser();
		}
	}

	private void launchBrowser() {
		Uri u;

		// A non-null, non-empty configured value wins; null or "" falls back to the built-in
		// address.
		String manualURL = mParser.get("Settings.Browser.eManual.URL");
		Intent callBrowserIntent = new Intent(Intent.ACTION_VIEW);
		if (manualURL != null && manualURL.length() > 0) {
			u = Uri.parse(manualURL);
		} else {
			u = Uri.parse("http://www.vendor.example/m-manual/common");
		}
		callBrowserIntent.setData(u);

		PackageManager pm = getPackageManager();
		// Returning here skips the finish at the end, so the activity stays open.
		if ( pm == null ) {
			Log.d("WebManual", "getPackageManager() returns null");
			return;
		}

		// getActivityInfo acts as an existence probe and throws NameNotFoundException for a
		// missing component. The flags and component are set only after it succeeds.
		try {
			pm.getActivityInfo(FIRST_SEND_PACKAGE, PackageManager.GET_META_DATA);
			callBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callBrowserIntent.setComponent(FIRST_SEND_PACKAGE);
			startActivity(callBrowserIntent);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				pm.getActivityInfo(SECOND_SEND_PACKAGE,	PackageManager.GET_META_DATA);
				callBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callBrowserIntent.setComponent(SECOND_SEND_PACKAGE);
				startActivity(callBrowserIntent);
			} catch (PackageManager.NameNotFoundException e2) {
				// App Browser is not found,
				// so we starts activity to find a application
				// that can handle the action.
				try {
					// Reached with no component and no NEW_TASK flag set, because both probes
					// threw before those calls. The intent stays implicit and goes to any app that
					// handles ACTION_VIEW for the URL.
					startActivity(callBrowserIntent);
				} catch (ActivityNotFoundException e1) {
					// Users other than the system user see a different "not supported" message
					// than the plain "not found" one.
					if ( UserHandle.myUserId() != UserHandle.USER_SYSTEM ) {
						Toast.makeText(WebManual.this, R.string.app_not_supported_in_limited,
									Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(WebManual.this, R.string.app_not_found, 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// Runs after a launch or a toast, whichever branch was taken.
		finish();
	}

	/**
	 * An active network whose type name is exactly "WIFI" gives NETWORK_STATE_WIFI. Any other
	 * active type, such as mobile, gives NETWORK_STATE_MOBILE, and no active network gives
	 * NETWORK_STATE_NONE.
	 */
	private int checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = cm.getActiveNetworkInfo(); 
		int mNetworkState = NETWORK_STATE_NONE;

		if (info != null) { 
			String typeName = info.getTypeName(); 
			if("WIFI".equals(typeName)) {   //wifi enabled. 
				mNetworkState = NETWORK_STATE_WIFI;
			} else { 
				mNetworkState = NETWORK_STATE_MOBILE;
			}
		}

		Log.d("WebManual", "netStatus="+mNetworkState);
		return mNetworkState; 
	}

	private void showRetry() {
		String msgTitle = getString(R.string.text_title_network);
		String msgText = getString(R.string.text_network);

		AlertDialog dialog =  new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgText)
		.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int netStatus = checkNetwork();

				// Still offline: the old dialog is dismissed and a fresh retry dialog is shown, so
				// the user can keep retrying until online or cancelled.
				if (netStatus == NETWORK_STATE_NONE) {
					if ( dialog != null ) {
						dialog.dismiss();
					}
					showRetry();
				} else if(netStatus == NETWORK_STATE_MOBILE){
					show_checkbox_dialog(netStatus);
				} else if(netStatus == NETWORK_STATE_WIFI) {
					Log.i("WebManual","netStatus wifi = "+netStatus);
					show_checkbox_dialog(netStatus);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel and back both finish, so no invisible activity is left behind.
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.create();

		dialog.show();
	}

	/**
	 * Fields shared with the dialog listeners; the OK handler reads dontShowAgain after the dialog
	 * is built.
	 */
	AlertDialog.Builder adb;
	Intent callBrowserIntent;
	public CheckBox dontShowAgain;

	private void show_checkbox_dialog(int networkState) {

		String msgTitle = null, msgText = null;

		SharedPreferences settings;
		settings = getSharedPreferences("data_charging_Setting", Context.MODE_PRIVATE);
		// Read again because this method is also reached from the retry dialog. If consent is
		// already stored, the prompt is skipped.
		Boolean cb_info = settings.getBoolean("data_charging_checkbox", false);

		if (cb_info) {
			launchBrowser();
		}else{
			if( networkState == NETWORK_STATE_MOBILE ) {
				msgTitle = getResources().getString(R.string.data_mobile_dialog_text_title_mobile);
				msgText= getResources().getString(R.string.data_mobile_dialog_text_mobile);
			} else if( networkState == NETWORK_STATE_WIFI ) {
				msgTitle = getResources().getString(R.string.data_wlan_dialog_text_title_wlan);
				msgText= getResources().getString(R.string.data_wlan_dialog_text_wlan);
			}

			adb = new AlertDialog.Builder(this);
			adb.setTitle(msgTitle);
			adb.setMessage(msgText);

			LayoutInflater inflater = LayoutInflater.from(this);
			View eulaLayout = inflater.inflate(R.layout.dialog_gui, null);
			// If the layout has no view with this id, no dialog is shown and the activity stays
			// open.
			dontShowAgain = eulaLayout.findViewById(R.id.skip);
			
			if(dontShowAgain != null){
				dontShowAgain.setText("\t"+getResources().getString(R.string.skip_message));
				String mDeviceType = SystemProperties.get("ro.build.characteristics");
				if (mDeviceType != null && mDeviceType.contains("tablet")) {
					// Extra left padding only when the build characteristics property contains
					// "tablet".
					eulaLayout.setPadding(21, 0, 0, 0);
				}
				// Ticked by default, so pressing OK stores consent unless the user unticks it
				// first.
				dontShowAgain.setChecked(true);
				adb.setView(eulaLayout);
				adb.setNegativeButton(getString(R.string.cancel), new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("WebManual", "No Check permission");
						finish();
					}
				});
	
				adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Consent is saved only when ticked; otherwise the browser opens this once
						// and the next launch prompts again.
						if( dontShowAgain.isChecked() == true ) {
							SharedPreferences pref = getSharedPreferences("data_charging_Setting", Activity.MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean("data_charging_checkbox", true);
							// commit writes synchronously, so the flag is stored before the
							// browser starts.
							edit.commit();
						}
						launchBrowser();
						finish();
					}
				});
				adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
	
				adb.show();
			}
		}
	}


	/**
	 * Builds a launcher intent that targets this activity's own class and wraps it with an icon
	 * and the app name as the result. onCreate finishes right after this returns.
	 */
	private void setupShortcut() {
		/*
		 * First, set up the shortcut intent that launches this activity.
		 */
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.setClassName(this, this.getClass().getName());

		/*
		 * Then, set up the container intent (the response to the caller)
		 */
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.mipmap.user_manual);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		setResult(RESULT_OK, intent);
	}

}

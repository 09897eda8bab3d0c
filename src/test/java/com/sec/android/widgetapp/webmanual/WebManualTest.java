/*
 * Runs the WebManual activity under Robolectric to check several behaviours: shortcut creation,
 * opening the manual address from customer.xml in a chosen browser, the toasts shown when nothing
 * can open it, CscParser's path lookup, and the network and consent dialogs shown when the policy
 * property is set. Tests share the customer file on disk and a JVM system property, which the
 * @Before method clears. Helpers install browsers, fake the active network, and drive the latest
 * alert dialog, idling the main looper so work posted by a click runs before assertions.
 */
package com.sec.android.widgetapp.webmanual;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebManualTest {

	/**
	 * The launch tests expect FIRST to be chosen when both browsers are installed, whatever order
	 * they are added in, and SECOND only when it is alone.
	 */
	private static final ComponentName FIRST = new ComponentName("com.sec.android.app.sbrowser",
			"com.sec.android.app.sbrowser.SBrowserMainActivity");
	private static final ComponentName SECOND = new ComponentName("com.android.browser",
			"com.android.browser.BrowserActivity");
	/**
	 * Address the activity is expected to open when customer.xml lacks the URL path or gives it
	 * empty.
	 */
	private static final String DEFAULT_URL = "http://www.vendor.example/m-manual/common";
	private static final String URL_PATH = "Settings.Browser.eManual.URL";
	private static final String POLICY = "CscFeature_Common_ConfigLocalSecurityPolicy";
	/**
	 * Not a ConnectivityManager type; setNetwork takes it to mean no active network at all.
	 */
	private static final int NO_NETWORK = -1;

	/**
	 * Same path CscParser reads, so writing this file configures the activity under test.
	 */
	private final File customer = new File(Environment.getRootDirectory(), "csc/customer.xml");

	/**
	 * System properties live for the whole JVM, so a leftover policy or file from one test would
	 * change the address and dialog flow another test sees.
	 */
	@Before
	public void clearCustomerFileAndPolicy() {
		customer.delete();
		System.clearProperty(POLICY);
	}

	private void writeCustomer(String xml) throws Exception {
		// The csc folder need not exist under the root directory, so it is created first.
		customer.getParentFile().mkdirs();
		Files.writeString(customer.toPath(), xml);
	}

	private void addBrowser(ComponentName component) {
		// Makes the component resolvable by the package manager so the activity can target it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
	}

	private WebManual start(String action) {
		return Robolectric.buildActivity(WebManual.class, new Intent(action)).setup().get();
	}

	/**
	 * The policy must be set before start because the dialog is already showing once setup
	 * returns.
	 */
	private WebManual startUnderPolicy(int networkType) {
		System.setProperty(POLICY, "ChinaNalSecurity");
		setNetwork(networkType);
		return start(Intent.ACTION_MAIN);
	}

	private void setNetwork(int type) {
		NetworkInfo info = null;
		if (type != NO_NETWORK) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			// newInstance takes no type name, so it is filled in to match the type number.
			ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
		}
		// A null NetworkInfo means no active network.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(info);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertDialog(Context context, int title, int message) {
		assertTrue(dialog().isShowing());
		assertEquals(context.getString(title), shadowOf(dialog()).getTitle());
		assertEquals(context.getString(message), shadowOf(dialog()).getMessage());
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		// Idling runs what the click posted, such as showing the next dialog or starting the
		// browser.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressBack() {
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * False when never written, which is the case whenever consent was declined, dismissed or
	 * given with the box unchecked.
	 */
	private static boolean consentSaved(Context context) {
		return context.getSharedPreferences("data_charging_Setting", Context.MODE_PRIVATE)
				.getBoolean("data_charging_checkbox", false);
	}

	private static boolean newTask(Intent intent) {
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
	}

	@Test
	public void createShortcutReturnsShortcutToItselfAndOpensNothing() {
		// The result intent points back at WebManual with an icon and label, and nothing is
		// launched.
		WebManual activity = start(Intent.ACTION_CREATE_SHORTCUT);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
		assertTrue(shortcut.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(WebManual.class.getName(), shortcut.getComponent().getClassName());
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.mipmap.user_manual), icon.resourceName);
		assertEquals("User manual", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNull(shadow.getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchOpensConfiguredManualInFirstBrowser() throws Exception {
		writeCustomer("<CustomerData><Settings><Browser><eManual><URL>http://manual.test/m</URL>"
				+ "</eManual></Browser></Settings></CustomerData>");
		addBrowser(SECOND);
		addBrowser(FIRST);
		WebManual activity = start(Intent.ACTION_MAIN);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://manual.test/m", started.getDataString());
		assertEquals(FIRST, started.getComponent());
		assertTrue(newTask(started));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchFallsBackToDefaultAddressAndLaterBrowsers() throws Exception {
		// No file, no browser: any activity that views the default address, no component or flag.
		WebManual activity = start(Intent.ACTION_MAIN);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DEFAULT_URL, started.getDataString());
		assertNull(started.getComponent());
		assertFalse(newTask(started));
		assertTrue(activity.isFinishing());

		// An empty value, and the second browser alone installed.
		writeCustomer("<CustomerData><Settings><Browser><eManual><URL/></eManual></Browser></Settings></CustomerData>");
		addBrowser(SECOND);
		// The empty <URL/> gives an empty string from CscParser, which the activity treats like a
		// missing value and replaces with DEFAULT_URL.
		started = shadowOf(start(Intent.ACTION_MAIN)).getNextStartedActivity();
		assertEquals(DEFAULT_URL, started.getDataString());
		assertEquals(SECOND, started.getComponent());
		assertTrue(newTask(started));
	}

	@Test
	public void launchWithNoHandlerToastsAndFinishes() {
		// checkActivities makes starting an unresolvable intent fail, and the activity answers
		// with a toast instead of crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebManual activity = start(Intent.ACTION_MAIN);
		assertEquals(activity.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// UserHandle.getUid(10, 10001) puts the process in user 10, for which a different toast is
		// expected.
		ShadowProcess.setUid(UserHandle.getUid(10, 10001));
		activity = start(Intent.ACTION_MAIN);
		assertEquals(activity.getString(R.string.app_not_supported_in_limited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cscParserFollowsPathFromRoot() throws Exception {
		CscParser parser = CscParser.getInstance();
		// No file exists yet, so the lookup gives null.
		assertNull(parser.get(URL_PATH));

		writeCustomer("<CustomerData><Settings><Other><URL>other</URL></Other><Browser><eManual>"
				+ "<URL>manual</URL></eManual></Browser><eManual><URL>top</URL></eManual></Settings></CustomerData>");
		// Only the URL under Settings.Browser.eManual matches; Other's URL and the eManual
		// directly under Settings are at the wrong parent.
		assertEquals("manual", parser.get(URL_PATH));
		// Browser's child is eManual, not URL, and Browser's end tag stops the search.
		assertNull(parser.get("Settings.Browser.URL"));
		// Path names start below the root, so Browser is never found at depth 2.
		assertNull(parser.get("Browser.eManual.URL"));

		// Unclosed tags make parsing fail, which also yields null.
		writeCustomer("<CustomerData><Settings>");
		assertNull(parser.get(URL_PATH));
	}

	@Test
	public void wlanConsentWithBoxCheckedIsSavedAndOpensBrowser() {
		WebManual activity = startUnderPolicy(TYPE_WIFI);
		assertDialog(activity, R.string.data_wlan_dialog_text_title_wlan, R.string.data_wlan_dialog_text_wlan);
		CheckBox skip = dialog().findViewById(R.id.skip);
		// The label is prefixed with a tab.
		assertEquals("\t" + activity.getString(R.string.skip_message), skip.getText().toString());
		assertTrue(skip.isChecked());
		// Off a tablet the checkbox's parent has no left padding; the tablet test expects 21.
		assertEquals(0, ((View) skip.getParent()).getPaddingLeft());
		// Nothing opens before consent is given.
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(BUTTON_POSITIVE);
		assertTrue(consentSaved(activity));
		assertEquals(DEFAULT_URL, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedConsentSkipsNetworkCheckAndDialogs() {
		// commit writes synchronously, so the value is stored before the activity starts and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("data_charging_Setting", Context.MODE_PRIVATE)
				.edit().putBoolean("data_charging_checkbox", true).commit();
		WebManual activity = startUnderPolicy(NO_NETWORK);
		// Saved consent skips every dialog, even with no network.
		assertNull(dialog());
		assertEquals(DEFAULT_URL, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void retryDialogRepeatsUntilNetworkThenAsksConsent() {
		WebManual activity = startUnderPolicy(NO_NETWORK);
		assertDialog(activity, R.string.text_title_network, R.string.text_network);
		click(BUTTON_POSITIVE);
		// Retrying with still no network shows the same dialog again.
		assertDialog(activity, R.string.text_title_network, R.string.text_network);

		setNetwork(TYPE_MOBILE);
		click(BUTTON_POSITIVE);
		// Once a mobile network is up, the consent dialog is the mobile variant rather than the
		// WLAN one.
		assertDialog(activity, R.string.data_mobile_dialog_text_title_mobile, R.string.data_mobile_dialog_text_mobile);
		// Declining ends the activity without saving consent or launching anything.
		click(BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(consentSaved(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cancelOrBackEndsWithoutSaving() {
		WebManual activity = startUnderPolicy(NO_NETWORK);
		click(BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		// Back pressed on the network dialog and on the consent dialog both finish the activity.
		activity = startUnderPolicy(NO_NETWORK);
		pressBack();
		assertTrue(activity.isFinishing());

		activity = startUnderPolicy(TYPE_MOBILE);
		pressBack();
		assertTrue(activity.isFinishing());
		assertFalse(consentSaved(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void uncheckedConsentOnTabletIsPaddedAndNotSaved() {
		// Marks the device as a tablet, which changes the checkbox parent's left padding to 21.
		ShadowSystemProperties.override("ro.build.characteristics", "tablet");
		WebManual activity = startUnderPolicy(TYPE_MOBILE);
		CheckBox skip = dialog().findViewById(R.id.skip);
		assertEquals(21, ((View) skip.getParent()).getPaddingLeft());
		// With the box unchecked, confirming still opens the manual but stores no consent.
		skip.setChecked(false);
		click(BUTTON_POSITIVE);
		assertFalse(consentSaved(activity));
		assertEquals(DEFAULT_URL, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}

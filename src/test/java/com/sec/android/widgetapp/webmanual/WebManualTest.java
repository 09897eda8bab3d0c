package com.sec.android.widgetapp.webmanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebManualTest {

	private static final ComponentName FIRST = new ComponentName("com.sec.android.app.sbrowser",
			"com.sec.android.app.sbrowser.SBrowserMainActivity");
	private static final ComponentName SECOND = new ComponentName("com.android.browser",
			"com.android.browser.BrowserActivity");
	private static final String DEFAULT_URL = "http://www.vendor.example/m-manual/common";
	private static final String URL_PATH = "Settings.Browser.eManual.URL";

	private final File customer = new File(Environment.getRootDirectory(), "csc/customer.xml");

	@Before
	public void clearCustomerFile() {
		customer.delete();
	}

	private void writeCustomer(String xml) throws Exception {
		customer.getParentFile().mkdirs();
		Files.writeString(customer.toPath(), xml);
	}

	private void addBrowser(ComponentName component) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
	}

	private WebManual start(String action) {
		return Robolectric.buildActivity(WebManual.class, new Intent(action)).setup().get();
	}

	private static boolean newTask(Intent intent) {
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
	}

	@Test
	public void createShortcutReturnsShortcutToItselfAndOpensNothing() {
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
		started = shadowOf(start(Intent.ACTION_MAIN)).getNextStartedActivity();
		assertEquals(DEFAULT_URL, started.getDataString());
		assertEquals(SECOND, started.getComponent());
		assertTrue(newTask(started));
	}

	@Test
	public void launchWithNoHandlerToastsAndFinishes() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebManual activity = start(Intent.ACTION_MAIN);
		assertEquals(activity.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		ShadowProcess.setUid(UserHandle.getUid(10, 10001));
		activity = start(Intent.ACTION_MAIN);
		assertEquals(activity.getString(R.string.app_not_supported_in_limited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cscParserFollowsPathFromRoot() throws Exception {
		CscParser parser = CscParser.getInstance();
		assertNull(parser.get(URL_PATH));

		writeCustomer("<CustomerData><Settings><Other><URL>other</URL></Other><Browser><eManual>"
				+ "<URL>manual</URL></eManual></Browser><eManual><URL>top</URL></eManual></Settings></CustomerData>");
		assertEquals("manual", parser.get(URL_PATH));
		assertNull(parser.get("Settings.Browser.URL"));
		assertNull(parser.get("Browser.eManual.URL"));

		writeCustomer("<CustomerData><Settings>");
		assertNull(parser.get(URL_PATH));
	}
}

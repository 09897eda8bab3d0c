package com.sec.android.widgetapp.webmanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebManualTest {

	private WebManual start(String action) {
		return Robolectric.buildActivity(WebManual.class, new Intent(action)).setup().get();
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
		assertEquals(null, shadow.getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}

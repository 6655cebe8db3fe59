/*
 * Robolectric tests for the permission explanation screen. setUp starts the game activity and
 * fills the shadow package manager's permission table. open() builds the screen with a listener
 * that counts finishes, taps OK and returns the rows container. Each test then checks the title or
 * rows it finds through the activity's views.
 */
package com.daldavel.module.activeuser.checkpermission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.R;
import com.daldavel.module.activity.C2SModuleUE4Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionUILayoutV2Test {
	private Activity activity;
	/**
	 * A one-element array lets the anonymous listener increment the counter. JUnit makes a new
	 * test instance for each test, so the count starts at zero every time.
	 */
	private final int[] finished = new int[1];

	@Before
	public void setUp() {
		// start().resume() leaves the activity running. The tests find the screen's views through
		// activity.findViewById, so they rely on the constructor attaching the screen to this
		// activity.
		activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume().get();
		// The device's permission table: the storage permission is in a listed group, the Wi-Fi one in none.
		PermissionInfo storage = new PermissionInfo();
		storage.name = "android.permission.READ_EXTERNAL_STORAGE";
		storage.group = "android.permission-group.STORAGE";
		PermissionInfo wifi = new PermissionInfo();
		// No group is set on the Wi-Fi permission, so only the storage permission maps to the one
		// registered group; the first test expects exactly one row.
		wifi.name = "android.permission.ACCESS_WIFI_STATE";
		PermissionGroupInfo group = new PermissionGroupInfo();
		group.name = storage.group;
		shadowOf(activity.getPackageManager()).addPermissionInfo(storage);
		shadowOf(activity.getPackageManager()).addPermissionInfo(wifi);
		shadowOf(activity.getPackageManager()).addPermissionGroupInfo(group);
	}

	/**
	 * Each call builds a new screen and asserts that the listener ran exactly once. A second call
	 * in the same test would bring the count to 2 and fail that assert.
	 */
	private LinearLayout open() {
		new CheckPermissionUILayoutV2(activity, new CheckPermissionUILayoutV2.OnFinishedListener() {
			@Override
			public void onFinished() {
				finished[0]++;
			}
		});
		// The rows are fetched after OK is pressed, so the callers' checks rely on the content
		// view still being in the activity once the screen has finished.
		activity.findViewById(R.id.permissionLayoutButtonOK).performClick();
		assertEquals(1, finished[0]);
		return activity.findViewById(R.id.permissionLayoutContentView);
	}

	@Test
	public void theScreenExplainsEachRequestedGroupAndOkFinishesIt() {
		LinearLayout rows = open();
		assertEquals("PERMISSIONS THIS GAME USES", ((TextView) activity.findViewById(R.id.permissionLayoutTopTitle)).getText());
		assertEquals(1, rows.getChildCount());
		// Within a row, child 0 is read as the group's label and child 2 as its description; child
		// 1 is not checked.
		LinearLayout row = (LinearLayout) rows.getChildAt(0);
		assertEquals("Storage", ((TextView) row.getChildAt(0)).getText());
		assertEquals(activity.getString(R.string.hive_permission_storage_desc), ((TextView) row.getChildAt(2)).getText());
	}

	@Test
	public void anAppRequestingNoPermissionsGetsAnEmptyScreen() {
		// Clearing requestedPermissions leaves a null array. The screen must cope with it, still
		// finish on OK and show zero rows.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = null;
		assertEquals(0, open().getChildCount());
	}

	@Test
	public void aRotationRedrawsTheScreenOnce() {
		// This constructor takes no listener. After the configuration change the screen must hold
		// exactly one child, so a redraw replaces the old content rather than adding a second
		// copy.
		CheckPermissionUILayoutV2 screen = new CheckPermissionUILayoutV2(activity);
		screen.onConfigurationChanged(activity.getResources().getConfiguration());
		assertEquals(1, screen.getChildCount());
	}
}

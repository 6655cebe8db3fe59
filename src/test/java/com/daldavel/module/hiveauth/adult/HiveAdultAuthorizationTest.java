package com.daldavel.module.hiveauth.adult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HiveAdultAuthorizationTest {
	private static final String PAGE = "http://test-adult-auth.staging.example/auth";
	private final List<String> results = new ArrayList<>();
	private Activity activity;

	private final HiveAdultAuthorization.OnHiveAdultAuthorizationListener listener = new HiveAdultAuthorization.OnHiveAdultAuthorizationListener() {
		@Override
		public void onHiveAdultAuthorizationListener(int result, String result_msg) {
			results.add(result + " " + result_msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume().get();
		ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.STAGING_SERVER);
		StandInServer.start();
	}

	/** Shows the check for the user and waits until it reports or opens the page. */
	private HiveAdultAuthorization show(HiveIAPUser user) throws Exception {
		// The result count is noted first, so the loop stops as soon as a new result arrives or
		// the dialog shows. It runs at most 500 rounds of a 10 ms sleep and a looper idle, about 5
		// s. It returns without asserting, so each test checks which outcome happened.
		HiveAdultAuthorization dialog = HiveAdultAuthorization.getInstance(activity);
		int reported = results.size();
		dialog.show(user, "en", listener);
		for (int i = 0; i < 500 && results.size() == reported && !dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog;
	}

	/** The user's part on the page: sends the birth date and gives back where the page ends. */
	private static String submitBirthDate(String vid, String birth) throws Exception {
		// The vid and birth date go as query parameters, as the page would submit them. The
		// server's answer contains the address the page would load last.
		InputStream in = new URL(PAGE + "?appid=com.daldavel.module&vid=" + vid + "&birth=" + birth).openStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at the end of the stream.
		for (int b; (b = in.read()) >= 0; ) page.write(b);
		Matcher end = Pattern.compile("c2s://[^\"]+").matcher(page.toString("UTF-8"));
		assertTrue(end.find());
		return end.group();
	}

	private void endPage(HiveAdultAuthorization dialog, String url) {
		// No page is loaded in a real web view. The URL goes straight to shouldOverrideUrlLoading,
		// and idling then runs any listener call the dialog posted.
		shadowOf(dialog.mWebView).getWebViewClient().shouldOverrideUrlLoading(dialog.mWebView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUnverifiedUserVerifiesOnThePageAndThenPassesAtOnce() throws Exception {
		HiveAdultAuthorization dialog = show(new HiveIAPUser("u1", "uk", "v1", "vk"));
		assertTrue(dialog.isShowing());
		assertTrue(results.isEmpty());

		endPage(dialog, submitBirthDate("v1", "1990-05-01"));
		assertEquals("[0 age verified]", results.toString());
		assertFalse(dialog.isShowing());

		// A second check for the same user reports "already verified" at once, so a pass is
		// remembered for that user.
		show(new HiveIAPUser("u1", "uk", "v1", "vk"));
		assertEquals("[0 age verified, 0 age already verified]", results.toString());
	}

	@Test
	public void anUnderAgeResultOrClosingThePageFails() throws Exception {
		HiveAdultAuthorization dialog = show(new HiveIAPUser("u2", "uk", "v2", "vk"));
		// A birth date that makes the user too young ends with -1000 under age.
		endPage(dialog, submitBirthDate("v2", "2020-01-01"));
		assertEquals("[-1000 under age]", results.toString());

		// The same user is checked again. Pressing the close button reports user canceled with the
		// same -1000 code.
		dialog = show(new HiveIAPUser("u2", "uk", "v2", "vk"));
		dialog.mCloseButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[-1000 under age, -1000 user canceled]", results.toString());
	}

	@Test
	public void aCheckWithoutASignedInUserFails() throws Exception {
		// An all-null user fails at once with "no signed-in user", and the dialog never shows.
		HiveAdultAuthorization dialog = show(new HiveIAPUser(null, null, null, null));
		assertEquals("[-1000 no signed-in user]", results.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aNewInstanceDuringTheCheckLeavesTheCheckedDialogToOpen() throws Exception {
		HiveAdultAuthorization dialog = HiveAdultAuthorization.getInstance(activity);
		dialog.show(new HiveIAPUser("u3", "uk", "v3", "vk"), "en", listener);
		// getInstance is called again while the first check is still pending. The loop waits for
		// either dialog to show, and the asserts expect the instance whose check started to open,
		// not the newer one.
		HiveAdultAuthorization other = HiveAdultAuthorization.getInstance(activity);
		for (int i = 0; i < 500 && !dialog.isShowing() && !other.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(dialog.isShowing());
		assertFalse(other.isShowing());
	}
}

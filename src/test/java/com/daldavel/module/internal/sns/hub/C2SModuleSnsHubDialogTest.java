/*
 * Robolectric tests for the account notice dialog built from a login response. show() parses a
 * response with the given block_action, shows the dialog, checks the title and message views and
 * clicks view 1003. Each test then checks what that click did to the dialog, the activity and the
 * finish counter.
 */
package com.daldavel.module.internal.sns.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.activity.C2SModuleUE4Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleSnsHubDialogTest {
	private Activity activity;
	private final int[] finished = new int[1];

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume().get();
	}

	private C2SModuleSnsHubDialog show(int action) {
		// Gson fills the response's public fields from the matching JSON keys, so block_action
		// becomes the number passed in.
		C2SModuleNetwork.ResponseLoginData login = C2SModule.gson.fromJson("{\"block_title\":\"Notice\",\"block_message\":\"Your account is blocked.\","
				+ "\"block_button\":\"OK\",\"block_action\":" + action + "}", C2SModuleNetwork.ResponseLoginData.class);
		C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(activity, login);
		dialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
			@Override
			public void onFinish() {
				finished[0]++;
			}
		});
		dialog.show();
		assertEquals("Notice", ((TextView) dialog.findViewById(1002)).getText());
		assertEquals("Your account is blocked.", ((TextView) dialog.findViewById(1005)).getText());
		dialog.findViewById(1003).performClick();
		return dialog;
	}

	@Test
	public void aNoticeThatLetsTheGameGoOnCallsTheListenerAndCloses() {
		// With action 2, the click calls the listener once and closes the dialog, and the activity
		// keeps running.
		C2SModuleSnsHubDialog dialog = show(2);
		assertEquals(1, finished[0]);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aBlockThatEndsTheGameFinishesTheActivityAndAnyOtherActionStays() {
		// Action 1 closes the dialog and finishes the activity without calling the listener.
		C2SModuleSnsHubDialog dialog = show(1);
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		assertEquals(0, finished[0]);

		// Action 0 leaves the dialog open after the click, and the back key does not close it
		// either. The activity is already finishing from the step above when this runs.
		dialog = show(0);
		assertTrue(dialog.isShowing());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}
}

/*
 * Drives UpgradeSetupActivity under Robolectric, with the tests standing in for the step apps.
 * launch marks the setup wizard as run, sets the customization property and builds the activity
 * through resume, so the first step is already started. started then takes the next queued
 * start-for-result and checks its request code, and answer feeds a result back for exactly that
 * start. The tests cover the first step chosen, forward and Back moves, stray results, the
 * end-of-flow side effects, the key lock and the skipping of steps whose app is missing.
 */
package com.htc.UpgradeSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSetupActivityTest
{
	/**
	 * The result code a step returns when left with Back: 2, unlike RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	private static final int RESULT_BACK_KEY = 2;

	private final Application app = RuntimeEnvironment.getApplication();
	private UpgradeSetupActivity activity;

	private void launch(String customization)
	{
		// Without setup_wizard_has_run equal to 1 the activity finishes at once, so every launch
		// sets it first.
		Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
		ShadowSystemProperties.override("service.fota.load.customization", customization);
		activity = Robolectric.buildActivity(UpgradeSetupActivity.class).setup().get();
	}

	/** Takes the step that the activity started last and checks its request code. */
	private Intent started(int requestCode)
	{
		ShadowActivity.IntentForResult step = shadowOf(activity).getNextStartedActivityForResult();
		// A different request code means the activity moved to a different step than the test
		// expects.
		assertEquals(requestCode, step.requestCode);
		return step.intent;
	}

	/** Plays the step app: answers the step with the given request code. */
	private void answer(int requestCode, int resultCode)
	{
		// Since started takes the start off the queue, each answer uses up one step, and answering
		// before that step was started fails on the null start.
		shadowOf(activity).receiveResult(started(requestCode), resultCode, null);
	}

	@Test
	public void launchStartsSecondEntryAsFirstPage()
	{
		launch("false");
		// Without customization the flow begins at request code 2, which is marked as the first
		// page and not as the final one.
		Intent intent = started(2);
		assertEquals("com.android.settings.Settings$WifiSettingsActivity", intent.getComponent().getClassName());
		assertEquals(UpgradeSetupActivity.CASE_FOTA_UPGRADE, intent.getStringExtra(UpgradeSetupActivity.KEY_CUSTOMIZED_REASON));
		assertTrue(intent.getBooleanExtra(StepSetting.INTENT_STRING_FIRST_PAGE, false));
		assertFalse(intent.hasExtra(StepSetting.INTENT_STRING_FINAL_PAGE));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void customizationStartsFirstEntry()
	{
		launch("true");
		// With customization, request code 1 starts first and carries no first-page flag.
		Intent intent = started(1);
		assertEquals("com.htc.android.htcsetupwizard", intent.getComponent().getPackageName());
		assertFalse(intent.hasExtra(StepSetting.INTENT_STRING_FIRST_PAGE));
	}

	@Test
	public void setupWizardNotRunFinishesAtOnce()
	{
		// Both an unset value and the value 2 end the flow at once.
		assertTrue(Robolectric.buildActivity(UpgradeSetupActivity.class).setup().get().isFinishing());
		Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 2);
		assertTrue(Robolectric.buildActivity(UpgradeSetupActivity.class).setup().get().isFinishing());
	}

	@Test
	public void anyResultButBackGoesForwardAndTheFinalStepEnds()
	{
		launch("false");
		// Even RESULT_CANCELED moves forward, because only the Back code moves back; step 3 is
		// flagged as final, and its result finishes the activity.
		answer(2, Activity.RESULT_CANCELED);
		Intent last = started(3);
		assertTrue(last.getBooleanExtra(StepSetting.INTENT_STRING_FINAL_PAGE, false));
		shadowOf(activity).receiveResult(last, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backReturnsOneStepAndEndsOnTheFirstPage()
	{
		launch("true");
		answer(1, Activity.RESULT_OK);
		answer(2, Activity.RESULT_OK);
		// Back from 3 restarts step 2, but Back from step 2 ends the flow instead of returning to
		// step 1.
		answer(3, RESULT_BACK_KEY);
		assertFalse(activity.isFinishing());
		answer(2, RESULT_BACK_KEY);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFromTheCustomizationStepEnds()
	{
		launch("true");
		answer(1, RESULT_BACK_KEY);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resultForAnotherRequestCodeEnds()
	{
		launch("false");
		// A direct result for request 3 while step 2 is pending counts as a stray result and
		// finishes the activity rather than moving it forward.
		activity.onActivityResult(3, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void endOfFlowDisablesItselfAndStartsTheLauncherAsHome()
	{
		// The launcher is installed before launch so that finish() can turn off the activity's own
		// component, start a Home intent and make that launcher the preferred Home.
		UpgradeSetupStart.installLauncher(app);
		launch("false");
		activity.finish();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, UpgradeSetupActivity.class)));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(List.of(new ComponentName(UpgradeSetupStart.LAUNCHER_PACKAGE, UpgradeSetupStart.LAUNCHER_CLASS)),
				UpgradeSetupStart.preferredHome(app));
	}

	@Test
	public void endOfFlowWithoutTheLauncherSetsNoPreferredHome()
	{
		// When no launcher resolves for Home, finishing records no preferred activity.
		launch("false");
		activity.finish();
		assertTrue(UpgradeSetupStart.preferredHome(app).isEmpty());
	}

	@Test
	public void keyLockConsumesSixKeysOnly()
	{
		launch("false");
		for(int key : new int[] {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_CALL,
				KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH})
		{
			// Each of the six key downs is consumed, and the key ups are sent so that every press
			// is complete.
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		// Back that is not consumed ends the flow on its key up.
		assertFalse(activity.isFinishing());
		// A key outside the six, such as A, passes through unconsumed.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void stepAppNotInstalledIsSkipped()
	{
		// With activity checking on, only the date-time settings activity added here resolves, so
		// step 2 cannot start and the first step started is 3, while the flow keeps going.
		shadowOf(app).checkActivities(true);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.settings", "com.android.settings.Settings$DateTimeSettingsActivity"));
		launch("false");
		started(3);
		assertFalse(activity.isFinishing());
	}
}

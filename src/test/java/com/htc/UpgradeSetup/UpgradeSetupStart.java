/*
 * Runs the whole upgrade flow from start to end and prints each step, and also supplies the
 * launcher and preferred-Home helpers used by UpgradeSetupActivityTest. run sets the same device
 * state as the tests, optionally overrides the customization property, and builds the activity. It
 * then answers every started step with RESULT_OK until the activity finishes or no start is
 * pending, and prints whether the component was disabled and which Home became preferred.
 */
package com.htc.UpgradeSetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The start, not a test: Robolectric plays the device that launches UpgradeSetupActivity after an
 * upgrade, and this class plays the step apps, answering each step with RESULT_OK.
 * Run by: mvn -B test -Dtest=UpgradeSetupStart [-Dcustomization=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSetupStart
{
	static final String LAUNCHER_PACKAGE = "com.htc.launcher";
	static final String LAUNCHER_CLASS = "com.htc.launcher.Launcher";

	/** Installs com.htc.launcher.Launcher as a Home activity. */
	static void installLauncher(Application app)
	{
		// The package manager matches the Home intent against this ResolveInfo, so both
		// activityInfo and its applicationInfo need the launcher package.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = LAUNCHER_PACKAGE;
		info.activityInfo.name = LAUNCHER_CLASS;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = LAUNCHER_PACKAGE;
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// A query for MAIN with the HOME category now returns the launcher, which the end-of-flow
		// code can then make preferred.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, info);
	}

	/** The activities set as preferred, such as the preferred Home. */
	static List<ComponentName> preferredHome(Application app)
	{
		List<ComponentName> preferred = new ArrayList<>();
		// The filter list is thrown away, and a null package asks for preferred activities of
		// every package, so the result is empty when none was set.
		app.getPackageManager().getPreferredActivities(new ArrayList<>(), preferred, null);
		return preferred;
	}

	@Test
	public void run()
	{
		// Sends Log output to stdout so that the activity's logging appears next to the printed
		// steps.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
		installLauncher(app);
		String customization = System.getProperty("customization");
		// The override happens only when -Dcustomization is given, so without it the property
		// stays untouched.
		if(customization != null)
		{
			ShadowSystemProperties.override("service.fota.load.customization", customization);
		}

		UpgradeSetupActivity activity = Robolectric.buildActivity(UpgradeSetupActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult step;
		// Each RESULT_OK moves the flow forward, so the loop stops once the final step finishes
		// the activity or no further start is queued.
		while(!activity.isFinishing() && (step = shadow.getNextStartedActivityForResult()) != null)
		{
			System.out.println("started " + step.intent.getComponent().getClassName()
					+ ", request code " + step.requestCode + ", extras " + step.intent.getExtras());
			shadow.receiveResult(step.intent, Activity.RESULT_OK, null);
		}

		// This reads the enabled setting that the activity writes for its own component when it
		// finishes.
		boolean disabled = app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(app, UpgradeSetupActivity.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		System.out.println("finished " + activity.isFinishing() + ", component disabled " + disabled
				+ ", preferred Home " + preferredHome(app));
	}
}

/*
 * Runs a sequence of setup activities, built as StepSetting entries from a string-array resource,
 * one at a time with startActivityForResult, using each step's id as the request code.
 * onActivityResult moves the shared step index back on the back-key result and forward on any
 * other result, and executeActivity ends the flow once the index leaves the list, skipping steps
 * whose activity cannot be found. Every way out goes through the overridden finish, which disables
 * this component, makes the named launcher the preferred home and brings home to the front. If the
 * setup wizard has not run, onCreate goes straight to finish.
 */
package com.htc.UpgradeSetup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UpgradeSetupActivity extends Activity
{
    public static final String KEY_CUSTOMIZED_REASON = "com.htc.CUSTOMIZED_REASON";
    public static final String CASE_FOTA_UPGRADE = "com.htc.FOTA_UPGRADE";
	private static final String PKG_NAME_CUSTOMIZATION = "com.htc.android.htcsetupwizard";
	private static final String CLS_NAME_CUSTOMIZATION = "com.htc.android.htcsetupwizard.activity.CustomizationActivity";
	private static final String TAG = "UpgradeSetup";
	/**
	 * Result code a step returns when the user pressed back; any other code, including a cancel,
	 * advances to the next step.
	 */
	private static final int RESULT_BACK_KEY = 2;
	private static final String DEFAULT_HOME_ACTIVITY_NAME = "com.htc.launcher.Launcher";

	private ArrayList<String> mActivityListFromXml = new ArrayList<String>();

	private ArrayList<StepSetting> mExecutingActivityList = new ArrayList<StepSetting>();
	HashMap<Integer, StepSetting> mExecutingActivityMap = new HashMap<Integer, StepSetting>(0);

	/**
	 * Request code of the step last started; a result carrying any other code ends the flow.
	 */
	private int currentStepId = -1;
	/**
	 * Index into mExecutingActivityList of the current step; it can reach -1 or the list size,
	 * which executeActivity treats as the end of the flow.
	 */
	private int currentStepCount = -1;

    private boolean runCustomization = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate, start customization");

		boolean hasSetupWizRun = isSetupWizardHasRun();

		if(hasSetupWizRun)
		{
			setActivityList();

            // When the property is false, index 0 is skipped and the flow starts at index 1, the
            // entry flagged as first page.
            runCustomization = SystemProperties.getBoolean("service.fota.load.customization", false);

            if(runCustomization)
            {
                currentStepCount = 0;   // start with the first step
            }
            else
            {
                currentStepCount = 1;   // skip the first step
            }

			executeActivity(currentStepCount);
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult, requestCode = " + requestCode + ", currentStepId = " + currentStepId + ", resultCode = " + resultCode);
		if(requestCode == currentStepId)
		{
			if(resultCode == RESULT_BACK_KEY)
			{
				// Only the entry at index 1 is flagged first page, so back there ends the flow;
				// back at index 0 drops the count to -1 and executeActivity finishes instead.
				if(mExecutingActivityMap.get(currentStepId).getIsFirstPage())
                {
                    // press back in the first Activity
                    Log.d(TAG, "First page");

                    finish();
                }
                else
                {
                    // press back key: go to the previous Activity
                    currentStepCount = currentStepCount - 1;
                    executeActivity(currentStepCount);
                }
			}
			else
			{
				// OK: execute next Activity
				currentStepCount = currentStepCount + 1;
				executeActivity(currentStepCount);
			}
		}
		else
		{
			Log.w(TAG, "request code not match");

			finish();
		}
	}

	@Override
	public void finish()
	{
		Log.d(TAG, "finish");

		// hide current activity
	    ComponentName mainComponent = new ComponentName(this, UpgradeSetupActivity.class);
	    PackageManager pm = getPackageManager();
	    // A disabled component can no longer be launched; DONT_KILL_APP keeps the process alive so
	    // the rest of finish still runs.
	    pm.setComponentEnabledSetting(mainComponent,
	            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	            PackageManager.DONT_KILL_APP);

	    // make the default launcher the preferred home screen
        setDefaultHome(this, DEFAULT_HOME_ACTIVITY_NAME);

        // push Home into front
        Intent homeIntent = new Intent();
        homeIntent.setAction("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);

		super.finish();
	}

	private void setActivityList()
	{
		String[] result = getResources().getStringArray(R.array.activity_list);
		if(result != null && result.length > 0)
		{
			for(int i = 0; i < result.length; ++i)
			{
				mActivityListFromXml.add(result[i]);
				Log.v(TAG, "Activity string = " + mActivityListFromXml.get(i));

				StepSetting step = new StepSetting(mActivityListFromXml.get(i));
				mExecutingActivityList.add(step);
				// A later entry with the same id replaces the earlier one in the map, while the
				// list keeps both.
				mExecutingActivityMap.put(step.getId(), step);

				if(i == result.length - 1)
				{
				    Log.d(TAG, "Final page  = " + mExecutingActivityList.get(i).getId());

                    mExecutingActivityList.get(i).setIsFinalPage(true);
				}
			}

			if(mExecutingActivityList.size() >= 2) // avoid to change customization
			{
			    Log.d(TAG, "First page  = " + mExecutingActivityList.get(1).getId());

			    // Index 0 is left unflagged, so its launch Intent carries no first-page extra and
			    // back there is handled as a step back.
			    mExecutingActivityList.get(1).setIsFirstPage(true);
			}

			Log.d(TAG, "Total activity number  = " + mExecutingActivityList.size());
		}
	}

	private void executeActivity(int count)
	{
		// Out-of-range counts are how the flow ends: the count equals the list size after the
		// final step returns OK, and is -1 after back from index 0; an empty list finishes at
		// once.
		if(mExecutingActivityList != null &&
				mExecutingActivityList.size() > 0 && count >= 0 && count < mExecutingActivityList.size())
		{
			Log.d(TAG, "Activity ID = " + mExecutingActivityList.get(count).getId() + ", step count = " + count);

			try
            {
				currentStepId = mExecutingActivityList.get(count).getId();
				startActivityForResult(
						mExecutingActivityList.get(count).getIntent(),
						mExecutingActivityList.get(count).getId());
            }
            catch (ActivityNotFoundException e)
            {
            	// A step that is not installed is skipped, and past the last step the flow finishes.
            	Log.w(TAG, "ActivityNotFoundException, Activity ID = " + mExecutingActivityList.get(count).getId());

            	currentStepCount = count + 1;
            	// The count only rises here, so the recursion goes at most one level per remaining
            	// entry before the range check finishes.
            	executeActivity(currentStepCount);
            }
		}
		else
		{
			Log.e(TAG, "No such activity for FOTA, count = " + count);

			finish();
		}
	}

	/**
     * Sets the given activity as the preferred home activity,
     * if it is among the activities that handle the home intent.
     */
	private void setDefaultHome(Context context, String homeActivityName)
    {
    	Log.d(TAG, "setDefaultHome start ...");

		final Intent homeIntent = new Intent("android.intent.action.MAIN");
		homeIntent.addCategory("android.intent.category.HOME");

		final PackageManager pacManager = context.getPackageManager();

		ResolveInfo myResolveInfo = null;

		// MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT, which
		// is also added to the preferred filter below.
		final List<ResolveInfo> rList = pacManager.queryIntentActivities(
				homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// Find out the ResolveInfo of the requested home activity
		for (ResolveInfo r : rList) {
			if (homeActivityName.equals(r.activityInfo.name)) {
				myResolveInfo = r;
				break;
			}
		}

		// Do not set home launcher if cannot get ResolveInfo of the requested home activity
		if (myResolveInfo != null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction(homeIntent.getAction());
			final Set<String> categories = homeIntent.getCategories();
			if (categories != null)
			{
				for (String cat : categories)
				{
					filter.addCategory(cat);
				}
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			final int count = rList.size();

			ComponentName[] cnListAll = new ComponentName[count];

			// The preference is registered with the highest match quality among all home
			// candidates, and every candidate goes into the set the choice was made from.
			int maxMatchQuality = 0;

			for (int i = 0; i < count; i++)
			{
				ResolveInfo r = rList.get(i);
				cnListAll[i] = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);

				if (r.match > maxMatchQuality)
				{
					maxMatchQuality = r.match;
				}
			}

			final ComponentName cName = new ComponentName(myResolveInfo.activityInfo.applicationInfo.packageName, myResolveInfo.activityInfo.name);
			pacManager.addPreferredActivity(filter, maxMatchQuality, cnListAll, cName);

			Log.d(TAG, "setDefaultHome finished.");
		}
    }

	private boolean isSetupWizardHasRun()
    {
        // Defaults to 0 when the setting is missing, so only an explicit 1 counts as run.
        int hasSetupWizRun = Settings.System.getInt(getContentResolver(), "setup_wizard_has_run", 0);
        Log.d(TAG, "hasSetupWizRun = " + hasSetupWizRun);
        return hasSetupWizRun == 1;
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKeyDown == " + keyCode);
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
            // Returning true consumes these keys here instead of passing them on to the default
            // handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

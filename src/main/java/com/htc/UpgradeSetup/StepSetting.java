/*
 * Describes one step of the upgrade flow from a resource entry: the constructor splits the entry
 * into a numeric id, package and class, and builds an Intent aimed at that class that carries the
 * upgrade reason extra. The driving activity later sets the step's position and its first/final
 * flags, and each flag is also written into the same Intent as a boolean extra so the launched
 * step can read it.
 */
package com.htc.UpgradeSetup;

import android.content.Intent;

public class StepSetting
{
    public static final String INTENT_STRING_FIRST_PAGE = "com.htc.INTENT_STRING_FIRST_PAGE";
    public static final String INTENT_STRING_FINAL_PAGE = "com.htc.INTENT_STRING_FINAL_PAGE";
	private static final String TAG = "Upgrade_StepSetting";

	private String mActivityInfo = null;

	private String mPackageName = null;
	private String mClassName = null;

	/**
	 * Built once in the constructor and returned by getIntent, so extras set later land on the
	 * Intent that is launched.
	 */
	private Intent mIntent = null;

	private int mActivityId = -1;
	private int stepNumber = -1;

	private boolean mIsFirstPage = false;
	private boolean mIsFinalPage = false;

	public StepSetting(String activityInfo)
	{
		mActivityInfo = activityInfo;

		mIntent = new Intent();

		parseActivityInfo(mActivityInfo);
	}

	/**
	 * Parses an entry of the form "id/package/class".
	 */
	public void parseActivityInfo(String activityInfo)
	{
		int index = 0;
		String element = null;

		// For "3/com.a/com.a.B" this gives id 3, package com.a and class com.a.B; fewer than three
		// fields throws ArrayIndexOutOfBoundsException, a non-numeric id throws
		// NumberFormatException, and fields past the third are ignored.
		String[] fields = activityInfo.split("/");

		element = fields[index++];
		if(element != null)
		{
			mActivityId = Integer.parseInt(element);
		}

		element = fields[index++];
		if(element != null)
		{
			mPackageName = element;
		}

		element = fields[index];
		if(element != null)
		{
			mClassName = element;
		}

		mIntent.setClassName(mPackageName, mClassName);

		// set customize reason extra key and value for SetupWizard Intent
		mIntent.putExtra(
			UpgradeSetupActivity.KEY_CUSTOMIZED_REASON,
			UpgradeSetupActivity.CASE_FOTA_UPGRADE);
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	public String getClassName()
	{
		return mClassName;
	}

	public int getId()
	{
		return mActivityId;
	}

	public void setIntentExtra(String name, int value)
	{
		mIntent.putExtra(name, value);
	}

	public Intent getIntent()
	{
		return mIntent;
	}

	public void setStepNumber(int number)
	{
		stepNumber = number;
	}

	public int getStepNumber()
	{
		return stepNumber;
	}

    public void setIsFirstPage(boolean isFirst)
    {
        mIsFirstPage = isFirst;
        mIntent.putExtra(INTENT_STRING_FIRST_PAGE, isFirst);
    }

    public boolean getIsFirstPage()
    {
        return mIsFirstPage;
    }

    public void setIsFinalPage(boolean isFinal)
    {
        mIsFinalPage = isFinal;
        mIntent.putExtra(INTENT_STRING_FINAL_PAGE, isFinal);
    }

    public boolean getIsFinalPage()
    {
        return mIsFinalPage;
    }
}

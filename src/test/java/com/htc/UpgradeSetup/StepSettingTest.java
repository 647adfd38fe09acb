/*
 * Checks, under Robolectric, how StepSetting turns a slash-separated entry of id, package and
 * class into a numeric id and a launch intent, and how badly formed entries fail. Each test builds
 * a StepSetting straight from a string, with no activity involved.
 */
package com.htc.UpgradeSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepSettingTest
{
	@Test
	public void entryBuildsTheStepIntent()
	{
		// The entry "5/pkg/pkg.Cls" gives id 5 and component pkg/pkg.Cls, and the intent also
		// carries the FOTA-upgrade reason next to the extra set here.
		StepSetting step = new StepSetting("5/pkg/pkg.Cls");
		step.setIntentExtra("extra", 7);
		Intent intent = step.getIntent();
		assertEquals(5, step.getId());
		assertEquals(new ComponentName("pkg", "pkg.Cls"), intent.getComponent());
		assertEquals(UpgradeSetupActivity.CASE_FOTA_UPGRADE, intent.getStringExtra(UpgradeSetupActivity.KEY_CUSTOMIZED_REASON));
		assertEquals(7, intent.getIntExtra("extra", 0));
	}

	@Test
	public void fieldsPastTheThirdAreIgnored()
	{
		// The fourth field "more" leaves the class name as the third field.
		assertEquals("pkg.Cls", new StepSetting("5/pkg/pkg.Cls/more").getClassName());
	}

	@Test
	public void malformedEntriesThrow()
	{
		// The exception types are part of the contract: a missing class field surfaces as an index
		// error and a non-numeric id as a parse error, with no validation of its own.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new StepSetting("5/pkg"));
		assertThrows(NumberFormatException.class, () -> new StepSetting("x/pkg/pkg.Cls"));
	}
}

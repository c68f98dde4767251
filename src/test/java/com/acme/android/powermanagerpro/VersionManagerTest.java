/*
 * Checks the full build after a normal launch. With the install date forced to zero, long before
 * any trial window, checkTrialPeriod reports no expiry and mExpired stays false. The build shows
 * no ads, has ad height 0 and counts as full.
 */
package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.acme.android.powermanagerpro.util.VersionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

	@Test
	public void fullBuildNeverExpiresShowsNoAdsAndCountsAsFull() {
		Start.newProcess();
		Start.launch();
		VersionManager version = Globals.mVersionManager;
		Globals.mInstalledDate = 0;		// installed long before any trial period or expiry date
		assertFalse(version.checkTrialPeriod(Globals.mDbHelper));
		assertFalse(Globals.mExpired);
		assertFalse(version.getAdSupported());
		assertEquals(0, version.getAdHeight());
		assertTrue(version.isFullVersion());
	}
}

/*
 * Launches MainActivity under Robolectric with and without the camera-flash feature. Without it
 * the activity still goes fullscreen and inflates its layout, but shows an error dialog. With it
 * no dialog appears, the camera opens and every view field is bound. Each test builds its own
 * activity, so the feature flag is decided before setup.
 */
package com.elnoren.flashlightblink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutFlashShowsTheErrorDialog() {
        // No flash feature is set here, so the device reports none.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The fullscreen bit must be set in the window flags even on the error path.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.findViewById(R.id.imgPowerButton));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Error", shadow.getTitle().toString());
        assertEquals("The device's camera doesn't support flash.", shadow.getMessage().toString());
    }

    @Test
    public void withFlashOpensTheCameraAndFindsEveryView() {
        // Must come before building the activity, since launch reads this feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No dialog at all may have been shown.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNotNull(activity.cam);
        assertNotNull(activity.vPowerButton);
        assertNotNull(activity.vBlinkButton);
        assertNotNull(activity.sbFrequency);
        assertNotNull(activity.tvFrequencyValue);
        assertNotNull(activity.tvBatteryScale);
        assertNotNull(activity.findViewById(R.id.pbBattery));
        assertNotNull(activity.findViewById(R.id.btnShare));
    }
}

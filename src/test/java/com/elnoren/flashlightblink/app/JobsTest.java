/*
 * Drives MainActivity under Robolectric on a simulated phone that reports a camera flash, checking
 * the torch, the blink loop, lifecycle handling, the battery gauge, sharing and the options menu.
 * Every test starts from the @Before setup, which turns on the flash feature, gives the shadow
 * media player empty media info and builds a resumed activity. Helpers click views by id, read the
 * drawable resource behind a view's background, read the camera's flash mode and poll conditions.
 * Blink tests run in real time, sleeping and idling the main looper so queued main-thread work
 * reaches the views.
 */
package com.elnoren.flashlightblink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Kept so tests can drive the activity through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Vibrator vibrator;

    @Before
    public void startOnAPhoneWithAFlash() {
        // Set before the activity is built, since launch checks this feature and shows an error
        // dialog without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Any data source gets empty media info, so MediaPlayer calls made by the activity find
        // info to work with.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Taken from the application so tests can read and change its shadow.
        vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs what is queued on the main looper, so results posted by background work show in the
     * views.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns the resource id the background drawable was built from, so it compares directly with
     * R.drawable ids.
     */
    private int image(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String flashMode() {
        return activity.cam.getParameters().getFlashMode();
    }

    /**
     * Polls every 20 ms for up to 5 s of wall-clock time: true as soon as the condition holds,
     * false on timeout. It does not idle the looper itself, so callers that need main-thread work
     * put idle() in the condition.
     */
    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A down and up at the same x lets SeekBar's own touch handling pick the progress and fire its
     * stop-tracking callback. For example, x = 0 gives rate 0 and x = width gives the top rate of
     * 10.
     */
    private void letGoOfSliderAt(float x) {
        SeekBar slider = activity.sbFrequency;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void powerButtonTurnsTheTorchOnAndOff() {
        click(R.id.imgPowerButton);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.power_on, image(R.id.imgPowerButton));
        // The shadow keeps the duration of the last vibrate call, 20 ms here.
        assertEquals(20, shadowOf(vibrator).getMilliseconds());

        click(R.id.imgPowerButton);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.power_off, image(R.id.imgPowerButton));
    }

    @Test
    public void torchTurnsOnWithoutVibratingOnAPhoneWithoutAVibrator() {
        // Reports no vibrator hardware; the torch must still light.
        shadowOf(vibrator).setHasVibrator(false);
        click(R.id.imgPowerButton);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void torchWorksAfterTheCameraFailedToOpen() throws InterruptedException {
        // Nulling both fields mimics a failed camera open, so the click has to reopen the camera.
        activity.cam = null;
        activity.params = null;
        click(R.id.imgPowerButton);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        // Same again with blinking on, where the blink task lights the torch, so params are polled
        // instead of read once.
        activity.cam = null;
        activity.params = null;
        click(R.id.imgBlinkButton);
        click(R.id.imgPowerButton);
        assertTrue(waitFor(() -> activity.params != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(activity.params.getFlashMode())));
        // Switches blinking off again so the task does not outlive the test.
        click(R.id.imgBlinkButton);
    }

    @Test
    public void leavingReleasesTheCameraAndComingBackRelightsTheTorch() {
        click(R.id.imgPowerButton);
        // Held because the activity replaces cam after coming back.
        Camera camera = activity.cam;
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());

        controller.restart().resume();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertTrue(shadowOf(activity.cam).isPreviewing());
    }

    @Test
    public void blinkButtonAndSliderSetTheRate() {
        click(R.id.imgBlinkButton);
        assertEquals(1, activity.sbFrequency.getProgress());
        assertEquals("Blink rate: 1", activity.tvFrequencyValue.getText().toString());
        assertEquals(R.drawable.blink_on, image(R.id.imgBlinkButton));

        // Letting go at 0 sets rate 0, which also shows blinking as off.
        letGoOfSliderAt(0);
        assertEquals("Blink frequency set to: 0", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.blink_off, image(R.id.imgBlinkButton));

        letGoOfSliderAt(activity.sbFrequency.getWidth());
        assertEquals("Blink frequency set to: 10", ShadowToast.getTextOfLatestToast());
        assertEquals("Blink rate: 10", activity.tvFrequencyValue.getText().toString());
        assertEquals(R.drawable.blink_on, image(R.id.imgBlinkButton));
    }

    @Test
    public void blinkingTogglesTheTorchUntilTheRateDropsToZero() throws InterruptedException {
        click(R.id.imgBlinkButton);
        click(R.id.imgPowerButton);
        // Counts power-image flips. Three flips within 5 s show the loop toggling repeatedly, not
        // a single switch.
        int changes = 0;
        int shown = image(R.id.imgPowerButton);
        for (long end = System.currentTimeMillis() + 5000; changes < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
            if (image(R.id.imgPowerButton) != shown) {
                shown = image(R.id.imgPowerButton);
                changes++;
            }
        }
        assertEquals(3, changes);

        // A second blink click stops the loop. FINISHED is set on the main thread, so the poll
        // idles the looper each time.
        click(R.id.imgBlinkButton);
        waitFor(() -> {
            idle();
            return activity.blinkRunner.getStatus() == AsyncTask.Status.FINISHED;
        });
        assertEquals(AsyncTask.Status.FINISHED, activity.blinkRunner.getStatus());
        assertFalse(activity.bBlinking);
        // Blinking may stop with the torch on or off; the power image only has to match that mode.
        String mode = flashMode();
        assertEquals(mode.equals(Camera.Parameters.FLASH_MODE_TORCH) ? R.drawable.power_on : R.drawable.power_off,
                image(R.id.imgPowerButton));
        // After 450 ms the mode must be unchanged, proving no toggles remain queued.
        Thread.sleep(450);
        idle();
        assertEquals(mode, flashMode());
    }

    @Test
    public void leavingStopsBlinkingAndComingBackStartsItAgain() throws InterruptedException {
        click(R.id.imgBlinkButton);
        click(R.id.imgPowerButton);
        assertTrue(waitFor(() -> activity.bBlinking));
        // Pausing has to stop the loop, and resuming has to start it again.
        controller.pause();
        assertTrue(waitFor(() -> !activity.bBlinking));

        controller.resume();
        assertTrue(waitFor(() -> activity.bBlinking));
        // Turns blinking off so no task keeps running after the test.
        click(R.id.imgBlinkButton);
    }

    @Test
    public void batteryBroadcastSetsTheGaugeWhileResumed() {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        idle();
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.pbBattery)).getProgress());
        assertEquals("42%", activity.tvBatteryScale.getText().toString());

        // The gauge only listens while resumed: level 7 sent after pause and stop must leave 42%.
        controller.pause().stop();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 7));
        idle();
        assertEquals("42%", activity.tvBatteryScale.getText().toString());
    }

    @Test
    public void shareButtonOffersTheStoreLink() {
        click(R.id.btnShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with friends \u2661", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Flashlight Blink", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the suffix is checked, so any scheme or host prefix before the store path passes.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("play.google.com/store/apps/details?id=com.elnoren.flashlightblink.app"));
    }

    @Test
    public void optionsMenuHoldsSettingsAndHandlesIt() {
        // The PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(activity, activity.vPowerButton).getMenu();
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // True means the activity reports the Settings item as handled.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_settings)));
    }
}

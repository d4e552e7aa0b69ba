/*
 * Turns the camera flash into a torch that the power button switches on and off, or blinks it from
 * a background task when a blink rate is set. It also shows the battery level and offers a share
 * chooser. The UI thread and BlinkRunner share cam, params, isFlashOn, iBlinkRate and bBlinking.
 * onCreate sets the layout and, only when a flash exists, looks up the views. onStart attaches the
 * seek bar listener. onResume looks up the views again, opens the camera and registers the battery
 * receiver. onStop unregisters the receiver and releases the camera.
 */
package com.elnoren.flashlightblink.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity
{
    View vPowerButton;
    View vBlinkButton;
    View vBlinker;
    View vBatteryScale;
    MediaPlayer mp;
    boolean bBlinking;
    Camera cam;
    Camera.Parameters params;
    Vibrator vibe;
    int iBatteryStatus;
    int iBlinkRate;
    SeekBar sbFrequency;
    TextView tvFrequencyValue;
    TextView tvBatteryScale;
    boolean isEmulator;
    AsyncTask blinkRunner;
    private boolean isFlashOn;

    /**
     * Creates a new player for each click sound; the completion listener releases that player once
     * its clip has finished playing.
     */
    private void playSound() {
        mp = MediaPlayer.create(this, R.raw.button_19);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    /**
     * Compares the device brand with "generic", ignoring case; onCreate stores the result in
     * isEmulator, which only decides whether the creation log line is written.
     */
    public boolean getEmulatorState()
    {
        return Build.BRAND.equalsIgnoreCase( "generic" );
    }

    /**
     * Handles the battery-changed broadcast registered in onResume. The "level" extra, defaulting
     * to 0 when absent, is shown unchanged on the progress bar and as a percent label, so 57
     * becomes "57%".
     */
    BroadcastReceiver mybroadcast = new BroadcastReceiver() {



        @Override
        public void onReceive(Context mContext, Intent intent) {
            //this is our values from the broadcast
            int batterylevel = intent.getIntExtra("level", 0);


            ProgressBar myprogressbar = (ProgressBar) findViewById(R.id.pbBattery);

            myprogressbar.setProgress(batterylevel);
            tvBatteryScale.setText( Integer.toString(batterylevel) + "%" );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        isEmulator = getEmulatorState();

        if (isEmulator )
        {
            Log.d("dd", "Created");
        }

        // Android requires the no-title feature to be requested before setContentView; the
        // fullscreen flag hides the status bar.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView( R.layout.activity_main );

        // Without a flash, only the error dialog is shown and no views are looked up here; the OK
        // button just dismisses the dialog.
        if( !hasFlash() ) {
            AlertDialog alertDialog = new AlertDialog.Builder( MainActivity.this).create();
            alertDialog.setTitle( "Error" );
            alertDialog.setMessage( "The device's camera doesn't support flash." );
            alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            } );
            alertDialog.show();
        }
        else
        {
            instantiateViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) interrupts the blink thread, so its sleep throws InterruptedException and
        // the loop ends. The reference is cleared only when cancel returns false, and onResume
        // restarts blinking only while blinkRunner is non-null.
        if (blinkRunner != null && !blinkRunner.cancel( true ))
            blinkRunner = null;
        Log.d("dd", "Paused");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        unregisterReceiver( mybroadcast );

        // Releasing the camera lets it be opened elsewhere while the activity is hidden;
        // instantiateViews, Flash and BlinkRunner reopen it whenever cam is null.
        if (cam != null) {
            cam.release();
            cam = null;
        }

        Log.d("dd", "Stopped");
    }

    @Override
    protected void onStart()
    {
        try {
            super.onStart();
            Log.d("dd", "Start");
            // While the user drags, iBlinkRate follows the slider position. On release, a toast
            // shows the value and the blink button image changes, with 0 meaning blink mode is
            // off.
            sbFrequency.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                    try
                    {
                        Toast.makeText( getApplicationContext(), "Blink frequency set to: " + Integer.toString(seekBar.getProgress()), Toast.LENGTH_SHORT ).show();

                        // A zero rate also ends a running BlinkRunner, whose loop checks
                        // iBlinkRate on every pass.
                        if (seekBar.getProgress() == 0 )
                        {
                            vBlinkButton.setBackgroundResource(R.drawable.blink_off);
                            iBlinkRate = 0;
                        }
                        else
                        {
                            vBlinkButton.setBackgroundResource(R.drawable.blink_on);
                            iBlinkRate = seekBar.getProgress();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("FlashCrash", e.getMessage());
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                    tvFrequencyValue.setText( "Blink rate: " + Integer.toString(progress));
                    // This also fires for the setProgress calls in BlinkButton_onClick, with
                    // fromUser false, so the label and the rate follow the button as well.
                    iBlinkRate = progress;
                }
            });
        }
        catch (RuntimeException e)
        {

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Looks the views up again and reopens the camera after onStop released it. A blink task
        // is restarted only if a reference from before the pause remains and a rate is set.
        instantiateViews();
        if (blinkRunner != null && iBlinkRate > 0)
            blinkRunner = new BlinkRunner().execute( iBlinkRate );
        Log.d("dd", "Resumed");

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level to the
        // receiver right away.
        registerReceiver( mybroadcast, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
    }

    private void instantiateViews()
    {
        try {
            vPowerButton = findViewById( R.id.imgPowerButton );
            vBlinkButton = findViewById( R.id.imgBlinkButton );
            tvBatteryScale = (TextView) findViewById( R.id.txtBatteryScale );
            sbFrequency = (SeekBar) findViewById( R.id.sbFrequency );
            tvFrequencyValue = (TextView) findViewById(R.id.txtFrequencyValue);

            if(vibe == null)
                vibe = ( Vibrator ) getApplicationContext().getSystemService( Context.VIBRATOR_SERVICE );

            // If the torch was on when the camera was released, torch mode and preview are
            // reapplied so the light comes back. A RuntimeException from Camera.open is swallowed,
            // which leaves cam null.
            if(cam == null) {
                cam = Camera.open();
                params = cam.getParameters();
                cam.setParameters(params);
                if (isFlashOn) {
                    params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
                    cam.setParameters( params );
                    cam.startPreview();
                }
            }
        }
        catch (RuntimeException e ) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if( id == R.id.action_settings ) {
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Sends a plain-text share intent, with a subject and a store link built from this app's
     * package name, through the system chooser.
     */
    public void ShareThis( View v)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Flashlight Blink");
        share.putExtra(Intent.EXTRA_TEXT, "You've gotta love this neat torchlight app\n" +
                "play.google.com/store/apps/details?id=" + getApplicationInfo().packageName);
        startActivity(Intent.createChooser(share, "Share with friends \u2661"));
    }

    /**
     * Any exception thrown while querying the package manager is treated as "no flash".
     */
    public boolean hasFlash(){
        boolean bFound = false;

        try {
            if ( getApplicationContext().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH )) {
                bFound = true;
            }
        }
        catch (Exception e)
        {

        }
        return bFound;
    }

    /**
     * If a rate is set and no blink loop is running, this starts BlinkRunner instead of switching
     * the torch. Otherwise it flips the torch, with a 20 ms vibration and a click sound, and
     * updates the power image.
     */
    public void Flash()
    {
        try {
            if (iBlinkRate > 0 && !bBlinking) {
                blinkRunner = new BlinkRunner().execute( iBlinkRate );
            } else {
                if (isFlashOn) {
                    vPowerButton.setBackgroundResource( R.drawable.power_off );
                    if( vibe.hasVibrator() )
                        vibe.vibrate( 20 );
                    playSound();

                    // Opens the camera lazily because onStop may have released it.
                    if(cam == null) {
                        cam = Camera.open();
                        params = cam.getParameters();
                    }
                    params.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
                    isFlashOn = false;
                } else {
                    vPowerButton.setBackgroundResource( R.drawable.power_on );
                    if( vibe.hasVibrator() )
                        vibe.vibrate( 20 );
                    playSound();

                    if(cam == null) {
                        cam = Camera.open();
                        params = cam.getParameters();
                    }
                    params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH);
                    isFlashOn = true;
                }
            }

            // Both branches only change params, so the chosen flash mode takes effect through
            // these shared calls.
            cam.setParameters( params );
            cam.startPreview();
        }
        catch (Exception e)
        {
            Log.d("FlashCrash", String.valueOf(e.getMessage()));
        }
    }

    public void PowerButton_onClick(View v)
    {
        Flash();
    }

    /**
     * Switches the rate between 0 and 1 and moves the slider to match. Blinking itself starts on
     * the next power press, when Flash sees a rate above 0.
     */
    public void BlinkButton_onClick(View v)
    {
        if (iBlinkRate == 0)
        {
            iBlinkRate = 1;
            vBlinkButton.setBackgroundResource(R.drawable.blink_on);
            sbFrequency.setProgress(1);
        }
        else
        {

            iBlinkRate = 0;
            vBlinkButton.setBackgroundResource(R.drawable.blink_off);
            sbFrequency.setProgress(0);
        }
    }

    /**
     * Runs the blink loop off the UI thread. Each pass flips isFlashOn, sleeps iBlinkRate × 150
     * ms, reports the new state and applies the mode. At rate 4 the torch stays on for 600 ms,
     * then off for 600 ms. The rate is read on every pass, so moving the slider changes the speed
     * while blinking.
     */
    private class BlinkRunner extends AsyncTask<Integer,Boolean,Boolean> {
        @Override
        protected Boolean doInBackground( Integer... integers ) {

            try {
                if (cam == null) {
                    cam = Camera.open();
                    params = cam.getParameters();
                }

                // Set before the loop so that Flash does not start a second runner while this one
                // is toggling.
                bBlinking = true;

                // Toggle the torch until the blink rate drops to zero
                while (iBlinkRate > 0) {
                    if (isFlashOn) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        isFlashOn = false;
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        isFlashOn = true;
                    }
                    try {
                        // If the rate dropped to 0 after the loop check, this sleeps 0 ms, and the
                        // check after setParameters then ends the loop.
                        Thread.sleep(iBlinkRate * 150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        cancel( true );
                        break;
                    }

                    // Views may only be touched on the UI thread, so the new state goes through
                    // onProgressUpdate.
                    publishProgress( isFlashOn ) ;

                    cam.setParameters(params);
                    cam.startPreview();
                    if (iBlinkRate == 0) {
                        cancel( true );
                        break;
                    }
                }
                // Cleared when the loop exits, which lets Flash start a new runner. This flag is
                // also the task's result.
                bBlinking = false;
            }
            catch (Exception e)
            {
                Log.d("FlashCrash", e.getMessage());
            }

            return bBlinking;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // Keeps the power button image in step with each toggle.
            if (values[0])
                vPowerButton.setBackgroundResource( R.drawable.power_on );
            else
                vPowerButton.setBackgroundResource( R.drawable.power_off );
        }

            /**
             * Android runs this on the UI thread after doInBackground returns, unless the task was
             * cancelled. It resets the blink button image and sets the power image from isFlashOn.
             */
            @Override
        protected void onPostExecute( Boolean b ) {
            if (vBlinker != null)
                vBlinker.setVisibility( View.INVISIBLE );
            vBlinkButton.setBackgroundResource(R.drawable.blink_off);

            if(isFlashOn)
                vPowerButton.setBackgroundResource( R.drawable.power_on );
            else
                vPowerButton.setBackgroundResource( R.drawable.power_off );
        }
    }
}

/*
 * Streams the radio URL held in a string resource through one MediaPlayer and reports every state
 * change as a broadcast Intent whose action is a RadioServiceMode name. A start command or play()
 * call goes to prepare(), which sets the data source and calls prepareAsync. The player then calls
 * back onPrepared, which marks the player ready and calls play() again, and that second call
 * starts the audio. The isPrepared and isPreparing flags hold this state between calls; stop() and
 * onCompletion reset the player to idle and clear both flags, so the next play() prepares from the
 * start. Bound clients reach the instance through RadioBinder and call play, pause and stop on it.
 */
package com.tordero;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Implements the four player listener interfaces so that onCreate can register the service itself
 * as the target for every player callback.
 */
public class RadioService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    /**
     * routine messages
     */
    private static final String RADIO_SERVICE_PLAY = "RadioService: play";
    private static final String RADIO_SERVICE_PAUSE = "RadioService: pause";
    private static final String RADIO_SERVICE_STOP = "RadioService: stop";
    private static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    private static final int MEDIA_ERROR_SYSTEM = 0x80000000;
    /**
     * One binder instance, handed to every client that binds.
     */
    private final IBinder binder = new RadioBinder();
    /**
     * the url of the radio stream
     */
    private String radioStreamURL;
    /**
     * not yet used
     */
    private String radioStreamMetaData;
    /**
     * my android media player
     */
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until stop() or onCompletion; play() calls start() directly only while
     * this is true.
     */
    private boolean isPrepared = false;
    /**
     * Set while prepareAsync runs, so a second play() or start command waits for onPrepared
     * instead of setting the data source again.
     */
    private boolean isPreparing = false;

    public RadioService() {
        super();
    }

    /**
     * If building the player throws, the error is only printed, and the MODE_CREATED broadcast is
     * still sent.
     */
    @Override
    public void onCreate() {
        // stream url
        this.radioStreamURL = this.getResources().getString(R.string.radio_url);

        // mediaPlayer
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnInfoListener(this);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // broadcast event
        Intent intentRadioModeCreated = new Intent(RadioServiceMode.MODE_CREATED.toString());
        this.sendBroadcast(intentRadioModeCreated);
    }

    /**
     * release() frees the player for good, so this instance cannot be prepared again once this
     * runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();
        this.mediaPlayer.release();
        this.isPrepared = false;
        Intent intentRadioModeDestroyed = new Intent(RadioServiceMode.MODE_DESTROYED.toString());
        this.sendBroadcast(intentRadioModeDestroyed);
    }

    /**
     * Announces MODE_STARTED and then reports the current mode: playing, paused (prepared but not
     * playing), or neither, which starts preparation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent intentRadioModeStarted = new Intent(RadioServiceMode.MODE_STARTED.toString());
        this.sendBroadcast(intentRadioModeStarted);

        // check current Mode
        if (this.mediaPlayer.isPlaying()) {
            Intent intentRadioModePlaying = new Intent(RadioServiceMode.MODE_PLAYING.toString());
            this.sendBroadcast(intentRadioModePlaying);
        } else if (this.isPrepared) {
            Intent intentRadioModePaused = new Intent(RadioServiceMode.MODE_PAUSED.toString());
            this.sendBroadcast(intentRadioModePaused);
        } else {
            this.prepare();
        }

        // check current Mode
        if (this.mediaPlayer.isPlaying()) {
            Intent intentRadioModePlaying = new Intent(RadioServiceMode.MODE_PLAYING.toString());
            this.sendBroadcast(intentRadioModePlaying);
        } else if (this.isPrepared) {
            Intent intentRadioModePaused = new Intent(RadioServiceMode.MODE_PAUSED.toString());
            this.sendBroadcast(intentRadioModePaused);
        }

        // return
        return START_STICKY;
    }

    /**
     * Runs when prepareAsync finishes. isPrepared must be set before play() is called, or play()
     * would go back to prepare() instead of starting playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Intent intentRadioModePrepared = new Intent(RadioServiceMode.MODE_PREPARED.toString());
        this.sendBroadcast(intentRadioModePrepared);
        this.isPrepared = true;
        this.isPreparing = false;
        this.play();

    }

    /**
     * stop() and reset() put the player back in its idle state, where setDataSource is allowed
     * again; clearing both flags makes the next play() prepare anew.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mp.reset();
        this.isPrepared = false;
        this.isPreparing = false;
        Intent intentRadioModeCompleted = new Intent(RadioServiceMode.MODE_COMPLETED.toString());
        this.sendBroadcast(intentRadioModeCompleted);
    }

    /**
     * The guard stops a second call from setting the data source while preparation is still
     * running. isPreparing is set only after prepareAsync returns without throwing. Each failure
     * is passed to onError as MEDIA_ERROR_UNKNOWN with its own extra: -1 for a bad argument, -2
     * for a wrong player state, and MEDIA_ERROR_IO for an IOException. stop() then resets the
     * player, so an IOException produces MODE_ERROR followed by MODE_STOPPED.
     */
    private void prepare() {
        if (this.isPreparing) return;
        try {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDataSource(this.getApplicationContext(), Uri.parse(this.radioStreamURL));
            this.mediaPlayer.prepareAsync();
            this.isPreparing = true;
        } catch (IllegalArgumentException e) {
            // The extras -1 and -2 match none of the named cases in onError, so they are logged by
            // its default branch as "MEDIA ERROR UNKNOWN -1" or "-2".
            this.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1);
            e.printStackTrace();
            this.stop();
        } catch (IllegalStateException e) {
            this.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -2);
            e.printStackTrace();
            this.stop();
        } catch (IOException e) {
            this.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            e.printStackTrace();
            this.stop();
        }
    }

    /**
     * When not yet prepared, this sends MODE_STARTED and begins preparation, and playback then
     * starts from onPrepared. If preparation is already running, MODE_STARTED is still sent, but
     * prepare() returns at once.
     */
    public void play() {
        if (this.isPrepared) {
            this.mediaPlayer.start();
            System.out.println(RADIO_SERVICE_PLAY);
            Intent intentRadioModePlaying = new Intent(RadioServiceMode.MODE_PLAYING.toString());
            this.sendBroadcast(intentRadioModePlaying);
        } else {
            Intent intentRadioModeStarted = new Intent(RadioServiceMode.MODE_STARTED.toString());
            this.sendBroadcast(intentRadioModeStarted);
            this.prepare();
        }
    }

    /**
     * The flags are left unchanged, so isPrepared stays true and a later play() resumes with
     * start() without preparing again.
     */
    public void pause() {
        this.mediaPlayer.pause();
        System.out.println(RADIO_SERVICE_PAUSE);
        Intent intentRadioModePaused = new Intent(RadioServiceMode.MODE_PAUSED.toString());
        this.sendBroadcast(intentRadioModePaused);

    }

    /**
     * Also serves as the failure path of prepare(). It leaves the player idle with both flags
     * cleared, so the next play() does a full prepare.
     */
    public void stop() {
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();
        this.isPrepared = false;
        this.isPreparing = false;
        System.out.println(RADIO_SERVICE_STOP);
        Intent intentRadioModeStopped = new Intent(RadioServiceMode.MODE_STOPPED.toString());
        this.sendBroadcast(intentRadioModeStopped);

    }

    /**
     * Only the start and end of buffering become broadcasts; every other info code is just logged.
     * Returning false marks the info as not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("INFO what=", Integer.toString(what));
        Log.i("INFO extra=", Integer.toString(extra));
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                Intent intentRadioModeBufferingStart = new Intent(RadioServiceMode.MODE_BUFFERING_START.toString());
                this.sendBroadcast(intentRadioModeBufferingStart);
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                Intent intentRadioModeBufferingEnd = new Intent(RadioServiceMode.MODE_BUFFERING_END.toString());
                this.sendBroadcast(intentRadioModeBufferingEnd);
                break;
            }
        }
        return false;
    }

    /**
     * MODE_ERROR is broadcast for every error before the logging. The inner switch on extra
     * applies only to MEDIA_ERROR_UNKNOWN. Returning false means that, for errors raised by the
     * player, MediaPlayer goes on to call onCompletion, which resets the player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("INFO what=", Integer.toString(what));
        Intent intentRadioModeError = new Intent(RadioServiceMode.MODE_ERROR.toString());
        this.sendBroadcast(intentRadioModeError);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra + " radioStreamURL=" + this.radioStreamURL);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra + " radioStreamURL=" + this.radioStreamURL);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case MEDIA_ERROR_SYSTEM:
                        Log.v("ERROR", "LOW-LEVEL SYSTEM ERROR " + extra + " radioStreamURL=" + this.radioStreamURL);
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        Log.v("ERROR", "MEDIA ERROR IO  radioStreamURL=" + this.radioStreamURL);
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        Log.v("ERROR", "MEDIA ERROR MALFORMED  radioStreamURL=" + this.radioStreamURL);
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        Log.v("ERROR", "MEDIA ERROR TIMED OUT " + extra + " radioStreamURL=" + this.radioStreamURL);
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        Log.v("ERROR", "MEDIA ERROR UNSUPPORTED " + extra + " radioStreamURL=" + this.radioStreamURL);
                        break;
                    default:
                        Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra + " radioStreamURL=" + this.radioStreamURL);
                        break;
                }
                break;
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Gives clients bound in the same process the service instance itself; getService has package
     * access, so only classes in com.tordero can call it.
     */
    public class RadioBinder extends Binder {
        RadioService getService() {
            return RadioService.this;
        }
    }
}

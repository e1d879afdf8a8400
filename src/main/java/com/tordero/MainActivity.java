/*
 * Main screen of a single-stream radio player. It binds to RadioService, starts playback as soon
 * as the binding connects, and passes play, pause and stop clicks to it. The service reports its
 * state as broadcasts whose actions are RadioServiceMode names, and RadioUpdateReceiver maps each
 * one to button states, status text and the notification through updateStatus. Each status change
 * also starts an AsyncTitle, which fetches the stream title off the UI thread and, while playing,
 * shows it and starts the poll in updateMediaInfo.
 */
package com.tordero;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * A fixed id, so showNotification replaces and clearNotification cancels the same single
     * notification.
     */
    private static final int NOTIFY_ME_ID = 12345;
    // In milliseconds
    private static final int MEDIA_INFO_TIMER = 10000;
    /**
     * Static so that PlayerStatus.toString can reach resources; it is set in onCreate, so it stays
     * null until the first activity has been created.
     */
    private static Context mContext;
    private Button playButton;
    private Button pauseButton;
    private Button stopButton;
    private TextView statusTextView;
    private NotificationManager notifyMgr = null;
    private NotificationCompat.Builder notifyBuilder;
    private RadioService radioService;
    private RadioUpdateReceiver radioUpdateReceiver;
    private ActionBar mActionBar;
    /**
     * The share intent given to the share action provider; the status text watcher rewrites its
     * EXTRA_TEXT, and it stays null until the options menu is created.
     */
    private Intent mSharingIntent;
    /**
     * The last status passed to updateStatus; AsyncTitle.onPostExecute reads it to decide whether
     * a fetched title may replace the status text.
     */
    private PlayerStatus currentStatus;
    /**
     * Ensures updateMediaInfo starts only one Timer. It is reset to false when the player stops
     * and when a scheduled title fetch throws while starting.
     */
    private boolean autoRefresh = false;
    /**
     * The title poll that updateMediaInfo starts; cancelled on stop and on destroy.
     */
    private Timer timer;
    /**
     * Written by AsyncTitle on its background thread and read on the UI thread by onPostExecute
     * and the share text watcher; it is null until the first fetch returns.
     */
    private String streamTitle;

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before any PlayerStatus is turned into text, because PlayerStatus.toString
        // reads resources through this static context.
        mContext = getBaseContext();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        playButton = findViewById(R.id.PlayButton);
        pauseButton = findViewById(R.id.PauseButton);
        stopButton = findViewById(R.id.StopButton);
        // In the initial state only play is enabled, and pause stays hidden until the service
        // broadcasts that it is playing.
        playButton.setEnabled(true);
        pauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        pauseButton.setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.FormationTextView)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.FormationTextView)).setText(Html.fromHtml(getResources().getString(R.string.formation)));

        statusTextView = findViewById(R.id.StatusDisplayTextView);

        statusTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before onCreateOptionsMenu runs there is no share intent to update; the first
                // status text change after that fills it in.
                if (mSharingIntent == null) return;

                String shareText;

                // The empty check also covers the null streamTitle held before the first title
                // fetch completes.
                if (TextUtils.isEmpty(streamTitle)) {
                    shareText = getResources().getString(R.string.share_listen_notitle);
                } else {
                    shareText = getResources().getString(
                            R.string.share_listen_title,
                            streamTitle);
                }
                // Every occurrence of the share_remove string is cut from the message before it is
                // attached.
                shareText = shareText.replace(getResources().getString(R.string.share_remove),"");
                mSharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
        });

        notifyMgr = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // The notification is posted at launch with empty content text, before the service has
        // reported any state.
        showNotification();

        // BIND_AUTO_CREATE creates the service if needed. radioService is null before
        // onServiceConnected and after onServiceDisconnected; the click handlers then do nothing.
        bindService(new Intent(this, RadioService.class), radioConnection, BIND_AUTO_CREATE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_item_share);

        // createShareIntent also stores the intent in mSharingIntent, where the status text
        // watcher updates its text.
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        shareActionProvider.setShareIntent(createShareIntent());
        return super.onCreateOptionsMenu(menu);
    }

    public void onClickPortalButton(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.radio_website_nohtml)));
        startActivity(i);
    }

    public void onClickPlayButton(View view) {
        // Clicks before the binding connects or after it drops are ignored; the buttons change
        // only when the service broadcasts its new mode.
        if (radioService != null) radioService.play();
    }

    public void onClickPauseButton(View view) {
        if (radioService != null) radioService.pause();
    }

    public void onClickStopButton(View view) {
        if (radioService != null) radioService.stop();
    }

    public void onClickContactButton(View view) {
        sendMail();
    }

    public Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Only the subject is set here; EXTRA_TEXT is added later by the status text watcher.
        String shareTextSubject = getResources().getString(R.string.app_name);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTextSubject);
        mSharingIntent = shareIntent;
        return shareIntent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer thread from posting more fetches after the activity is gone;
        // the unbind then drops the binding made in onCreate.
        if (timer != null) timer.cancel();
        unbindService(radioConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while the activity is paused are missed, so the buttons and status show
        // the last state received until the next mode broadcast.
        if (radioUpdateReceiver != null) {
            unregisterReceiver(radioUpdateReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver object is reused, so the single unregister in onPause removes all
        // eleven filters registered below.
        if (radioUpdateReceiver == null) {
            radioUpdateReceiver = new RadioUpdateReceiver();
        }

        // Each filter matches one action string, the text of a RadioServiceMode constant, which
        // onReceive compares against.
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_CREATED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_DESTROYED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_PAUSED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_STARTED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_PREPARED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_PLAYING.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_STOPPED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_COMPLETED.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_ERROR.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_BUFFERING_START.toString()));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioServiceMode.MODE_BUFFERING_END.toString()));

    }

    private void showNotification() {

        // A new builder replaces notifyBuilder on each call, which resets the content text to
        // empty until updateStatus sets it again.
        notifyBuilder = new NotificationCompat.Builder(this, "my_channel_id_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("");

        Intent resultIntent = new Intent(this, MainActivity.class);

        // Adding MainActivity's parent stack first means a tap on the notification opens this
        // activity with its declared parents behind it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call and
        // updates its extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        notifyBuilder.setContentIntent(resultPendingIntent);
        notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());

    }

    private void clearNotification() {
        // Called when the service is destroyed or stops; the next created or playing broadcast
        // posts the notification again.
        notifyMgr.cancel(NOTIFY_ME_ID);
    }

    private void updateStatus(PlayerStatus status) {
        updateStatus(status, true);
    }

    /**
     * When showText is false, the status view keeps its text, so a pause leaves the last title on
     * screen. The notification text is still updated and a title fetch still starts.
     */
    private void updateStatus(PlayerStatus status, boolean showText) {
        // currentStatus is set first because the AsyncTitle started below checks it when the fetch
        // completes.
        currentStatus = status;
        if (showText)
            statusTextView.setText(currentStatus.toString());
        try {
            if (notifyBuilder != null && notifyMgr != null) {
                notifyBuilder.setContentText(currentStatus.toString())
                        .setWhen(0);
                notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
            }
            // Every status change starts a fetch, stop and error included, and its result is shown
            // only if the status is still playing when it returns. The catch keeps a failed
            // execute from breaking the broadcast handling.
            new AsyncTitle().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the title every MEDIA_INFO_TIMER ms (10 s here), with the first run immediate, until
     * the player stops. The autoRefresh flag makes repeated calls a no-op.
     */
    public void updateMediaInfo() {
        if(autoRefresh)
            return;
        autoRefresh = true;
        // The handler is created on the calling thread, which is the UI thread here, so the posted
        // runnable runs there, where AsyncTask.execute has to be called.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            new AsyncTitle().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            autoRefresh = false;
                        }
                    }
                });
            }
        };
        // Each tick starts a new AsyncTitle whose onPostExecute calls updateMediaInfo again, which
        // returns at once while autoRefresh is set.
        timer.schedule(doAsynchronousTask, 0, MEDIA_INFO_TIMER);
    }

    private void sendMail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; if no app can handle
        // it, a toast is shown instead.
        intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.app_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_email_body));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.send_mail_error), Toast.LENGTH_SHORT).show();
        }
    }

    private class AsyncTitle extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... values) {
            // This runs on a background thread because ParsingHeaderData opens network connections
            // in its constructor.
            String streamUrl = getResources().getString(R.string.radio_url);
            if (streamUrl == null) {
                return "";
            }

            ParsingHeaderData parse = new ParsingHeaderData(streamUrl);
            // When no title is found, getTitle returns the playing status label, so after any
            // completed fetch streamTitle is not null.
            streamTitle = parse.getTitle();
            return streamTitle;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only while playing does the title replace the status text and start the poll; in any
            // other state the result is dropped.
            if (currentStatus.equals(PlayerStatus.STATUS_PLAYING)) {
                statusTextView.setText(streamTitle);
                updateMediaInfo();
            }
        }
    }

    /**
     * Turns each service mode broadcast into button states, status text and notification changes;
     * it is registered only between onResume and onPause.
     */
    private class RadioUpdateReceiver extends BroadcastReceiver {

        public RadioUpdateReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RadioServiceMode.MODE_CREATED.toString())) {
                showNotification();
            } else if (intent.getAction().equals(RadioServiceMode.MODE_DESTROYED.toString())) {
                clearNotification();
            } else if (intent.getAction().equals(RadioServiceMode.MODE_STARTED.toString())) {
                // Started but not yet playing: only stop is enabled, and the status reads
                // buffering.
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                updateStatus(PlayerStatus.STATUS_BUFFERING);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_PREPARED.toString())) {
                // Prepared means ready to play again, so pause and stop are disabled.
                playButton.setEnabled(true);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                updateStatus(PlayerStatus.STATUS_READY);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_BUFFERING_START.toString())) {
                updateStatus(PlayerStatus.STATUS_BUFFERING);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_BUFFERING_END.toString())) {
                // The end of buffering is shown as playing, which starts a title fetch that can
                // replace the text.
                updateStatus(PlayerStatus.STATUS_PLAYING);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_PLAYING.toString())) {
                playButton.setEnabled(false);
                pauseButton.setEnabled(true);
                stopButton.setEnabled(true);
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                // The notification is posted again here in case a stop or destroy broadcast
                // cancelled it.
                showNotification();
                updateStatus(PlayerStatus.STATUS_PLAYING);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_PAUSED.toString())) {
                // While paused, play resumes the stream and stop stays enabled.
                playButton.setEnabled(true);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                updateStatus(PlayerStatus.STATUS_PAUSED, false);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_STOPPED.toString())) {
                playButton.setEnabled(true);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                // A stop with no Wi-Fi or cellular network is shown as an error rather than a
                // plain stop.
                if (ConnectionDetector.hasInternet(context))
                    updateStatus(PlayerStatus.STATUS_STOPPED);
                else
                    updateStatus(PlayerStatus.STATUS_ERROR);
                // Ending the poll and clearing autoRefresh lets the next playing fetch start a new
                // Timer through updateMediaInfo.
                if (timer != null) timer.cancel();
                autoRefresh = false;
                clearNotification();
            } else if (intent.getAction().equals(RadioServiceMode.MODE_COMPLETED.toString())) {
                playButton.setEnabled(true);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                // Completion shows the stopped status but leaves the poll and the notification as
                // they are.
                updateStatus(PlayerStatus.STATUS_STOPPED);
            } else if (intent.getAction().equals(RadioServiceMode.MODE_ERROR.toString())) {
                playButton.setEnabled(true);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                updateStatus(PlayerStatus.STATUS_ERROR);
            }
        }
    }

    private final ServiceConnection radioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            radioService = ((RadioService.RadioBinder) service).getService();
            // Playback starts as soon as the binding is made, so opening this screen starts the
            // stream, and so does each reconnection.
            radioService.play();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; clicks are ignored until the system
            // reconnects the binding.
            radioService = null;
        }
    };

}

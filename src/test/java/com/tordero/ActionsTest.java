/*
 * Clicks the toolbar share action and the Website and Contact buttons, then checks the intents
 * MainActivity starts, which Robolectric records rather than launches. addShareTarget registers
 * one fake app that accepts text/plain sends, so the share action has a target. share clicks that
 * target and pops the intent it caused. TitleTest reuses both helpers. Each test opens a fresh
 * activity through Start.open, which binds the real RadioService and waits for the title fetches,
 * so the checks see a settled screen.
 */
package com.tordero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The toolbar's share action and the Website and Contact buttons, tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * One component both registers the fake share target and is compared with the sent intent's
     * component; it exists only in the shadow package manager.
     */
    static final ComponentName SHARE_TARGET = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");

    /** Puts one app that takes shared text on the phone; the share action then offers it. */
    static void addShareTarget() throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is added first so that the intent filter on the next line has an activity
        // to attach to.
        packages.addActivityIfNotPresent(SHARE_TARGET);
        packages.addIntentFilterForActivity(SHARE_TARGET, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
    }

    /** Taps the share action's only target and returns what the app sent it. */
    static Intent share(MainActivity activity) {
        // With a single registered target this view sends straight to it, so the next started
        // intent is the share itself and not a chooser.
        activity.findViewById(androidx.appcompat.R.id.default_activity_button).performClick();
        // getNextStartedActivity pops the oldest recorded intent, so each call of share consumes
        // the intent its own click caused.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheTitle() throws Exception {
        addShareTarget();
        MainActivity activity = Start.open();

        Intent sent = share(activity);

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(SHARE_TARGET, sent.getComponent());
        assertEquals(activity.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a station the title is the playing text.
        assertEquals(activity.getString(R.string.share_listen_title, activity.getString(R.string.STATUS_PLAYING)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void websiteOpensThePage() {
        MainActivity activity = Start.open();

        activity.findViewById(R.id.PortalButton).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.radio_website_nohtml), started.getDataString());
    }

    @Test
    public void contactSendsMail() {
        MainActivity activity = Start.open();

        activity.findViewById(R.id.ContactButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is a CharSequence extra, so it is turned into a String before
        // comparing.
        assertEquals(activity.getString(R.string.send_mail), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The real mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.app_email), mail.getDataString());
        assertEquals(activity.getString(R.string.app_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.app_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactWithoutMailAppSaysSo() {
        MainActivity activity = Start.open();
        // Makes Robolectric refuse intents that no registered activity handles, as on a phone
        // without a mail app, so the click must end in the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.findViewById(R.id.ContactButton).performClick();

        assertEquals(activity.getString(R.string.send_mail_error), ShadowToast.getTextOfLatestToast());
    }
}

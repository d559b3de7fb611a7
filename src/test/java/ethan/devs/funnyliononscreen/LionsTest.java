/*
 * Robolectric tests of the lion screen and overlay service, driven through LaunchLions' steps: a
 * tap on the toggle, then the system's part of creating or destroying the service. Each test
 * checks one path. These are what a launch shows, what a start puts on screen and in the
 * notification, and how each crossing picks a new row. Others cover stopping from the notification
 * or from the screen, and how the stored speed and full-screen settings reach the next start.
 */
package ethan.devs.funnyliononscreen;

import static ethan.devs.funnyliononscreen.LaunchLions.NOTIFICATION_ID;
import static ethan.devs.funnyliononscreen.LaunchLions.app;
import static ethan.devs.funnyliononscreen.LaunchLions.idleFor;
import static ethan.devs.funnyliononscreen.LaunchLions.launch;
import static ethan.devs.funnyliononscreen.LaunchLions.notification;
import static ethan.devs.funnyliononscreen.LaunchLions.overlay;
import static ethan.devs.funnyliononscreen.LaunchLions.startRequestedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import ethan.devs.funnyliononscreen.LionService.LionDesignOverlayService;
import ethan.devs.funnyliononscreen.LionUtil.PrefUtil;
import ethan.devs.funnyliononscreen.activity.LionSettingsActivity;
import ethan.devs.funnyliononscreen.app.AppEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LionsTest {

    /**
     * Without this reset, a flag left true would make a test's first tap stop instead of start,
     * and the label would read Stop at launch.
     */
    @Before
    public void lionsOff() {
        // The singleton outlives a test in Robolectric's class loader.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
    }

    private static Button toggle(Activity screen) {
        return screen.findViewById(R.id.btn_toggle_lions);
    }

    /**
     * The 100 ms idle, seven 16 ms frames, runs the service's posted work, so the overlay window
     * and the lion animations exist when this returns.
     */
    private static ServiceController<? extends Service> startLions(Activity screen) throws Exception {
        toggle(screen).performClick();
        ServiceController<? extends Service> service = startRequestedService();
        idleFor(Duration.ofMillis(100));
        return service;
    }

    /**
     * Requires running lions, so that the tap asks to stop. The assertion checks that the stop
     * request names the overlay service, and destroy then does the system's part of stopping it.
     */
    private static void stopLions(Activity screen, ServiceController<? extends Service> service) {
        toggle(screen).performClick();
        assertEquals(LionDesignOverlayService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    /**
     * Looks the lion up inside the overlay window, so it needs the lions to be on screen.
     */
    private static ImageView lion(int id) {
        return overlay().findViewById(id);
    }

    /**
     * Checks every sign of the lions being off: no overlay window, no notification under the id,
     * the shared flag false, and the toggle offering to start.
     */
    private static void assertStopped(Activity screen) {
        assertNull(overlay());
        assertNull(notification(NOTIFICATION_ID));
        assertFalse(AppEnvironment.INSTANCE.isOverlayServiceRunning());
        assertEquals(app().getString(R.string.start_lions), toggle(screen).getText().toString());
    }

    @Test
    public void launchShowsLionsStateStoredSpeedAndFullScreen() throws Exception {
        // commit writes synchronously, so the value is stored before onCreate reads it; 150
        // differs from the default 80, so the assertion proves the stored value is shown.
        app().getSharedPreferences("pref_speed", Context.MODE_PRIVATE).edit().putInt("mouse_speed", 150).commit();
        PrefUtil.setFullScreen(app(), false);

        Activity screen = launch().get();

        assertEquals(app().getString(R.string.start_lions), toggle(screen).getText().toString());
        assertEquals(150, ((SeekBar) screen.findViewById(R.id.seek_speed)).getProgress());
        assertFalse(((CheckBox) screen.findViewById(R.id.chk_full_screen)).isChecked());
    }

    @Test
    public void startFromScreenShowsPlayingLionsAndForegroundNotification() throws Exception {
        Activity screen = launch().get();
        Service service = startLions(screen).get();

        // Each row pairs a lion's view id with the number of frames its animation is expected to
        // have.
        int[][] lions = {{R.id.img_lion1, 10}, {R.id.img_lion2, 10}, {R.id.img_lion3_funny, 40}};
        for (int[] lion : lions) {
            AnimationDrawable frames = (AnimationDrawable) lion(lion[0]).getDrawable();
            assertEquals(lion[1], frames.getNumberOfFrames());
            assertTrue(frames.isRunning());
        }
        assertTrue(AppEnvironment.INSTANCE.isOverlayServiceRunning());
        assertEquals(app().getString(R.string.stop_lions), toggle(screen).getText().toString());

        // The foreground notification must be the one posted under NOTIFICATION_ID. It must be
        // ongoing and carry the title, small text and big text, with dismiss as its first action.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(n, notification(NOTIFICATION_ID));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app().getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.notification_small_text), n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(app().getString(R.string.notification_big_text), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals(app().getString(R.string.notification_action_dismiss), n.actions[0].title);
    }

    @Test
    public void crossingEndsOnRandomRowWithinBoundAndRepeats() throws Exception {
        startLions(launch().get());
        Point screen = new Point();
        ((WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);

        // Lion 1 keeps 3/2 image heights free below its row, lion 2 (a row lower) 4/2.
        int[][] lions = {{R.id.img_lion1, 3}, {R.id.img_lion2, 4}};
        for (int[] bound : lions) {
            ImageView lion = lion(bound[0]);
            // Integer arithmetic: on an 800 px tall screen with 100 px images, lion 1 may end no
            // lower than row 800 - 150 = 650, and lion 2 no lower than 800 - 200 = 600.
            int maxRow = screen.y - bound[1] * lion.getDrawable().getIntrinsicHeight() / 2;
            Animation crossing = lion.getAnimation();
            Set<Float> rows = new HashSet<>();
            for (int i = 0; i < 300; i++) {
                // Plays the crossing to its end, as drawing frames would; the view hands its end on.
                long now = AnimationUtils.currentAnimationTimeMillis();
                // initialize gives the animation the sizes it needs. The first getTransformation
                // starts it at now, and the second, 1 ms past its duration, ends it and fires its
                // end callback.
                crossing.initialize(lion.getWidth(), lion.getHeight(), screen.x, screen.y);
                crossing.getTransformation(now, new Transformation());
                crossing.getTransformation(now + crossing.getDuration() + 1, new Transformation());
                // Runs any work the end callback posted before the row is read.
                shadowOf(Looper.getMainLooper()).idle();
                float row = lion.getTranslationY();
                assertTrue(row + " in 0.." + maxRow, row >= 0 && row <= maxRow);
                rows.add(row);
                // After each end, the same animation object must be set again and restarted, so
                // the crossings go on repeating.
                assertEquals(crossing, lion.getAnimation());
                assertFalse(crossing.hasEnded());
            }
            // If all 300 crossings landed on one row, the row would not be varying between
            // crossings.
            assertTrue(rows.size() > 1);
        }
    }

    @Test
    public void dismissFromNotificationStopsService() throws Exception {
        ActivityController<? extends Activity> screen = launch();
        ServiceController<? extends Service> service = startLions(screen.get());
        // Pausing the screen means the later resume runs onResume, which has to pick up the stop.
        screen.pause();

        // One registration, so the dismiss is delivered once.
        PendingIntent dismiss = notification(NOTIFICATION_ID).actions[0].actionIntent;
        assertEquals(1, shadowOf(app()).getReceiversForIntent(shadowOf(dismiss).getSavedIntent()).size());
        // Delivers the dismiss broadcast; the service is expected to stop itself, and destroy then
        // does the system's part.
        dismiss.send();
        idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // The screen, back in front, tells that the lions are off.
        screen.resume();
        assertStopped(screen.get());
    }

    @Test
    public void notificationBodyOpensSettingsScreenWithLionsOn() throws Exception {
        startLions(launch().get());
        // Drops the launcher's own start, so the next started activity is the one the notification
        // body opens.
        shadowOf(app()).clearNextStartedActivities();

        notification(NOTIFICATION_ID).contentIntent.send();
        idleFor(Duration.ofMillis(100));

        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(LionSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the opened intent, the screen must show Stop, because the running service
        // still holds the shared flag set.
        Activity screen = Robolectric.buildActivity(LionSettingsActivity.class, opened).setup().get();
        assertEquals(app().getString(R.string.stop_lions), toggle(screen).getText().toString());
    }

    @Test
    public void stopFromScreenWhileLionsRun() throws Exception {
        Activity screen = launch().get();
        stopLions(screen, startLions(screen));
        assertStopped(screen);
    }

    @Test
    public void storedSpeedSetsFrameAndCrossingTimesOfNextStart() throws Exception {
        // Speed 80 gives 200 - 80 = 120 ms per frame and a 12000 ms crossing; the lions must be
        // stopped so that the next start reads the new speed.
        Activity screen = launch().get();
        // Nothing stored: speed 80.
        stopLions(screen, assertSpeed(screen, 120));

        SeekBar speed = screen.findViewById(R.id.seek_speed);
        // setProgress fires the screen's listener, which stores the value at once; the next start
        // is expected to use 200 minus the maximum as its frame time, which must stay positive.
        speed.setProgress(speed.getMax());
        assertEquals(speed.getMax(), app().getSharedPreferences("pref_speed", Context.MODE_PRIVATE)
                .getInt("mouse_speed", -1));
        assertTrue(200 - speed.getMax() > 0);
        assertSpeed(screen, 200 - speed.getMax());
    }

    /**
     * The crossing is expected to last 100 frame times, so 120 ms frames give a 12000 ms crossing;
     * only lion 1 and its first frame are checked.
     */
    private static ServiceController<? extends Service> assertSpeed(Activity screen, int frameMs) throws Exception {
        ServiceController<? extends Service> service = startLions(screen);
        assertEquals(frameMs, ((AnimationDrawable) lion(R.id.img_lion1).getDrawable()).getDuration(0));
        assertEquals(frameMs * 100, lion(R.id.img_lion1).getAnimation().getDuration());
        return service;
    }

    @Test
    public void fullScreenSettingReachesOverlayWindow() throws Exception {
        Activity screen = launch().get();
        // On by default.
        stopLions(screen, assertFullScreen(screen, true));

        ((CheckBox) screen.findViewById(R.id.chk_full_screen)).performClick();
        // The tap flips the box from its default checked state, and its listener must have stored
        // false before the restart.
        assertFalse(PrefUtil.isFullScreen(app()));
        assertFullScreen(screen, false);
    }

    private static ServiceController<? extends Service> assertFullScreen(Activity screen, boolean on) throws Exception {
        ServiceController<? extends Service> service = startLions(screen);
        int flags = ((WindowManager.LayoutParams) overlay().getLayoutParams()).flags;
        // FLAG_LAYOUT_IN_SCREEN is expected to be set exactly when the full-screen setting is on.
        assertEquals(on, (flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        return service;
    }

    @Test
    public void missingFrameNameFailsWithItsName() {
        try {
            // The name given is expected to match no drawable field, so getId must throw a
            // RuntimeException whose message names it.
            LionDesignOverlayService.getId("sher1_0", R.drawable.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("sher1_0"));
        }
    }
}

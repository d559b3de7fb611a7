/*
 * Plays both the user's and the system's part around the app under Robolectric. launch builds the
 * manifest's launcher activity, startRequestedService turns the app's queued start request into a
 * created and started service, and idleFor advances the main looper in 16 ms frame steps. overlay
 * and notification then find what the service put on screen. The run test chains these steps in
 * that order and prints the view trees, the overlay's window mode and the notification, and
 * LionsTest reuses the same static steps.
 */
package ethan.devs.funnyliononscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app with Robolectric as its host, doing the phone's part and no more: run it with
 * {@code mvn -q test -Dtest=LaunchLions}. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchLions {

    /**
     * Must match the id the service posts its notification under; LionsTest looks the notification
     * up by it and expects null once the lions stop.
     */
    static final int NOTIFICATION_ID = 10000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest declares, as the launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // The overlay's animations repeat forever: frames run only when the clock is moved.
        ShadowChoreographer.setPaused(true);
        // The class is resolved from the manifest's launcher entry rather than named, so that
        // entry is exercised too; setup takes the activity through creation to resumed and
        // visible.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The system's part: creates the service that the app asked to start. */
    static ServiceController<? extends Service> startRequestedService() throws Exception {
        // Takes the oldest start request the app made; tapping the toggle only queues it, and
        // nothing runs until this is called.
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        return service;
    }

    /** Runs the main looper's clock on frame by frame, since one long step runs one frame. */
    static void idleFor(Duration duration) {
        // Each step is 16 ms, about one frame, and the last step may overshoot: 100 ms takes 7
        // steps (112 ms), and 3 s takes 188 steps (3008 ms).
        for (long ms = 0; ms < duration.toMillis(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The overlay window's root view, or null when there is none. */
    static View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Picks the window by its type, so windows of other types, such as the activity's own,
            // are passed over; the first overlay-type window is returned.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    /**
     * Returns whatever is posted under the id now; assertStopped relies on this being null after
     * the lions stop.
     */
    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    @Test
    public void run() throws Exception {
        Activity screen = launch().get();
        System.out.println("Screen \"" + screen.getTitle() + "\":");
        print(screen.findViewById(android.R.id.content), "  ");

        // The tap only asks for the service; startRequestedService then creates it, and three
        // seconds of frames let the animations advance before the second print.
        screen.findViewById(R.id.btn_toggle_lions).performClick();
        startRequestedService();
        idleFor(Duration.ofSeconds(3));
        System.out.println("After tapping the button, the screen:");
        print(screen.findViewById(android.R.id.content), "  ");

        // When FLAG_LAYOUT_IN_SCREEN is set, the overlay covers the full screen; LionsTest ties
        // this flag to the full-screen setting.
        boolean fullScreen = (((WindowManager.LayoutParams) overlay().getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0;
        System.out.println("Overlay window, " + (fullScreen ? "full screen:" : "below the status bar:"));
        print(overlay(), "  ");
        Notification n = notification(NOTIFICATION_ID);
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // Prints each action's title, such as the dismiss action the tests tap.
        for (Notification.Action action : n.actions) {
            System.out.println("  action: " + action.title);
        }
    }

    /**
     * Prints one line per view, depth first, indenting two more spaces per level. Each line
     * gathers the class, resource name, text, checked state, progress, frame-animation state and
     * any running view animation the view has.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id have a non-positive id (View.NO_ID is -1), so no resource name is
        // looked up for them.
        if (view.getId() > 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        }
        if (view instanceof ProgressBar) {
            line.append(' ').append(view.getContentDescription()).append(' ')
                    .append(((ProgressBar) view).getProgress()).append(" of ").append(((ProgressBar) view).getMax());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable frames = (AnimationDrawable) ((ImageView) view).getDrawable();
            int shown = 0;
            // Finds the index of the frame now shown by comparing each frame with the current
            // drawable; it is printed one-based, so index 0 reads as "now frame 1".
            while (frames.getFrame(shown) != frames.getCurrent()) {
                shown++;
            }
            line.append(frames.isRunning() ? " playing " : " holding ").append(frames.getNumberOfFrames())
                    .append(" frames of ").append(frames.getDuration(0)).append(" ms, now frame ").append(shown + 1);
        }
        if (view.getAnimation() != null) {
            // The view's translation Y is printed as the row the lion crosses on.
            line.append(", crossing in ").append(view.getAnimation().getDuration())
                    .append(" ms at row ").append(view.getTranslationY());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

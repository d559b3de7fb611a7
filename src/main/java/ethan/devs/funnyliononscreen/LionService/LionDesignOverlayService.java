/*
 * Shows animated lions over other apps from a service. onCreate reads the speed preference,
 * registers the dismiss receiver, posts a foreground notification, inflates the layout and
 * measures the screen, then showOverlay builds three frame animations and adds the layout as a
 * system overlay window. Two lions cross the screen in opposite directions and jump to a random
 * height after each pass, while the third plays frames in place. The notification's dismiss action
 * broadcasts ACTION_DISMISS, the receiver calls stopSelf, and onDestroy clears the AppEnvironment
 * flag, unregisters the receiver, removes the window and cancels the notification.
 */
package ethan.devs.funnyliononscreen.LionService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ethan.devs.funnyliononscreen.LionUtil.PrefUtil;
import ethan.devs.funnyliononscreen.R;
import ethan.devs.funnyliononscreen.activity.LionSettingsActivity;
import ethan.devs.funnyliononscreen.app.AppEnvironment;

import java.lang.reflect.Field;
import java.util.Random;

public class LionDesignOverlayService extends Service {

    /**
     * Broadcast action carried by the notification's dismiss button; mReceiver matches it to stop
     * the service.
     */
    private static final String ACTION_DISMISS = "ethan.devs.funnyliononscreen.ACTION_DISMISS";
    /**
     * Used by both startForeground and cancelNotification, so both refer to the same notification.
     */
    private static final int NOTIFICATION_ID = 10000;
    LinearLayout lltt;
    // width, height
    private int device_width;
    private int device_height;
    /**
     * Resource ids of the 40 king_N frames for the bottom lion, filled in setupBottomFunnyLion.
     */
    private int[] resArray_funny;
    // drawables
    private int[] arr_lion1, arr_lion2;
    private AsyncTaskRunner runner;
    private WindowManager mWindowManager;
    private MediaPlayer mp;
    private String lion_sound;
    private ImageView mDesignlion1, mDesignlion2, mDesignLion3_Funny;

    private NotificationManager mNotificationManager;
    /**
     * Frame length in ms, stored as 200 minus the saved speed, so a higher saved value gives
     * shorter frames.
     */
    private int lion_speed;
    /**
     * Time in ms for one crossing of the screen, derived from lion_speed in onCreate.
     */
    private long lion_duration;

    private TranslateAnimation anim_top_bottom;

    private View mRootView;

    public static Intent createIntent(Context context) {
        return new Intent(context, LionDesignOverlayService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Other code reading AppEnvironment sees the service as running from here until onDestroy
        // resets it.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(true);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        SharedPreferences settings = getSharedPreferences("pref_speed", MODE_PRIVATE);
        lion_speed = settings.getInt("mouse_speed", 80);
        lion_speed = 200 - lion_speed;
        // The default saved value of 80 gives lion_speed 120 and lion_duration 120 * 8000 / 80 =
        // 12000 ms. A saved 150 gives 50 ms frames and 5000 ms crossings.
        lion_duration = (lion_speed) * 8000 / 80;

        // To dismiss the service when the notification's dismiss action is tapped
        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));
        // startForeground inside showNotification keeps the service in the foreground while the
        // overlay is shown.
        showNotification();

        // Inflated with no parent because the view becomes the root of its own window in
        // showOverlay.
        mRootView = LayoutInflater.from(this).inflate(R.layout.service_design_overlay, null, false);
        mDesignlion1 = mRootView.findViewById(R.id.img_lion1);
        mDesignlion2 = mRootView.findViewById(R.id.img_lion2);
        mDesignLion3_Funny = mRootView.findViewById(R.id.img_lion3_funny);


        // screen dimensions
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        // The screen size must be known before showOverlay, since the crossing distances and
        // random heights are computed from it.
        display.getSize(size);
        device_width = size.x;
        device_height = size.y;

        Log.v("width", ""+device_width);
        Log.v("height", ""+device_height);

        showOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it. All setup happens once in
        // onCreate, so further start calls do not add another overlay.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
        // Releases what onCreate set up: the receiver, then the overlay window, then the
        // notification.
        unregisterReceiver(mReceiver);
        dismissOverlay();
        cancelNotification();
        super.onDestroy();
    }

    /**
     * Looks up a generated resource id by reflecting on a field of c, such as sher1_3 in
     * R.drawable. Any failure is rethrown as a RuntimeException naming the resource, which the
     * frame loops catch and print.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses binding.
        return null;
    }

    /**
     * The views are animated before the window is added. The fullscreen preference decides whether
     * the window is laid out over the entire screen.
     */
    private void showOverlay() {

        // 1st lion
        setupLeftToRightLion();
        setupRightToLeftLion();
        setupBottomFunnyLion();
        // Service Window commands
        mWindowManager.addView(mRootView, createDefaultSystemWindowParams(PrefUtil.isFullScreen(this)));
    }

    /**
     * First lion: a looping 10-frame animation from sher1_1 to sher1_10. It moves from just off
     * the left edge to the right edge, then restarts at a random height after each pass.
     */
    public void setupLeftToRightLion()
    {

        int img_width, img_height;

        // getting original width and height of image
        BitmapDrawable bd = (BitmapDrawable)  this.getResources().getDrawable(R.drawable.sher1_1);
        // The first frame's bitmap size is taken as the lion's size for the travel distance and
        // height limit.
        img_width = bd.getBitmap().getWidth();
        img_height = bd.getBitmap().getHeight();


        // 1st lion making array of lion1 image
        arr_lion1 = new int[10];
        // Frame names are 1-based, so index i holds sher1_(i+1).
        for(int i=0; i<10;i++)
        {
            try {

                arr_lion1[i] = getId("sher1_" + String.format("%d", i+1), R.drawable.class);
                Log.v("-->>>>> ", "sher1_" + String.format("%d", i+1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        AnimationDrawable animation = new AnimationDrawable();
        for(int j=0;j<10;j++)
        {
            // Each frame lasts lion_speed ms, so the frame rate and the crossing time change
            // together.
            animation.addFrame(getResources().getDrawable(arr_lion1[j]), lion_speed);
        }
        animation.setOneShot(false);
        mDesignlion1.setImageDrawable(animation);
        animation.start();

        // Starts at -img_width so the lion enters fully hidden, and ends at device_width, just
        // past the right edge.
        final TranslateAnimation anim_leftright1 = new TranslateAnimation(-img_width, device_width, 0, 0);
        anim_leftright1.setDuration(lion_duration);
        mDesignlion1.startAnimation(anim_leftright1);


        anim_leftright1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                // translate lion1 to random position vertically
                int minRandom = (0),
                        maxRandom = device_height - (img_height + img_height / 2);

                // maxRandom keeps the lion at least 1.5 image heights above the bottom. For a 1920
                // px screen and a 200 px image, maxRandom = 1920 - 300 = 1620.
                Random r = new Random();
                // Picks a value in [minRandom, maxRandom] inclusive. nextInt needs a positive
                // bound, so the screen must be at least 1.5 image heights tall.
                int f = r.nextInt(maxRandom - minRandom + 1) + minRandom;
                // The TranslateAnimation has zero Y delta, so this view property sets the height
                // of the next pass.
                mDesignlion1.setTranslationY(f);
                // Restarting the same animation object makes the crossing repeat until the service
                // stops.
                mDesignlion1.startAnimation(anim_leftright1);

            }
            public void onAnimationRepeat(Animation arg0) {}
            public void onAnimationStart(Animation arg0) {}
        });


    }

    /**
     * Mirror of the first lion, using the animal_N frames and moving from the right edge to just
     * off the left edge.
     */
    public void setupRightToLeftLion()
    {
        // 2nd lion
        int img_width, img_height;

        // getting original width and height of image
        BitmapDrawable bd = (BitmapDrawable)  this.getResources().getDrawable(R.drawable.animal_1);
        img_width = bd.getBitmap().getWidth();
        img_height = bd.getBitmap().getHeight();


        // making array of lion2 image
        arr_lion2 = new int[10];
        for(int i=0; i<10;i++)
        {
            try {

                arr_lion2[i] = getId("animal_" + String.format("%d", i+1), R.drawable.class);
                Log.v("-->>>>> ", "animal_"+String.format("%d", i+1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        AnimationDrawable animation = new AnimationDrawable();
        for(int j=0;j<10;j++)
        {
            animation.addFrame(getResources().getDrawable(arr_lion2[j]), lion_speed);
        }
        animation.setOneShot(false);
        mDesignlion2.setImageDrawable(animation);
        animation.start();

        final TranslateAnimation anim_rightleft2 = new TranslateAnimation(device_width, -img_width, 0, 0);
        anim_rightleft2.setDuration(lion_duration);
        mDesignlion2.startAnimation(anim_rightleft2);


        anim_rightleft2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                // translate lion2 to random position vertically
                int minRandom = (0),
                        maxRandom = device_height - (img_height + img_height);

                // Here maxRandom leaves two image heights at the bottom, e.g. 1920 - 400 = 1520
                // for a 200 px image.
                Random r = new Random();
                int f = r.nextInt(maxRandom - minRandom + 1) + minRandom;
                mDesignlion2.setTranslationY(f);
                mDesignlion2.startAnimation(anim_rightleft2);

            }
            public void onAnimationRepeat(Animation arg0) {}
            public void onAnimationStart(Animation arg0) {}
        });


    }

    /**
     * Third lion: 40 king_N frames played in a loop without movement, at whatever position the
     * layout gives the view.
     */
    public void setupBottomFunnyLion()
    {

        // 3rd lion at the bottom

        // making array of lion3_funny image
        resArray_funny = new int[40];
        for(int i=0; i<40;i++)
        {
            try {

                resArray_funny[i] = getId("king_" + String.format("%d", i+1), R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        AnimationDrawable animation = new AnimationDrawable();
        for(int j=0;j<40;j++)
        {
            animation.addFrame(getResources().getDrawable(resArray_funny[j]), lion_speed);
        }
        animation.setOneShot(false);
        mDesignLion3_Funny.setImageDrawable(animation);
        animation.start();

    }


    /**
     * removeView must run while mRootView still refers to the added view; the fields are cleared
     * only afterwards.
     */
    private void dismissOverlay() {
        mWindowManager.removeView(mRootView);
        mRootView = null;
        mDesignlion1 = null;
        mDesignlion2 = null;
        runner = null;
    }

    // notifications
    private void showNotification() {
        // Ongoing, so the user cannot swipe it away. Tapping the body opens the settings screen.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_big_text)))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_small_text))
                .setContentIntent(getNotificationIntent(null));
        // The dismiss action fires the ACTION_DISMISS broadcast that mReceiver handles.
        mBuilder.addAction(R.drawable.ic_action_clear, getString(R.string.notification_action_dismiss),
                getNotificationIntent(ACTION_DISMISS));
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    private void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * A null action yields an activity intent for LionSettingsActivity; any other action yields a
     * broadcast with that action. Both use request code 0, and FLAG_CANCEL_CURRENT replaces an
     * earlier matching PendingIntent.
     */
    private PendingIntent getNotificationIntent(String action) {
        PendingIntent pIntent;
        if (action == null) {
            Intent intent = LionSettingsActivity.createIntent(this);
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            Intent intent = new Intent(action);
            pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pIntent;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_DISMISS is registered in onCreate, so no other action reaches this
            // switch.
            switch (intent.getAction()) {
                case ACTION_DISMISS:
                    stopSelf();
                    break;
            }
        }
    };

    /**
     * Full-size translucent system overlay. isFullScreen true adds FLAG_LAYOUT_IN_SCREEN, and
     * false passes no flags.
     */
    private static WindowManager.LayoutParams createDefaultSystemWindowParams(boolean isFullScreen) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                isFullScreen ?
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : 0,
                PixelFormat.TRANSLUCENT);
        // Replaces the TRANSLUCENT format passed to the constructor.
        lp.format = PixelFormat.RGBA_8888;
        return lp;
    }

    // using AnimationDrawable
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        /**
         * Filled with 40 playing_lion_N frames in doInBackground, then set in onPostExecute on the
         * UI thread as a looping animation on the bottom lion's view.
         */
        AnimationDrawable animation;
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Sleeping..."); // Calls onProgressUpdate()
            try {

                for(int j=0;j<40; j++)
                {
                    // A frame that cannot be found ends the loop at that point, and frames added
                    // before it are kept.
                    animation.addFrame(getResources().getDrawable(getId("playing_lion_" + String.format("%d", j+1), R.drawable.class)), lion_speed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }


        @Override
        protected void onPostExecute(String result) {
            // show the frames loaded in the background

            animation.setOneShot(false);
            mDesignLion3_Funny.setImageDrawable(animation);
            animation.start();
        }


        @Override
        protected void onPreExecute()
        {
            // Created on the UI thread before doInBackground runs and fills it.
            animation = new AnimationDrawable();
        }

        @Override
        protected void onProgressUpdate(String... text)
        {
        }
    }//end of Asynctask
}//endclass

/*
 * Settings screen that starts or stops the lion overlay service and stores the speed and
 * full-screen choices. The toggle decides from AppEnvironment's running flag rather than its own
 * state, so the label is refreshed both after each tap and in onResume. The seek bar writes every
 * change straight to the pref_speed file, and the check box writes through PrefUtil.
 */
package ethan.devs.funnyliononscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import ethan.devs.funnyliononscreen.LionService.LionDesignOverlayService;
import ethan.devs.funnyliononscreen.LionUtil.PrefUtil;
import ethan.devs.funnyliononscreen.R;
import ethan.devs.funnyliononscreen.app.AppEnvironment;

/**
 * Launcher screen: starts or stops the lions, and sets their speed and whether the overlay covers
 * the whole screen. The speed and the full-screen setting take effect at the next start.
 */
public class LionSettingsActivity extends Activity {

    private Button mToggleButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, LionSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lion_settings);

        mToggleButton = findViewById(R.id.btn_toggle_lions);
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = LionDesignOverlayService.createIntent(LionSettingsActivity.this);
                // The flag is read at tap time, so if the service was stopped from elsewhere, the
                // next tap starts it instead of stopping it again.
                boolean start = !AppEnvironment.INSTANCE.isOverlayServiceRunning();
                if (start) {
                    startService(intent);
                } else {
                    stopService(intent);
                }
                // The label follows what was just asked for, not the flag, because the flag only
                // changes once the service itself runs; right after a Start tap the label already
                // reads Stop.
                updateToggleLabel(start);
            }
        });

        // The service reads this file and key, and uses 200 - speed ms per frame; the bar's
        // maximum of 199 keeps that above zero.
        final SharedPreferences speedSettings = getSharedPreferences("pref_speed", MODE_PRIVATE);
        SeekBar speedBar = findViewById(R.id.seek_speed);
        // When nothing is stored, the default of 80 gives 200 - 80 = 120 ms per frame.
        speedBar.setProgress(speedSettings.getInt("mouse_speed", 80));
        // The listener is attached after setProgress, so showing the stored value does not write
        // it back.
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores on every step of a drag, not only on release; apply does not block, and
                // the value is in place for the next start.
                speedSettings.edit().putInt("mouse_speed", progress).apply();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        CheckBox fullScreenBox = findViewById(R.id.chk_full_screen);
        fullScreenBox.setChecked(PrefUtil.isFullScreen(this));
        // Attached after setChecked, so showing the stored setting does not store it again.
        fullScreenBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.setFullScreen(LionSettingsActivity.this, isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lions may have been dismissed from the notification while this screen was away.
        updateToggleLabel(AppEnvironment.INSTANCE.isOverlayServiceRunning());
    }

    /**
     * Takes the state to show rather than reading the flag, so onClick can pass the state it has
     * just asked for.
     */
    private void updateToggleLabel(boolean running) {
        mToggleButton.setText(running ? R.string.stop_lions : R.string.start_lions);
    }
}

/*
 * Edits player settings held in the application's SharedPreferences: a sleep timer that pauses
 * playback after a chosen number of minutes, the sort order of library tracks, and a five-band
 * equalizer. The timer is a Runnable posted on a Handler when the stop switch turns on and removed
 * when it turns off, with its delay read in milliseconds from stopPlayingTime. Equalizer changes
 * reach the player service's equalizer at once when the service is bound. Band levels are kept
 * only in equalizerBands until onStop writes them to preferences. Several views get their initial
 * values before their listeners are attached, so restoring state triggers no side effects. The
 * Wi-Fi-only switch writes downloadOnlyWhenWifiIsConnected, which downloads follow.
 */
package telvetro.listenyou;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Application instance, set in onCreate, that supplies the settings, the sleep timer flag,
     * the library store and the player service.
     */
    private ListenYouApplication app;
    private Switch stopAfterSwitch;
    private TextView stopPlayingText;
    /**
     * Shared by every settings screen; the sleep timer is scheduled and cancelled on it, so turning
     * the switch off also cancels a stop that an earlier settings screen posted.
     */
    private static Handler handler = new Handler();
    /**
     * Current level of each of the five bands, indexed by band number; it is updated on every seek
     * bar move and saved in onStop.
     */
    ArrayList<Short> equalizerBands;
    ArrayList<SeekBar> seekBars;
    /**
     * Timer action: it pauses only when the service is bound, then unchecks the switch, which
     * fires the switch listener and clears the sleep timer flag.
     */
    Runnable stopPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            if (app.isServiceBound()) {
                app.getPlayerService().pause();
            }
            stopAfterSwitch.setChecked(false);
        }
    };

    /**
     * Rebuilds the label from scratch so repeated calls don't stack text. Minutes come from
     * integer division of the stored milliseconds, for example 900000 / 60000 = 15, and are shown
     * in bold red.
     */
    private void updateStopPlayingText() {
        stopPlayingText.setText(R.string.stop_playing_after);
        stopPlayingText.append(" ");
        stopPlayingText.append(Html.fromHtml("<b><font color=\"#CA3224\">" + app.getSettings().getLong("stopPlayingTime", 600000) / 60000 + " " + getString(R.string.min) + "</font></b>"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        app = (ListenYouApplication) getApplication();

        SharedPreferences spSettings = app.getSettings();

        stopAfterSwitch = findViewById(R.id.switchStopAfter);
        // State is restored before the listener is attached, so reopening the screen doesn't post
        // a second timer.
        stopAfterSwitch.setChecked(app.isSleepTimerOn());
        stopAfterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The application's sleep timer flag mirrors the switch. Each time the switch turns
                // on, a timer is posted using the delay stored at that moment (ten minutes before
                // any pick); turning it off removes every pending one.
                app.setSleepTimerOn(checked);
                if (checked) {
                    handler.postDelayed(stopPlayingRunnable, app.getSettings().getLong("stopPlayingTime", 600000));
                }
                else {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
        stopPlayingText = findViewById(R.id.tvStopPlayingAfter);
        updateStopPlayingText();
        findViewById(R.id.ll_stop_playing_after).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout frameLayout = new FrameLayout(SettingsActivity.this);
                final int paddingSize = (int) getResources().getDimension(R.dimen.padding);
                frameLayout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                final NumberPicker picker = new NumberPicker(SettingsActivity.this);
                // The picker covers 1 to 60 minutes.
                picker.setMaxValue(60);
                picker.setMinValue(1);
                frameLayout.addView(picker);
                picker.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
                // Preselects the stored time converted to whole minutes.
                picker.setValue((int) (app.getSettings().getLong("stopPlayingTime", 600000) / 60000));
                ((FrameLayout.LayoutParams) picker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.pick_time_in_minutes).setView(frameLayout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the minutes as milliseconds in int arithmetic. The largest value,
                        // 60 * 60 * 1000 = 3600000, fits easily; for example, 15 gives 900000.
                        app.getSettings().edit().putLong("stopPlayingTime", picker.getValue() * 60 * 1000).apply();
                        // Turning the switch off cancels any pending stop, and turning it on
                        // posts one with the time just stored.
                        stopAfterSwitch.setChecked(false);
                        stopAfterSwitch.setChecked(true);
                        updateStopPlayingText();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        Spinner spinnerSortLibraryTracks = findViewById(R.id.spinnerSortLibrary);
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {getString(R.string.title), getString(R.string.adding)});
        spinnerSortLibraryTracks.setAdapter(sortAdapter);
        // The stored value is the spinner position: 0 for title, 1 for adding.
        spinnerSortLibraryTracks.setSelection(app.getSettings().getInt("sortLibraryTracks", 0));
        spinnerSortLibraryTracks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the order it opened with; that one reloads nothing.
                if (position == app.getSettings().getInt("sortLibraryTracks", 0)) {
                    return;
                }
                app.getSettings().edit().putInt("sortLibraryTracks", position).apply();
                // After saving, the library is reloaded through the store and made the current
                // playlist, so the new order takes effect at once.
                app.setLibraryPlaylist(app.getLibraryStore().loadLibrary(app));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Read by ConnectivityReceiver and by new downloads, which wait for Wi-Fi while it is on.
        final Switch wifiOnlySwitch = findViewById(R.id.switchWifiOnly);
        wifiOnlySwitch.setChecked(spSettings.getBoolean("downloadOnlyWhenWifiIsConnected", false));
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                spSettings.edit().putBoolean("downloadOnlyWhenWifiIsConnected", checked).apply();
            }
        });

        boolean effectEqualizerEnabled = spSettings.getBoolean("sp_audio_effect_equalizer_enabled", false);
        final Switch equalizerSwitch = findViewById(R.id.switchEqualizer);
        LinearLayout llEqualizerRow = findViewById(R.id.ll_equalizer);
        llEqualizerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row toggles the switch as if it had been clicked.
                equalizerSwitch.performClick();
            }
        });
        final LinearLayout equalizerContent = findViewById(R.id.ll_equalizer_content);
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                spSettings.edit().putBoolean("sp_audio_effect_equalizer_enabled", checked).apply();
                if (checked) {
                    equalizerContent.setVisibility(View.VISIBLE);
                }
                else {
                    equalizerContent.setVisibility(View.GONE);
                }
                // Guarded because the service may be unbound or may have no equalizer; the
                // preference above is written either way.
                if (app.isServiceBound() && app.getPlayerService() != null && app.getPlayerService().getEqualizer() != null) {
                    app.getPlayerService().getEqualizer().setEnabled(checked);
                }
            }
        });
        // Set after the listener is attached. When the saved value differs from the layout's
        // initial state, the listener also updates visibility and the service's equalizer.
        equalizerSwitch.setChecked(effectEqualizerEnabled);

        equalizerBands = new ArrayList<>(5);
        seekBars = new ArrayList<>(5);

        // Saved levels default to 0 and are narrowed to short, the type the equalizer's band level
        // calls take.
        equalizerBands.add((short) spSettings.getInt("sp_audio_effect_equalizer_0", 0));
        equalizerBands.add((short) spSettings.getInt("sp_audio_effect_equalizer_1", 0));
        equalizerBands.add((short) spSettings.getInt("sp_audio_effect_equalizer_2", 0));
        equalizerBands.add((short) spSettings.getInt("sp_audio_effect_equalizer_3", 0));
        equalizerBands.add((short) spSettings.getInt("sp_audio_effect_equalizer_4", 0));

        seekBars.add(findViewById(R.id.sbEqualizer0));
        seekBars.add(findViewById(R.id.sbEqualizer1));
        seekBars.add(findViewById(R.id.sbEqualizer2));
        seekBars.add(findViewById(R.id.sbEqualizer3));
        seekBars.add(findViewById(R.id.sbEqualizer4));

        // seek bar progress is the band level shifted by 1500
        for (int i = 0; i < 5; i++) {
            seekBars.get(i).setProgress(equalizerBands.get(i) + 1500);
        }

        // Listeners are attached only after the initial progress is set, so restoring saved levels
        // neither rewrites equalizerBands nor calls the service.
        for (int i = 0; i < seekBars.size(); i++) {
            // Copied into a final local so each listener keeps its own band number.
            final int bandIndex = i;
            seekBars.get(i).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Inverse of the shift above: progress 1500 gives level 0, and progress 0
                    // gives -1500.
                    short level = (short) (progress - 1500);
                    equalizerBands.set(bandIndex, level);
                    if (app.isServiceBound() && app.getPlayerService() != null && app.getPlayerService().getEqualizer() != null) {
                        app.getPlayerService().getEqualizer().setBandLevel((short) bandIndex, level);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //not used
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //not used
                }
            });
            findViewById(R.id.resetEqualizerButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (SeekBar bar: seekBars) {
                        // Sets each bar to half its max, which maps to level 0 only when the max
                        // is 3000. setProgress fires onProgressChanged, so equalizerBands and the
                        // service equalizer are updated too.
                        bar.setProgress(bar.getMax() / 2);
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the in-memory band levels back. Bar moves change the live equalizer at once but
        // reach preferences only when this runs.
        SharedPreferences.Editor editor = app.getSettings().edit();
        editor.putInt("sp_audio_effect_equalizer_0", equalizerBands.get(0));
        editor.putInt("sp_audio_effect_equalizer_1", equalizerBands.get(1));
        editor.putInt("sp_audio_effect_equalizer_2", equalizerBands.get(2));
        editor.putInt("sp_audio_effect_equalizer_3", equalizerBands.get(3));
        editor.putInt("sp_audio_effect_equalizer_4", equalizerBands.get(4));
        editor.apply();
    }
}

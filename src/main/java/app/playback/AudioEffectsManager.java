/*
 * Manages Android audio effects for one generated audio session, either by broadcasting to the
 * system effect control panel or by creating virtualizer, bass boost, equalizer, loudness enhancer
 * and preset reverb instances itself, and builds the settings page that edits them. stop() opens
 * the session and restores each effect from a private SharedPreferences file, and release() tears
 * it down. createContent() and release(PreferenceHost) bracket the page: the first opens the
 * effects and adds rows only for non-null ones, and the second saves their properties. Each row is
 * a PreferenceItem whose getValue reads the live effect or a stored flag and whose setValue writes
 * it back, with failures only logged in debug mode. A volume broadcast receiver, registered only
 * while the reverb follows stream volume, switches getGain's formula and notifies the change
 * listener.
 */
package app.playback;

import androidx.core.content.res.ResourcesCompat;

import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.StringIds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Spatializer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;

import app.audio.AudioSource;

import app.colorpicker.ActionItem;
import app.colorpicker.ClickAction;
import app.colorpicker.DialogContent;
import app.colorpicker.EmptyPreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SeekBarPreference;
import app.colorpicker.SwitchItem;
import app.colorpicker.SwitchPreference;

import java.util.ArrayList;

/**
 * Implements AudioSource so a caller can fetch the session id, the reverb's effect id and the gain
 * and can register a change listener, and implements PreferenceProvider to supply the effects
 * page.
 */
public class AudioEffectsManager implements AudioSource, PreferenceProvider {
    private BassBoost bassBoost;
    /**
     * Minimum and maximum equalizer band level in millibels, filled by initBands and used as the
     * range of every band seek bar.
     */
    private short[] bandLevelRange;
    protected final SharedPreferences preferences;
    /**
     * One editor shared by every setter; each put is followed by apply(), which writes
     * asynchronously.
     */
    protected final SharedPreferences.Editor preferencesEditor;
    /**
     * When true the effects are handed to the system control panel by broadcast, and the effect
     * fields stay null.
     */
    private boolean useControlPanel;
    private final boolean debugEnabled;
    private Resources resources;
    private PreferenceHost host;
    private Equalizer equalizer;
    private Virtualizer virtualizer;
    private final Context context;
    /**
     * Generated once in the constructor and used for every in-app effect and every control-panel
     * broadcast, so it stays fixed for this object's life.
     */
    private final int audioSessionId;
    private final AudioManager audioManager;
    /**
     * Single listener set through pushChunk and told by notifyChanged about volume and receiver
     * changes.
     */
    private ChunkListener changeListener;
    private LoudnessEnhancer loudnessEnhancer;
    private PresetReverb presetReverb;
    /**
     * Null below API 32, so every use first checks the API level and null.
     */
    private final Spatializer spatializer;
    private Spatializer.OnSpatializerStateChangedListener spatializerListener;
    /**
     * One entry per equalizer band, built by initBands after stop() creates the equalizer; stays
     * null when no equalizer was created.
     */
    private BandLevelSetting[] bandSettings;
    /**
     * Set by stop() and cleared by release(); it keeps stop() from creating a second set of
     * effects or sending a second open broadcast.
     */
    private boolean sessionActive = false;

    /**
     * Master switch for the virtualizer, equalizer and bass boost; it reads the stored flag rather
     * than the effects, so it shows the saved state even when one effect is missing.
     */
    private final PreferenceItem effectsEnabledItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchPreference pref = new SwitchPreference(resources.getString(StringIds.effectsEnabled));
            pref.setValueSource(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyEffectsEnabled((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isEffectsEnabled();
        }

        public void applyEffectsEnabled(Boolean enabled) {
            setEffectsEnabled(enabled);
        }
    };

    /**
     * Virtualizer strength uses the platform's per-mille range, 0 to 1000, so a value of 500 is
     * half strength and the scale of 10 pairs it with a percent summary.
     */
    private final PreferenceItem virtualizerStrengthItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference pref = new SeekBarPreference(resources.getString(StringIds.virtualizerStrength));
            pref.setMinValue(0);
            pref.setMaxValue(1000);
            pref.setScale(10f);
            pref.setDefaultValue(0);
            pref.setSummary("%1$s %%");
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyStrength((Integer) value);
        }

        @Override
        public Integer getValue() {
            try {
                // getRoundedStrength reports the strength the device actually applies, which can
                // differ from the value just set, so the bar may snap after a change.
                return (int) virtualizer.getRoundedStrength();
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            // Reached when the virtualizer is null or the call fails, so the bar then shows 0.
            return 0;
        }

        public void applyStrength(Integer value) {
            try {
                // The bar's Integer is narrowed to short; values within 0 to 1000 fit without
                // loss.
                virtualizer.setStrength(value.shortValue());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        }
    };
    /**
     * Same per-mille range, scale and fallback of 0 as the virtualizer row, applied to bass boost.
     */
    private final PreferenceItem bassBoostStrengthItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference pref = new SeekBarPreference(resources.getString(StringIds.bassBoostStrength));
            pref.setMinValue(0);
            pref.setMaxValue(1000);
            pref.setScale(10f);
            pref.setDefaultValue(0);
            pref.setSummary("%1$s %%");
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyStrength((Integer) value);
        }

        @Override
        public Integer getValue() {
            try {
                return (int) bassBoost.getRoundedStrength();
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            return 0;
        }

        public void applyStrength(Integer value) {
            try {
                bassBoost.setStrength(value.shortValue());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        }
    };
    /**
     * Lists the device's equalizer presets by name; a list index is the preset number passed to
     * usePreset.
     */
    private final PreferenceItem equalizerPresetItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference pref = new ListDialogPreference(resources.getString(StringIds.equalizerPreset));
            // If the preset count can't be read, num stays 0, the entry array is empty and the
            // empty-text message is shown instead.
            short num = 0;
            try {
                num = equalizer.getNumberOfPresets();
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            CharSequence[] titles = new CharSequence[num];
            for (short i = 0; i < num; i++) {
                titles[i] = equalizer.getPresetName(i);
            }
            pref.setEntries(titles);
            pref.setStore(this);
            pref.setEmptyText(resources.getString(StringIds.equalizerPresetsEmpty));
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyPreset((Integer) value);
        }

        @Override
        public Integer getValue() {
            try {
                return (int) equalizer.getCurrentPreset();
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            return 0;
        }

        public void applyPreset(Integer value) {
            try {
                equalizer.usePreset(value.shortValue());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        }
    };
    /**
     * Switch for the loudness enhancer; like the master switch it reads the stored flag, not the
     * effect.
     */
    private final PreferenceItem loudnessEnabledItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchPreference pref = new SwitchPreference(resources.getString(StringIds.loudnessEnhancer));
            pref.setValueSource(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyLoudnessEnabled((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isLoudnessEnhancerEnabled();
        }

        public void applyLoudnessEnabled(Boolean enabled) {
            setLoudnessEnhancerEnabled(enabled);
        }
    };
    /**
     * Target gain is in millibels, so 0 to 6000 spans 0 to 60 dB; with the scale of 100 and dB
     * summary, 1500 corresponds to 15 dB.
     */
    private final PreferenceItem loudnessGainItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference pref = new SeekBarPreference(resources.getString(StringIds.loudnessEnhancerGain));
            pref.setMinValue(0);
            pref.setMaxValue(6000);
            pref.setScale(100f);
            pref.setStore(this);
            pref.setSummary("%1$s dB");
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyGain((Integer) value);
        }

        @Override
        public Integer getValue() {
            // Reads the stored gain, which setLoudnessEnhancerGain only updates when the enhancer
            // accepted the value.
            return getLoudnessEnhancerGain();
        }

        public void applyGain(Integer value) {
            setLoudnessEnhancerGain(value);
        }
    };
    /**
     * Switch for the preset reverb; toggling it also re-evaluates the volume receiver through
     * setPresetReverbEnabled.
     */
    private final PreferenceItem presetReverbEnabledItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchPreference pref = new SwitchPreference(resources.getString(StringIds.presetReverb));
            pref.setValueSource(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyPresetReverbEnabled((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isPresetReverbEnabled();
        }

        public void applyPresetReverbEnabled(Boolean enabled) {
            setPresetReverbEnabled(enabled);
        }
    };
    /**
     * Entries come from a string array resource, so their order must follow PresetReverb's preset
     * numbers from PRESET_SMALLROOM upward for the one-step shift below to pick the matching
     * preset.
     */
    private final PreferenceItem presetReverbPresetItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference pref = new ListDialogPreference(resources.getString(StringIds.presetReverbPreset));
            pref.setEntries(resources.getTextArray(ArrayIds.presetReverbPresets));
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyReverbPreset((Integer) value);
        }

        @Override
        public Integer getValue() {
            // The list has no entry for PRESET_NONE, so indices are shifted by one
            try {
                // With PRESET_SMALLROOM (1) current this yields list index 0; stop() replaces
                // PRESET_NONE so the index does not become -1 after a session opens.
                return presetReverb.getPreset() - 1;
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            return 1;
        }

        public void applyReverbPreset(Integer value) {
            try {
                // List index 0 becomes preset 1, PRESET_SMALLROOM, because PRESET_NONE is 0 and
                // has no entry.
                presetReverb.setPreset((short) (value + 1));
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        }
    };
    /**
     * Switch that makes the reverb's send level follow the music stream volume; changing it
     * re-evaluates whether the volume receiver is needed.
     */
    private final PreferenceItem presetReverbSendItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem pref = new SwitchItem(resources.getString(StringIds.presetReverbSendLevelFromVolume));
            pref.setSource(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyReverbSendLevel((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isPresetReverbSendLevelFromStreamVolume();
        }

        public void applyReverbSendLevel(Boolean enabled) {
            setPresetReverbSendLevelFromStreamVolume(enabled);
        }
    };
    /**
     * Read-only row showing whether the spatializer is enabled, with a button that opens the
     * system sound settings.
     */
    private final PreferenceItem soundSettingsItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ActionItem item = new ActionItem(resources.getText(StringIds.soundSettings));
            item.setValueSource(this);
            item.setText(resources.getString(StringIds.openSoundSettings));
            item.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference item) {
                    // Action string of the system sound settings screen; it is started from the
                    // main activity and any failure, such as no handling activity, is only
                    // printed.
                    Intent intent = new Intent("android.settings.SOUND_SETTINGS");
                    try {
                        AppManager.getMainActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // Uses the resources field set by createContent, which release(PreferenceHost) clears,
            // so this value is only read while the page is open.
            return Build.VERSION.SDK_INT >= 32 && spatializer != null && spatializer.isEnabled() ? resources.getString(StringIds.spatializerOn) : resources.getString(StringIds.spatializerOff);
        }

        // Read-only item
        public void applyValue(String value) {
        }
    };
    private final IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
    private boolean receiverRegistered = false;
    /**
     * Filters on the action again before notifying, so only volume changes reach the change
     * listener, which can then read the new value from getGain.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction()))
                notifyChanged();
        }
    };

    /**
     * Sets up preferences, the audio manager and a new session id but opens no effects; stop()
     * does that.
     */
    public AudioEffectsManager(Context context, boolean useControlPanel) {
        this.context = context;
        this.useControlPanel = useControlPanel;
        preferences = context.getSharedPreferences("AudioFxManager", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioSessionId = audioManager.generateAudioSessionId();
        debugEnabled = App.isDebugEnabled();
        spatializer = Build.VERSION.SDK_INT >= 32 ? audioManager.getSpatializer() : null;
    }

    /**
     * Registers the receiver only for in-app effects with an existing reverb that is enabled and
     * set to follow stream volume; any other state unregisters it.
     */
    private void updateVolumeReceiver() {
        setVolumeReceiverRegistered(!useControlPanel && presetReverb != null && isPresetReverbEnabled() && isPresetReverbSendLevelFromStreamVolume());
    }

    /**
     * Called at the end of stop(); if the band count can't be read, bandSettings keeps its earlier
     * value or stays null, and no band rows appear.
     */
    private void initBands() {
        if (equalizer == null)
            return;
        try {
            short num = equalizer.getNumberOfBands();
            bandSettings = new BandLevelSetting[num];
            for (short b = 0; b < num; b++) {
                bandSettings[b] = new BandLevelSetting(b);
            }
        } catch (Exception e) {
            if (debugEnabled) e.printStackTrace();
        }
        try {
            bandLevelRange = equalizer.getBandLevelRange();
        } catch (Exception e) {
            // Fallback of -1500 to 1500 millibels, plus or minus 15 dB, so the band bars still
            // have a range.
            bandLevelRange = (new short[]{-1500, 1500});
            if (debugEnabled) e.printStackTrace();
        }
    }

    /**
     * Does nothing until pushChunk has supplied a listener.
     */
    private void notifyChanged() {
        if (changeListener != null)
            changeListener.onReady();
    }

    public boolean isPresetReverbEnabled() {
        return preferences.getBoolean("KEY_PresetReverbEnabled", false);
    }

    public boolean isPresetReverbSendLevelFromStreamVolume() {
        return preferences.getBoolean("KEY_PresetReverbSendLevelFromStreamVolume", false);
    }

    public String getPresetReverbSettings() {
        return preferences.getString("KEY_PresetReverbSettings", null);
    }

    /**
     * Closes the session in the mode useControlPanel names at the time of the call, so switching
     * modes must release before changing the flag, as setUseControlPanel does.
     */
    public void release() {
        if (useControlPanel) {
            Intent intent = new Intent();
            intent.setAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            context.sendBroadcast(intent);
        } else {
            if (equalizer != null) {
                // Each effect is disabled before release and its field nulled, so
                // saveEffectSettings and the null checks elsewhere then skip it.
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setEnabled(false);
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }
            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
                presetReverb = null;
            }
        }
        // Cleared in both modes so the next stop() opens the session again.
        sessionActive = false;
    }

    /**
     * Stores each live effect's Settings string form, which stop() parses back through the
     * matching Settings(String) constructor; on/off flags and the loudness gain are not here
     * because their setters store them at once.
     */
    public void saveEffectSettings() {
        if (virtualizer != null)
            try {
                saveVirtualizerSettings(virtualizer.getProperties().toString());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        if (bassBoost != null)
            try {
                saveBassBoostSettings(bassBoost.getProperties().toString());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        if (equalizer != null)
            try {
                saveEqualizerSettings(equalizer.getProperties().toString());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        if (presetReverb != null)
            try {
                savePresetReverbSettings(presetReverb.getProperties().toString());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
    }

    public void saveBassBoostSettings(String settings) {
        preferencesEditor.putString("KEY_BassBoostSettings", settings);
        preferencesEditor.apply();
    }

    /**
     * Covers only the virtualizer, equalizer and bass boost; the flag is stored even when none
     * exists, so stop() applies it to effects created later.
     */
    public void setEffectsEnabled(boolean enabled) {
        if (virtualizer != null)
            virtualizer.setEnabled(enabled);
        if (equalizer != null)
            equalizer.setEnabled(enabled);
        if (bassBoost != null)
            bassBoost.setEnabled(enabled);
        preferencesEditor.putBoolean("KEY_EffectsEnabled", enabled);
        preferencesEditor.apply();
    }

    public void saveEqualizerSettings(String settings) {
        preferencesEditor.putString("KEY_EqualizerSettings", settings);
        preferencesEditor.apply();
    }

    /**
     * While a session is active it is closed under the old mode, the flag is switched, then stop()
     * reopens it under the new one; the order matters because release() and stop() both branch on
     * the flag. When inactive only the flag changes.
     */
    public void setUseControlPanel(boolean value) {
        if (useControlPanel != value) {
            if (sessionActive) {
                release();
                useControlPanel = value;
                stop();
            } else
                useControlPanel = value;
        }
    }

    /**
     * The flag is stored whether or not the enhancer exists, and stop() applies it when it creates
     * one.
     */
    public void setLoudnessEnhancerEnabled(boolean enabled) {
        if (loudnessEnhancer != null)
            loudnessEnhancer.setEnabled(enabled);
        preferencesEditor.putBoolean("KEY_LoudnessEnhancerEnabled", enabled);
        preferencesEditor.apply();
    }

    /**
     * If the enhancer rejects the gain the method returns before storing, so the saved value stays
     * the last accepted one; with no enhancer the value is stored for the next stop().
     */
    public void setLoudnessEnhancerGain(int value) {
        if (loudnessEnhancer != null)
            try {
                loudnessEnhancer.setTargetGain(value);
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
                return;
            }
        preferencesEditor.putInt("KEY_LoudnessEnhancerSettings", value);
        preferencesEditor.apply();
    }

    /**
     * The receiver is re-evaluated after the flag is stored because updateVolumeReceiver reads the
     * flag back from preferences.
     */
    public void setPresetReverbEnabled(boolean enabled) {
        if (presetReverb != null)
            presetReverb.setEnabled(enabled);
        preferencesEditor.putBoolean("KEY_PresetReverbEnabled", enabled);
        preferencesEditor.apply();
        updateVolumeReceiver();
    }

    /**
     * Like setPresetReverbEnabled, it stores first so that updateVolumeReceiver sees the new
     * value.
     */
    public void setPresetReverbSendLevelFromStreamVolume(boolean use) {
        preferencesEditor.putBoolean("KEY_PresetReverbSendLevelFromStreamVolume", use);
        preferencesEditor.apply();
        updateVolumeReceiver();
    }

    public void savePresetReverbSettings(String settings) {
        preferencesEditor.putString("KEY_PresetReverbSettings", settings);
        preferencesEditor.apply();
    }

    public void saveVirtualizerSettings(String settings) {
        preferencesEditor.putString("KEY_VirtualizerSettings", settings);
        preferencesEditor.apply();
    }

    /**
     * Acts only on a real change, which keeps register and unregister calls paired; the listener
     * is told because getGain switches formula with this flag.
     */
    public void setVolumeReceiverRegistered(boolean value) {
        if (receiverRegistered != value) {
            if (value)
                context.registerReceiver(volumeReceiver, volumeFilter);
            else
                context.unregisterReceiver(volumeReceiver);
            receiverRegistered = value;
            notifyChanged();
        }
    }

    public String getVirtualizerSettings() {
        return preferences.getString("KEY_VirtualizerSettings", null);
    }

    // Returns the audio session the effects are attached to
    @Override
    public int getSampleRate() {
        return audioSessionId;
    }

    @Override
    public AudioManager getAudioManager() {
        return audioManager;
    }

    @Override
    public DialogContent createContent(PreferenceHost h) {
        // The page replaces the player screen, whose onStop released the effects: they are opened
        // again here so that the page finds them.
        stop();
        host = h;
        Context context = h.getContext();
        resources = context.getResources();
        ArrayList<Preference> items = new ArrayList<>();
        // The master switch is added only when at least one of the three effects it controls
        // exists.
        if (virtualizer != null || equalizer != null || bassBoost != null) {
            items.add(effectsEnabledItem.createPreference(resources));
            if (virtualizer != null)
                items.add(virtualizerStrengthItem.createPreference(resources));
            if (bassBoost != null)
                items.add(bassBoostStrengthItem.createPreference(resources));

            if (equalizer != null) {
                Preference ei = equalizerPresetItem.createPreference(resources);
                items.add(ei);
                if (bandSettings != null) {
                    // Preset and band items refresh each other
                    for (int i = bandSettings.length - 1; i >= 0; i--) {
                        // Iterating from the last band down means higher-index bands are added to
                        // the list first.
                        Preference bi = bandSettings[i].createPreference(resources);
                        bi.getChildren().add(ei);
                        ei.getChildren().add(bi);
                        items.add(bi);
                    }
                }
            }
        }

        if (loudnessEnhancer != null) {
            items.add(loudnessEnabledItem.createPreference(resources));
            items.add(loudnessGainItem.createPreference(resources));
        }
        if (presetReverb != null) {
            items.add(presetReverbEnabledItem.createPreference(resources));
            items.add(presetReverbPresetItem.createPreference(resources));
            items.add(presetReverbSendItem.createPreference(resources));
        }

        if (Build.VERSION.SDK_INT >= 32 && spatializer != null) {
            items.add(new EmptyPreference(resources.getString(StringIds.spatialAudio)));
            items.add(soundSettingsItem.createPreference(resources));
            // The callbacks refresh the host only if it is still set, since
            // release(PreferenceHost) clears it; they run on the main executor of the page's
            // context.
            spatializerListener = new Spatializer.OnSpatializerStateChangedListener() {
                @Override
                public void onSpatializerAvailableChanged(Spatializer spatializer, boolean available) {
                    PreferenceHost p = host;
                    if (p != null)
                        p.refresh(null);
                }

                @Override
                public void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled) {
                    PreferenceHost p = host;
                    if (p != null)
                        p.refresh(null);
                }
            };
            spatializer.addOnSpatializerStateChangedListener(ContextCompat.getMainExecutor(context), spatializerListener);
        }
        DialogContent content = new DialogContent(resources.getString(StringIds.audioEffects), items);
        content.setIcon(ResourcesCompat.getDrawable(resources, DrawableIds.audioEffects, null));
        return content;
    }

    @Override
    public void release(PreferenceHost host) {
        if (Build.VERSION.SDK_INT >= 32) {
            if (spatializerListener != null)
                spatializer.removeOnSpatializerStateChangedListener(spatializerListener);
        }
        resources = null;
        this.host = null;
        saveEffectSettings();
    }

    @Override
    public void pushChunk(ChunkListener listener) {
        // Keeps a single listener; a later call replaces the earlier one and null stops
        // notifications.
        changeListener = listener;
    }

    // Returns the effect id of the preset reverb, 0 if there is none
    @Override
    public int getBufferSize() {
        return presetReverb == null ? 0 : presetReverb.getId();
    }

    @Override
    public float getGain() {
        // With the receiver active the gain follows the music stream: volume 6 of 15 gives 6 / 15
        // × AudioTrack.getMaxVolume(), which is 0.4 when that maximum is 1.0. Casting to float
        // before dividing avoids integer division, which would give 0.
        if (receiverRegistered)
            return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * AudioTrack.getMaxVolume();
        return AudioTrack.getMaxVolume();
    }

    // Opens the effect session, either through the system control panel or by creating the effects here
    @Override
    public void stop() {
        // Returns at once when a session is open or MODIFY_AUDIO_SETTINGS is not granted (0 is
        // PERMISSION_GRANTED), so repeated calls do nothing.
        if (sessionActive || ContextCompat.checkSelfPermission(context, "android.permission.MODIFY_AUDIO_SETTINGS") != 0)
            return;
        // Set before any effect is created, so a re-entrant call returns, and it stays set even if
        // every effect fails.
        sessionActive = true;
        if (useControlPanel) {
            Intent intent = new Intent();
            intent.setAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            context.sendBroadcast(intent);
        } else {
            try {
                // Only effect types the device reports are created, each with priority 1 on this
                // session except the preset reverb, which is attached to session 0, the output
                // mix; a failing constructor is logged and leaves that field unchanged.
                for (AudioEffect.Descriptor d : AudioEffect.queryEffects()) {
                    try {
                        if (d.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                            // Skip the virtualizer while the spatializer provides immersive audio
                            if (Build.VERSION.SDK_INT < 32 || spatializer == null || spatializer.getImmersiveAudioLevel() == Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE)
                                virtualizer = new Virtualizer(1, audioSessionId);
                        } else if (d.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST))
                            bassBoost = new BassBoost(1, audioSessionId);
                        else if (d.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER))
                            equalizer = new Equalizer(1, audioSessionId);
                        else if (d.type.equals(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER))
                            loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
                        else if (d.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB))
                            presetReverb = new PresetReverb(1, 0);
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                if (debugEnabled)
                    e.printStackTrace();
            }
            // The virtualizer, bass boost and equalizer share this stored master flag.
            boolean effectsEnabled = isEffectsEnabled();
            if (virtualizer != null) {
                // Without saved settings the strength is set to 0, so a new virtualizer starts
                // neutral.
                String settings = getVirtualizerSettings();
                if (settings != null)
                    try {
                        virtualizer.setProperties(new Virtualizer.Settings(settings));
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                else
                    try {
                        virtualizer.setStrength((short) 0);
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                try {
                    // A failure to enable drops the effect, so createContent shows no row for it.
                    virtualizer.setEnabled(effectsEnabled);
                } catch (Exception e) {
                    if (debugEnabled) e.printStackTrace();
                    virtualizer = null;
                }
            }
            if (bassBoost != null) {
                // Restored the same way as the virtualizer: saved settings if present, otherwise
                // strength 0, then the master flag.
                String settings = getBassBoostSettings();
                if (settings != null) {
                    try {
                        bassBoost.setProperties(new BassBoost.Settings(settings));
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                } else {
                    try {
                        bassBoost.setStrength((short) 0);
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                }
                try {
                    bassBoost.setEnabled(effectsEnabled);
                } catch (Exception e) {
                    if (debugEnabled) e.printStackTrace();
                    bassBoost = null;
                }
            }
            if (equalizer != null) {
                // With no saved settings the equalizer keeps its device defaults and only its
                // enabled state is set.
                String settings = getEqualizerSettings();
                if (settings != null) {
                    try {
                        // A parse failure lands in the outer catch and skips restoring; only a
                        // setProperties failure uses the per-band fallback.
                        Equalizer.Settings s = new Equalizer.Settings(settings);
                        try {
                            equalizer.setProperties(s);
                        } catch (Exception e) {
                            // Fall back to applying the stored band levels one by one
                            short i = 0;
                            for (short b : s.bandLevels) {
                                equalizer.setBandLevel(i++, b);
                            }
                            if (debugEnabled) e.printStackTrace();
                        }
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                }
                try {
                    equalizer.setEnabled(effectsEnabled);
                } catch (Exception e) {
                    equalizer = null;
                    if (debugEnabled) e.printStackTrace();
                }
            }
            if (loudnessEnhancer != null) {
                try {
                    // Gain and on/off come from their own keys, independent of the master flag.
                    loudnessEnhancer.setTargetGain(getLoudnessEnhancerGain());
                } catch (Exception e) {
                    if (debugEnabled) e.printStackTrace();
                }
                try {
                    loudnessEnhancer.setEnabled(isLoudnessEnhancerEnabled());
                } catch (Exception e) {
                    loudnessEnhancer = null;
                    if (debugEnabled) e.printStackTrace();
                }
            }
            if (presetReverb != null) {
                // Saved settings are applied first; if they leave PRESET_NONE, or none were saved
                // and the effect reports NONE, PRESET_SMALLROOM is chosen so the preset list's
                // shifted index stays at 0 or above.
                String settings = getPresetReverbSettings();
                if (settings != null) {
                    try {
                        presetReverb.setProperties(new PresetReverb.Settings(settings));
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
                }
                try {
                    if (presetReverb.getPreset() == PresetReverb.PRESET_NONE)
                        try {
                            presetReverb.setPreset(PresetReverb.PRESET_SMALLROOM);
                        } catch (Exception e) {
                            if (debugEnabled) e.printStackTrace();
                        }
                } catch (Exception e) {
                    if (debugEnabled) e.printStackTrace();
                }
                try {
                    presetReverb.setEnabled(isPresetReverbEnabled());
                } catch (Exception e) {
                    presetReverb = null;
                    if (debugEnabled) e.printStackTrace();
                }
            }
            // Bands are read only after the equalizer has been configured, and the receiver check
            // runs last because it needs presetReverb's final state.
            initBands();
            updateVolumeReceiver();
        }
    }

    public String getBassBoostSettings() {
        return preferences.getString("KEY_BassBoostSettings", null);
    }

    public boolean isEffectsEnabled() {
        return preferences.getBoolean("KEY_EffectsEnabled", false);
    }

    public String getEqualizerSettings() {
        return preferences.getString("KEY_EqualizerSettings", null);
    }

    public boolean isUseControlPanel() {
        return useControlPanel;
    }

    public boolean isLoudnessEnhancerEnabled() {
        return preferences.getBoolean("KEY_LoudnessEnhancerEnabled", false);
    }

    public int getLoudnessEnhancerGain() {
        return preferences.getInt("KEY_LoudnessEnhancerSettings", 0);
    }

    /**
     * One row per equalizer band, identified by its index; it reads the equalizer field at each
     * call, so it uses whichever instance is current.
     */
    private class BandLevelSetting implements PreferenceItem {
        private final short bandIndex;

        public BandLevelSetting(short bandIndex) {
            this.bandIndex = bandIndex;
        }

        @Override
        public Preference createPreference(Resources resources) {
            String text = null;
            int[] range = null;
            try {
                range = equalizer.getBandFreqRange(bandIndex);
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            // Frequencies are reported in milliHertz
            if (range != null) {
                // A range of 60000 to 120000 mHz gives "60 Hz - 120 Hz"; an upper bound of 0 or 1
                // gives an open-ended label, and if both bounds are that small the center
                // frequency is used.
                if (range[1] > 1)
                    text = String.format("%1$s Hz - %2$s Hz", range[0] / 1000, range[1] / 1000);
                else if (range[0] > 1) text = String.format("%1$s Hz - \u221e", range[0] / 1000);
                else
                    try {
                        text = String.format("%1$s Hz", equalizer.getCenterFreq(bandIndex) / 1000);
                    } catch (Exception e) {
                        if (debugEnabled) e.printStackTrace();
                    }
            } else
                try {
                    text = String.format("%1$s Hz", equalizer.getCenterFreq(bandIndex) / 1000);
                } catch (Exception e) {
                    if (debugEnabled) e.printStackTrace();
                }

            // Last resort when neither range nor center frequency is readable, e.g. "Band 3".
            if (text == null)
                text = String.format("Band %1$s", bandIndex);

            SeekBarPreference pref = new SeekBarPreference(text);
            // Bounds come from bandLevelRange in millibels, so with the fallback range and scale
            // of 100 the bar spans -1500 to 1500, shown as -15 dB to 15 dB.
            pref.setMinValue(bandLevelRange[0]);
            pref.setMaxValue(bandLevelRange[1]);
            pref.setScale(100f);
            pref.setStore(this);
            pref.setSummary("%1$s dB");
            return pref;
        }

        @Override
        public void setValue(Object value) {
            applyLevel((Integer) value);
        }

        @Override
        public Integer getValue() {
            try {
                // Returns 0 when the equalizer is null or the call fails, which sits mid-range for
                // a symmetric level range.
                return (int) equalizer.getBandLevel(bandIndex);
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
            return 0;
        }

        public void applyLevel(Integer value) {
            try {
                // Narrowed to short; the bar's bounds come from bandLevelRange, itself a short
                // pair, so the value fits.
                equalizer.setBandLevel(bandIndex, value.shortValue());
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        }
    }
}

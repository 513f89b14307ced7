package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class ArrayIds
{
	public static final int presetReverbPresets = R.array.playback_preset_reverb_presets;
}

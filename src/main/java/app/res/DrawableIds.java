package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class DrawableIds
{
	public static final int audioEffects = R.drawable.playback_audio_effects;
}

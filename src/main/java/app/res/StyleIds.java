/*
 * Maps a colour index from 0 to 12 onto the thirteen accent styles and the thirteen primary styles
 * in R.style; the same index picks the same named colour in both sets, so one index chooses a
 * matching pair.
 */
package app.res;

public abstract class StyleIds
{
	/**
	 * Keep this list and the PrimaryColor list in the same order: AccentColor5 and PrimaryColor5
	 * are both Ruby, and moving one index without the other would pair different hues.
	 */
	public static final int AccentColor0 = R.style.AccentColorDarkSeaStyle;
	public static final int AccentColor1 = R.style.AccentColorMintStyle;
	public static final int AccentColor2 = R.style.AccentColorBlueGrayStyle;
	public static final int AccentColor3 = R.style.AccentColorBlueStyle;
	public static final int AccentColor4 = R.style.AccentColorPurpleStyle;
	public static final int AccentColor5 = R.style.AccentColorRubyStyle;
	public static final int AccentColor6 = R.style.AccentColorTealStyle;
	public static final int AccentColor7 = R.style.AccentColorOrangeStyle;
	public static final int AccentColor8 = R.style.AccentColorPinkStyle;
	public static final int AccentColor9 = R.style.AccentColorSilverStyle;
	public static final int AccentColor10 = R.style.AccentColorCamouflageStyle;
	public static final int AccentColor11 = R.style.AccentColorEbonyStyle;
	public static final int AccentColor12 = R.style.AccentColorNavyStyle;
	/**
	 * Indices here follow the accent list one to one, from DarkSea at 0 to Navy at 12.
	 */
	public static final int PrimaryColor0 = R.style.PrimaryColorDarkSeaStyle;
	public static final int PrimaryColor1 = R.style.PrimaryColorMintStyle;
	public static final int PrimaryColor2 = R.style.PrimaryColorBlueGrayStyle;
	public static final int PrimaryColor3 = R.style.PrimaryColorBlueStyle;
	public static final int PrimaryColor4 = R.style.PrimaryColorPurpleStyle;
	public static final int PrimaryColor5 = R.style.PrimaryColorRubyStyle;
	public static final int PrimaryColor6 = R.style.PrimaryColorTealStyle;
	public static final int PrimaryColor7 = R.style.PrimaryColorOrangeStyle;
	public static final int PrimaryColor8 = R.style.PrimaryColorPinkStyle;
	public static final int PrimaryColor9 = R.style.PrimaryColorSilverStyle;
	public static final int PrimaryColor10 = R.style.PrimaryColorCamouflageStyle;
	public static final int PrimaryColor11 = R.style.PrimaryColorEbonyStyle;
	public static final int PrimaryColor12 = R.style.PrimaryColorNavyStyle;
}

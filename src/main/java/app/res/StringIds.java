package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class StringIds
{
	public static final int serviceNotificationTitle = R.string.service_notification_title;
	public static final int stop = R.string.stop;
	public static final int microphoneCaptureText = R.string.microphone_capture_text;
	public static final int projectionCaptureText = R.string.projection_capture_text;
	public static final int microphoneStartError = R.string.microphone_start_error;
	public static final int projectionStartError = R.string.projection_start_error;
	public static final int analyzerOverrun = R.string.analyzer_overrun;
}

package debug;

/** Switches for diagnostics. */
public class DebugFlags
{
	/** Logs the errors that the app otherwise passes over. */
	public static boolean enabled = false;
}

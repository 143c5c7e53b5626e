/*
 * Holds the process-wide server IP and port that setup code reads.
 */
package selbeRex.mobile.android.setup;

public class SetupParam 
{
	public static boolean test = false;

	public static String IP = "203.0.113.10";
	public static String PORT = "6060";
}

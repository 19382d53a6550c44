/*
 * The application's name and version as the screen base hands them over at start; the About
 * screen shows the version.
 */
package app;

public final class AppInfo
{
	public static String name;
	public static String version;

	public AppInfo(String name, String version)
	{
		AppInfo.name = name;
		AppInfo.version = version;
	}
}

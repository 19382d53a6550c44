/*
 * Stage the application has reached: 0 while starting, 1 once the loading thread has begun
 * loading the pictures.
 */
package app;

public final class AppState
{
	public static int stage;
}

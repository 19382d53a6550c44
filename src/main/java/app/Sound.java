/*
 * Base class of SoundPlayer, which keeps all of its own state.
 */
package app;

public abstract class Sound
{
}

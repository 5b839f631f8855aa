/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.MIDIControl, which the
 * MicroEmulator 2.0.4 jars lack. It declares only the method SoundCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
	/** Sets the volume (0-127) of one MIDI channel (0-15). */
	void setChannelVolume(int channel, int volume);
}

/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.RateControl, which the
 * MicroEmulator 2.0.4 jars lack. It declares only the methods SoundCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control
{
	/** Sets the playback rate in milli-percent and returns the rate actually set. */
	int setRate(int millirate);

	/** Returns the lowest supported rate in milli-percent. */
	int getMinRate();

	/** Returns the highest supported rate in milli-percent. */
	int getMaxRate();
}

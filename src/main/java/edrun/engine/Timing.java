/*
 * Gives nanoTime timestamps; stop() records the current one in stopTime.
 */
package edrun.engine;

public class Timing {
	static long stopTime;

	public static long getTimeStamp() {
		return System.nanoTime();
	}

	public static void stop() {
		stopTime = getTimeStamp();
	}
}

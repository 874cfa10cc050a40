/*
 * Scan progress as a fraction of the volume's used space, for example 0.5 at half.
 */
package com.joanzapata.android.memorymap.events;

public class ParsingProgressEvent {

	public final float progress;

	public ParsingProgressEvent(float progress) {
		this.progress = progress;
	}

}

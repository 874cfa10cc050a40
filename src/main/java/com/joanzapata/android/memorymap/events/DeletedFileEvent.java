/*
 * Event with no data that signals a file deletion; get() returns a new instance.
 */
package com.joanzapata.android.memorymap.events;

public class DeletedFileEvent {

	public static DeletedFileEvent get() {
		return new DeletedFileEvent();
	}

}

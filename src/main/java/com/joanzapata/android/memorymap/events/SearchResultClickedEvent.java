/*
 * Event carrying the FileNode of a clicked search result, for subscribers to act on.
 */
package com.joanzapata.android.memorymap.events;

import com.joanzapata.android.memorymap.service.model.FileNode;

public class SearchResultClickedEvent {

	public final FileNode fileNode;

	public SearchResultClickedEvent(FileNode fileNode) {
		this.fileNode = fileNode;
	}

}

/*
 * Orders file entries by type code ascending, then by last-modified time, then by the name without
 * its extension, using the default-locale Collator.
 */
package com.dallevo.flashplayer.comparator;

import com.dallevo.flashplayer.entry.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class FileModifiedComparator implements Comparator<FileEntry>,
		Serializable {

	private static final long serialVersionUID = -344570275668311680L;

	// Newest first within the same type; ties broken by name.
	public int compare(FileEntry object1, FileEntry object2) {
		// The time test is reversed: if object1 has time 100 and object2 has time 200, the result
		// is 1, so the 200 entry sorts first.
		return (object1.getType() > object2.getType()) ? 1 : (object1
				.getType() < object2.getType()) ? -1 : (object1
				.getLastModified() < object2.getLastModified()) ? 1 : (object1
				.getLastModified() > object2.getLastModified()) ? -1 : Collator
				.getInstance().compare(object1.getName(), object2.getName());
	}
}

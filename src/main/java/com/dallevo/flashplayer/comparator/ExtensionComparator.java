package com.dallevo.flashplayer.comparator;

import com.dallevo.flashplayer.entry.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts by type first, then by extension; within the same type a null extension places that entry
 * first, and two null extensions are equal.
 */
public class ExtensionComparator implements Comparator<FileEntry>, Serializable {

	private static final long serialVersionUID = -6621307428725394584L;

	public int compare(FileEntry object1, FileEntry object2) {
		return (object1.getType() > object2.getType()) ? 1
				: (object1.getType() < object2.getType()) ? -1
						: (object1.getExt() == null) ? ((object2.getExt() == null) ? 0 : -1)
								: (object2.getExt() != null) ? Collator
										.getInstance().compare(
												object1.getExt(),
												object2.getExt()) : 1;
	}
}

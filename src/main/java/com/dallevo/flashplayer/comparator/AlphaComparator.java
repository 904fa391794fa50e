/*
 * Orders file entries for a listing by type code ascending, then by full name including the
 * extension, using the default-locale Collator.
 */
package com.dallevo.flashplayer.comparator;

import com.dallevo.flashplayer.entry.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class AlphaComparator implements Comparator<FileEntry>, Serializable {

	private static final long serialVersionUID = 4594614294437815372L;

	public int compare(FileEntry object1, FileEntry object2) {
		return (object1.getType() > object2.getType()) ? 1
				: (object1.getType() < object2.getType()) ? -1 : Collator
						.getInstance().compare(object1.getFullName(),
								object2.getFullName());
	}
}

/*
 * Orders file entries by ascending type code, then by length with larger entries first, and breaks
 * any remaining ties by title with the default-locale Collator.
 */
package sorting;

import filelist.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class SortBySizeComparator implements Comparator<FileEntry>, Serializable {
	private static final long serialVersionUID = -344570275668311680L;

	public int compare(FileEntry object1, FileEntry object2) {
		if (object1.getType() > object2.getType()) return 1;
		
		if (object1.getType() < object2.getType()) return -1;

		if (object1.getLength() < object2.getLength()) return 1;
		
		if (object1.getLength() > object2.getLength()) return -1;
		
		Collator collator = Collator.getInstance();
		return collator.compare(object1.getTitle(), object2.getTitle());
	}
}

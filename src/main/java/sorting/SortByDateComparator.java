/*
 * Orders file entries by ascending type code, then by lastModified with newer entries first, then
 * by title through the default-locale Collator, with null titles placed last.
 */
package sorting;

import filelist.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class SortByDateComparator implements Comparator<FileEntry>, Serializable {
	private static final long serialVersionUID = -344570275668311680L;

	public int compare(FileEntry object1, FileEntry object2) {
		if (object1.getType() > object2.getType()) return 1;
		
		if (object1.getType() < object2.getType()) return -1;

		if (object1.getLastModified() < object2.getLastModified()) return 1;
		
		if (object1.getLastModified() > object2.getLastModified()) return -1;
		
		Collator collator = Collator.getInstance();
		// If no Collator is returned, titles are compared with String.compareTo instead.
		if (collator == null) return object1.getTitle().compareTo(object2.getTitle());

		if (object1.getTitle() == null) return (object2.getTitle() == null) ? 0 : 1;
		
		if (object2.getTitle() == null) return -1;
			
		return collator.compare(object1.getTitle(), object2.getTitle());
	}
}

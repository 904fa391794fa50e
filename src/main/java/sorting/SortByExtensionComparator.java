/*
 * Orders file entries by ascending type code, then by typeLabel through the default-locale
 * Collator, with null labels first. All directories share the label "<DIR>", so they compare equal
 * here.
 */
package sorting;

import filelist.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class SortByExtensionComparator implements Comparator<FileEntry>, Serializable {
	private static final long serialVersionUID = -6621307428725394584L;

	public int compare(FileEntry object1, FileEntry object2) {
		if (object1.getType() > object2.getType()) return 1;

		if (object1.getType() < object2.getType()) return -1;
		
		if (object1.getTypeLabel() == null) {
			return (object2.getTypeLabel() == null) ? 0 : -1;
		}
		
		if (object2.getTypeLabel() == null) {
			return (object1.getTypeLabel() == null) ? 0 : 1;
		}
		
		return Collator.getInstance().compare(object1.getTypeLabel(),object2.getTypeLabel());
	}
}

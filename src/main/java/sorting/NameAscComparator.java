/*
 * Orders file entries by ascending type code, then by name, putting empty or null names before any
 * named entry.
 */
package sorting;

import android.text.TextUtils;

import filelist.FileEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class NameAscComparator implements Comparator<FileEntry>, Serializable {
	private static final long serialVersionUID = 4594614294437815372L;

	public int compare(FileEntry object1, FileEntry object2) {
		if (object1.getType() > object2.getType()) return 1;
		
		if (object1.getType() < object2.getType()) return -1;

		if (TextUtils.isEmpty(object1.getName())) {
			return TextUtils.isEmpty(object2.getName()) ? 0 : -1;
		}
		
		if (TextUtils.isEmpty(object2.getName())) return 1;
		
		// The default-locale Collator orders names by locale rules rather than by raw char values.
		return Collator.getInstance().compare(object1.getName(), object2.getName());
	}
}

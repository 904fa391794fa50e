package com.dallevo.flashplayer.entry;

import android.content.Context;
import android.text.format.Formatter;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a shown post. The type is the row's view type: 0 title, 1 content, 2 thumbnail,
 * 3 file, 4 comment, 5 buttons.
 */
@Getter
@Setter
public class BoardShowEntry {
	private final int type;
	private int id;
	private String title;
	private String userName;
	private String regDate;
	private String content;
	private int commentId;
	private int downloadCount;
	private String fileName;
	private String downloadURL;
	private String thumbnailURL;
	private String mime;
	private long fileSize;
	private String fileSizeString;

	public BoardShowEntry(int type) {
		this.type = type;
	}

	public void setFileSize(Context context, long fileSize) {
		this.fileSize = fileSize;
		this.fileSizeString = Formatter.formatShortFileSize(context, fileSize);
	}
}

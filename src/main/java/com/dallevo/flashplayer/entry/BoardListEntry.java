package com.dallevo.flashplayer.entry;

import lombok.Getter;
import lombok.Setter;

/**
 * One post of the board list: the fields the server sends and the texts the list row shows.
 */
@Getter
@Setter
public class BoardListEntry {
	private final int type;
	private int id;
	private String title;
	private String userName;
	private int readCount;
	private int commentCount;
	private int voteCount;
	private int blamedCount;
	private int thumbnailId;
	private String thumbnailURL;
	private String mime;
	private String regDate;
	private String textTitle;
	private String textDescription;
	private String textDescriptionSub;

	public BoardListEntry(int type) {
		this.type = type;
	}
}

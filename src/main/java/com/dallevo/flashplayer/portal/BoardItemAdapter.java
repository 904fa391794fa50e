package com.dallevo.flashplayer.portal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** BoardList's rows: the title with its comment count over the counts, the user and the date. */
public class BoardItemAdapter extends ArrayAdapter<BoardItem> {

	public BoardItemAdapter(Context context, List<BoardItem> items) {
		super(context, android.R.layout.simple_list_item_2, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BoardItem item = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getTitle() + " [" + item.getCommentCount() + "]");
		((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getCountText() + " / " + item.getUserName() + " / "
				+ item.getDateCreated());
		return convertView;
	}
}

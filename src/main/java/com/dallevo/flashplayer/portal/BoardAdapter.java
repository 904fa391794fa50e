package com.dallevo.flashplayer.portal;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevo.flashplayer.R;

/**
 * BoardShow's rows by item type: 0 the content as HTML, 1 the date, 2 and 4 the comments and
 * attachments headings, 3 a comment over its user and date, 5 an attachment with its thumbnail,
 * size and downloads.
 */
public class BoardAdapter extends ArrayAdapter<BoardItem> {

	public BoardAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BoardItem item = getItem(position);
		int layout = item.getType() == 5 ? android.R.layout.activity_list_item
				: item.getType() == 1 || item.getType() == 3 ? android.R.layout.simple_list_item_2
				: android.R.layout.simple_list_item_1;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		TextView text1 = convertView.findViewById(android.R.id.text1);
		switch (item.getType()) {
		case 0:
			text1.setText(Html.fromHtml(item.getContent() != null ? item.getContent() : ""));
			break;
		case 1:
			text1.setText(item.getLabel());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getContent());
			break;
		case 3:
			text1.setText(item.getContent());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getLabel() + " / " + item.getDisplayText());
			break;
		case 5:
			text1.setText(item.getContent() + " (" + item.getDisplayText() + ") " + item.getLabel());
			ImageView icon = convertView.findViewById(android.R.id.icon);
			if (item.getThumbnail() != null) {
				icon.setImageBitmap(item.getThumbnail());
			} else {
				icon.setImageResource(R.drawable.swf_new_quad);
			}
			break;
		default:
			text1.setText(item.getContent());
		}
		return convertView;
	}
}

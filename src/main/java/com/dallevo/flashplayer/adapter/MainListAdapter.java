/*
 * Shows ListItem entries as ordinary rows (type 0, list_item_1) or section separators (type 1,
 * list_separator), and getType selects both the layout and how the row is bound. Only ordinary
 * rows show a title with an optional description and can be selected; separators show just their
 * title. An ordinary row hides its divider when it is the last row or when the next item is a
 * separator, so dividers never run into a section heading.
 */
package com.dallevo.flashplayer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import filelist.ListItem;

public class MainListAdapter extends ArrayAdapter<ListItem> {
	
	private LayoutInflater mInflater;

	public MainListAdapter(Context context) {
		super(context, R.layout.list_item_1);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns true only for type 0; separators and any other type cannot be clicked.
		return getItem(position).getType() == 0 ? true : (getItem(position).getType() == 1 ? false : false);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			if (type == 0) {
				convertView = mInflater.inflate(R.layout.list_item_1, null);
				holder.picture = (ImageView) convertView.findViewById(R.id.list_item_picture);
				holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
				holder.description = (TextView) convertView.findViewById(R.id.list_item_description);
				holder.descriptionSub = (TextView) convertView.findViewById(R.id.list_item_description_sub);
				holder.status = (TextView) convertView.findViewById(R.id.list_item_status);
				holder.seperator = convertView.findViewById(R.id.list_item_seperator);
			} else if (type == 1) {
				convertView = mInflater.inflate(R.layout.list_separator, null);
				holder.title = (TextView) convertView.findViewById(R.id.separator_text);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ListItem item = getItem(position);
		
		if (type == 0) {
			holder.picture.setVisibility(View.GONE);
			holder.title.setText(item.getTitle());
			// An empty or null description hides its view instead of leaving a blank line.
			if (TextUtils.isEmpty(item.getDescription())) {
				holder.description.setVisibility(View.GONE);
			} else {
				holder.description.setVisibility(View.VISIBLE);
				holder.description.setText(item.getDescription());
			}
			holder.status.setText(null);
			holder.status.setVisibility(View.GONE);
			holder.descriptionSub.setVisibility(View.GONE);
			
			if (position == getCount() - 1 ) {
				holder.seperator.setVisibility(View.GONE);
			} else {
				// Reading position + 1 stays within range because the last position was handled by
				// the branch above.
				if (getItem(position + 1).getType() == 1) {
					holder.seperator.setVisibility(View.GONE);
				} else {
					holder.seperator.setVisibility(View.VISIBLE);
				}
			}
		} else if (type == 1) {
			holder.title.setText(item.getTitle());
		}
		return convertView;
	}
	
	/**
	 * Separator rows fill only the title field; the other fields stay null and are read only for
	 * type 0 rows.
	 */
	private static class ViewHolder {
		View seperator;
		TextView description;
		TextView descriptionSub;
		ImageView picture;
		TextView status;
		TextView title;
		}

}

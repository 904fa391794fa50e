/*
 * Binds BoardListEntry items to rows of the list_item_1 layout, and reuses each inflated row
 * through a ViewHolder kept in the view's tag. For each row, getView fills the title and two
 * description lines and hides the status text. It then picks the picture by MIME type: images load
 * through the Universal Image Loader singleton with the shared display options, Flash entries get
 * the app icon, and all other entries get no picture. Only the last row hides its divider.
 */
package com.dallevo.flashplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.entry.BoardListEntry;
import com.dallevo.flashplayer.util.DallevoServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BoardListAdapter extends ArrayAdapter<BoardListEntry> {
	
	/**
	 * Built once per adapter and passed to every displayImage call. The empty_photo drawable
	 * stands in while loading, on failure and for an empty URI, and loaded images are cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions options;
	private final LayoutInflater mInflater;
	
	public BoardListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.empty_photo)
			.showImageOnLoading(R.drawable.empty_photo)
			.showImageOnFail(R.drawable.empty_photo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		
		// A null convertView means there is no row to recycle, so the layout is inflated and its
		// child views are cached in a new holder. A recycled row gets its holder back from the
		// tag, which avoids repeating the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_1, parent, false);
			
			holder = new ViewHolder();

			holder.picture = (ImageView) convertView.findViewById(R.id.list_item_picture);
			holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.description = (TextView) convertView.findViewById(R.id.list_item_description);
			holder.descriptionSub = (TextView) convertView.findViewById(R.id.list_item_description_sub);
			holder.status = (TextView) convertView.findViewById(R.id.list_item_status);
			holder.seperator = convertView.findViewById(R.id.list_item_seperator);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		BoardListEntry b = getItem(position);
		
		holder.title.setText(b.getTextTitle());
		holder.status.setVisibility(View.GONE);
		holder.description.setText(b.getTextDescriptionSub());
		holder.descriptionSub.setText(b.getTextDescription());
		
		if (b.getMime() != null && b.getMime().startsWith("image")) {
			try {
				// Thumbnail ids below 22996 request the showThumbnail200 path and all other ids
				// request showThumbnail400. For example, id 100 gives the server URL plus
				// "/attachedFile/showThumbnail200/100", which is URL-decoded as UTF-8 before it is
				// loaded.
				if (b.getThumbnailId() < 22996) {
					ImageLoader.getInstance().displayImage(URLDecoder.decode(DallevoServer.getServerURL() + "/attachedFile/showThumbnail200/" + b.getThumbnailId(),"UTF-8"), holder.picture, options);
				} else {
					ImageLoader.getInstance().displayImage(URLDecoder.decode(DallevoServer.getServerURL() + "/attachedFile/showThumbnail400/" + b.getThumbnailId(),"UTF-8"), holder.picture, options);
				}
			} catch (UnsupportedEncodingException e) {
			}
		} else if (b.getMime() != null && b.getMime().equals("application/x-shockwave-flash")) {
			// The pending load is cancelled first so that a download started for this recycled
			// view's earlier image cannot replace the app icon when it finishes.
			ImageLoader.getInstance().cancelDisplayTask(holder.picture);
			holder.picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.app_icon));
		} else {
			// Any other mime shows no picture, as a new row does, so a recycled row never keeps an
			// old thumbnail.
			ImageLoader.getInstance().cancelDisplayTask(holder.picture);
			holder.picture.setImageDrawable(null);
		}
		
		// Every other row turns its divider back on, because a recycled view may have been hidden
		// while it was the last row.
		if (position == getCount() - 1) {
			holder.seperator.setVisibility(View.GONE);
		} else {
			holder.seperator.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private static class ViewHolder {
		View seperator;
		TextView description;
		TextView descriptionSub;
		ImageView picture;
		TextView status;
		TextView title;
		}
	
}

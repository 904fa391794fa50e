/*
 * Renders a board post's detail as a list of BoardShowEntry rows of six kinds, chosen by the
 * entry's type value: 0 header with title, author and date, 1 HTML body, 2 attachment thumbnail, 3
 * file with size and download count, 4 comment, 5 voting buttons. getItemViewType returns that
 * type, so the list recycles a view only into a row with the same layout. getView inflates and
 * binds the matching layout through a ViewHolder whose fields are filled only for that layout.
 * Clicks on the good and bad buttons pass the entry id to the OnShowAdapterListener given at
 * construction.
 */
package com.dallevo.flashplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.entry.BoardShowEntry;
import com.dallevo.flashplayer.util.DallevoServer;
import com.fennenia.log.L;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BoardShowAdapter extends ArrayAdapter<BoardShowEntry> {
	
	/**
	 * Callback for the voting buttons of a type 5 row; each method receives the id of the entry
	 * bound to that row.
	 */
	public static interface OnShowAdapterListener {
		void onClickGood(int id);
		void onClickBad(int id);
	}
	
	private final LayoutInflater mInflater;
	private DisplayImageOptions options;
	private OnShowAdapterListener mOnShowAdapterListener;
	
	public BoardShowAdapter(Context context, int textViewResourceId, OnShowAdapterListener l) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		mOnShowAdapterListener = l;
		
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
	public boolean isEnabled(int position) {
		// Only thumbnail (2), file (3) and comment (4) rows can be clicked or selected. Header,
		// content and button rows return false, and so does any type outside 0 to 5.
		return getItem(position).getType() == 2 ? true : (
				getItem(position).getType() == 3 ? true : (getItem(position).getType() == 4 ? true : false));
	}
	
	/**
	 * getItemViewType must return values from 0 to this count minus one, so adding a row type
	 * means raising this count and adding branches in getView.
	 */
	@Override
	public int getViewTypeCount() {
		// view types 0 to 5
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final ViewHolder holder;
		
		// Each branch fills only the holder fields its layout has and leaves the rest null. The
		// binding code below reads only the fields for the same type, and views are recycled only
		// within one view type, which keeps holder and type matched.
		if (convertView == null) {
			holder = new ViewHolder();

			if (type == 0) {
				convertView = mInflater.inflate(R.layout.list_item_1, parent, false);
				holder.picture = (ImageView) convertView.findViewById(R.id.list_item_picture);
				holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
				holder.description = (TextView) convertView.findViewById(R.id.list_item_description);
				holder.descriptionSub = (TextView) convertView.findViewById(R.id.list_item_description_sub);
				holder.status = (TextView) convertView.findViewById(R.id.list_item_status);
			} else if (type == 1) {
				convertView = mInflater.inflate(R.layout.list_board_show_content_item, parent, false);
				holder.content = (TextView) convertView.findViewById(R.id.list_item_content);
				holder.description = (TextView) convertView.findViewById(R.id.list_item_description);
				holder.descriptionSub = (TextView) convertView.findViewById(R.id.list_item_description_sub);
			} else if (type == 2) {
				convertView = mInflater.inflate(R.layout.list_board_show_thumbnail_item, parent, false);
				holder.picture = (ImageView) convertView.findViewById(R.id.list_item_picture);
			} else if (type == 3) {
				convertView = mInflater.inflate(R.layout.list_board_show_file_item, parent, false);
				holder.description = (TextView) convertView.findViewById(R.id.list_item_description);
				holder.descriptionSub = (TextView) convertView.findViewById(R.id.list_item_description_sub);
			} else if (type == 4) {
				convertView = mInflater.inflate(R.layout.list_board_show_comment_item, parent, false);
				holder.picture = (ImageView) convertView.findViewById(R.id.list_item_picture);
				holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
				holder.description = (TextView) convertView.findViewById(R.id.list_item_description);
				holder.content = (TextView) convertView.findViewById(R.id.list_item_content);
			} else if (type == 5) {
				convertView = mInflater.inflate(R.layout.list_board_show_button_item, parent, false);
				holder.button1 = (Button) convertView.findViewById(R.id.list_item_button_1);
				holder.button2 = (Button) convertView.findViewById(R.id.list_item_button_2);
				holder.button3 = (Button) convertView.findViewById(R.id.list_item_button_3);
				holder.button4 = (Button) convertView.findViewById(R.id.list_item_button_4);
			}
			
			// The divider is looked up for every layout because the last-row check at the end of
			// getView applies to all types.
			holder.seperator = convertView.findViewById(R.id.list_item_seperator);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final BoardShowEntry b = getItem(position);
		
		if (type == 0) {
			holder.title.setText(b.getTitle());
			
			holder.description.setText(b.getUserName());
			holder.descriptionSub.setText(b.getRegDate());
			holder.status.setVisibility(View.GONE);
			holder.picture.setVisibility(View.GONE);
		} else if (type == 1) {
			// Content is stored as HTML, so Html.fromHtml turns its tags into styled text instead
			// of showing them as raw markup.
			holder.content.setText(Html.fromHtml(b.getContent()));
			holder.description.setVisibility(View.GONE);
			holder.descriptionSub.setVisibility(View.GONE);
		} else if (type == 2) {
			if (b.getMime() != null && b.getMime().startsWith("image")) {
				try {
					// The thumbnail URL is relative: it is appended to the server base URL, and
					// the whole string is URL-decoded as UTF-8. Glide then loads it center-cropped
					// with a cross-fade, shows empty_photo until the image arrives, and caches the
					// source image on disk.
					String url = URLDecoder.decode(DallevoServer.getServerURL() + b.getThumbnailURL().toString(), "UTF-8");
						
					Glide.with(getContext())
						.load(url)
						.centerCrop()
						.crossFade()
						.placeholder(R.drawable.empty_photo)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.into(holder.picture);
				} catch (UnsupportedEncodingException e) {
				}
			} else if (b.getMime() != null && b.getMime().equals("application/x-shockwave-flash")) {
				// Clears any Glide load still pending for this recycled view so it cannot overwrite
				// the icon set here.
				Glide.clear(holder.picture);
				holder.picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.app_icon));
			} else {
				// Attachments that are neither images nor Flash show empty_photo. The Glide load
				// is cleared first for the same reason as in the Flash branch.
				Glide.clear(holder.picture);
				holder.picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.empty_photo));
			}
			holder.picture.setVisibility(View.VISIBLE);
		} else if (type == 3) {
			holder.description.setText(b.getFileName());
			holder.descriptionSub.setText(b.getFileSizeString() + " / " + getContext().getString(R.string.total_downloads) + " " + b.getDownloadCount());
		} else if (type == 4) {
			holder.title.setText(b.getUserName());
			holder.description.setText(b.getRegDate());
			holder.content.setText(Html.fromHtml(b.getContent()));
			
			// Comment rows never show a picture, so the picture view is hidden on every bind.
			holder.picture.setVisibility(View.GONE);
		} else if (type == 5) {
			// Only the first and fourth buttons are used, for good and bad; the middle two are
			// hidden on every bind.
			holder.button1.setVisibility(View.VISIBLE);
			holder.button2.setVisibility(View.GONE);
			holder.button3.setVisibility(View.GONE);
			holder.button4.setVisibility(View.VISIBLE);
			
			holder.button1.setText(R.string.good);
			// New listeners are set on each bind, so a recycled row reports the id of the entry
			// now at this position, captured through the final variable b.
			holder.button1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					L.v("onClick() id=" + b.getId());
					mOnShowAdapterListener.onClickGood(b.getId());
				}
			});
			
			holder.button4.setText(R.string.bad);
			holder.button4.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					L.v("onClick() id=" + b.getId());
					mOnShowAdapterListener.onClickBad(b.getId());
				}
			});
		}
		
		// The last row hides its divider, and every other row shows it again in case its recycled
		// view had hidden it.
		if (position == getCount() - 1) {
			holder.seperator.setVisibility(View.GONE);
		} else {
			holder.seperator.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Holds the views of all six layouts combined. Each holder has only its own row type's fields
	 * set, so only getView's branch for that type may read it.
	 */
	private static class ViewHolder {
		Button button1;
		Button button2;
		Button button3;
		Button button4;
		TextView content;
		TextView title;
		TextView description;
		TextView descriptionSub;
		View seperator;
		ImageView picture;
		TextView status;
	}
}

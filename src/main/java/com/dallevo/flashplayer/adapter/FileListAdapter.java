/*
 * Lists FileEntry items in list_item_1 rows that show the name, size and date, and extension, with
 * a picture chosen by MIME type. Image files load their own content through Universal Image
 * Loader, and Flash files show the app icon. Other files that have a MIME type get the icon of the
 * activity that would open them, looked up off the main thread by a LoadFileInfoTask held in the
 * row's ViewHolder. Files with no MIME type hide the picture. Rebinding a row cancels its earlier
 * task and image load, so results for a previous item do not land on it.
 */
package com.dallevo.flashplayer.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.entry.FileEntry;
import com.fennenia.log.L;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileListAdapter extends ArrayAdapter<FileEntry> {
	
	private DisplayImageOptions options;
	private final LayoutInflater mInflater;

	private static class ViewHolder {
		View seperator;
		TextView title;
		TextView description;
		TextView descriptionSub;
		ImageView picture;
		TextView status;
		/**
		 * The icon lookup last started for this row, kept so that the next bind of the row can
		 * cancel it.
		 */
		LoadFileInfoTask loadFileInfoTask;
	}
	
	// Icon lookups run on at most three background threads shared by all rows of every adapter.
	private static final ExecutorService executors = Executors.newFixedThreadPool(3);

    public FileListAdapter(Context context, int textViewResourceId) {
    	super(context, textViewResourceId);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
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
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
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
        
        final FileEntry item = getItem(position);
        
        // Cancels the previous row's lookup whatever the new row's type, so an older result
        // cannot land on this row.
        if (holder.loadFileInfoTask != null)
        	holder.loadFileInfoTask.cancel(true);
        // For an image file, the file's own URI string is the image source, so the row shows the
        // file's content as its picture.
        if (item.getMIME() != null && item.getMIME().startsWith("image")) {
        	ImageLoader.getInstance().displayImage(item.getUriString(), holder.picture, options);
        	holder.picture.setVisibility(View.VISIBLE);
        } else if (item.getMIME() != null && item.getMIME().equals("application/x-shockwave-flash")) {
       		ImageLoader.getInstance().cancelDisplayTask(holder.picture);
        	holder.picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.app_icon));
        	holder.picture.setVisibility(View.VISIBLE);
        } else if (item.getMIME() != null) {
       		ImageLoader.getInstance().cancelDisplayTask(holder.picture);
        	// A new task is created on each bind because an AsyncTask can be executed only once.
        	holder.loadFileInfoTask = new LoadFileInfoTask(holder.picture);
        	
        	// On Honeycomb and later, tasks run on the shared three-thread pool so that several
        	// lookups proceed in parallel; older releases use plain execute().
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		holder.loadFileInfoTask.executeOnExecutor(executors, item);
        	else
        		holder.loadFileInfoTask.execute(item);
        } else {
       		ImageLoader.getInstance().cancelDisplayTask(holder.picture);
        	// With no MIME type, the entry's own icon is set but the picture view is removed from
        	// the layout.
        	holder.picture.setImageDrawable(item.getIcon());
        	holder.picture.setVisibility(View.GONE);
        }
        	
        holder.title.setText(item.getName());
        holder.description.setText(item.getSizeString() + " | " + item.getDateString());
        holder.description.setVisibility(View.VISIBLE);
        holder.descriptionSub.setVisibility(View.VISIBLE);
        holder.descriptionSub.setText(item.getExt());
        holder.status.setVisibility(View.GONE);
        
		// The last row's divider becomes INVISIBLE rather than GONE, so it still takes up its
		// space in the layout.
		if (position == getCount() - 1) {
			holder.seperator.setVisibility(View.INVISIBLE);
		} else {
			holder.seperator.setVisibility(View.VISIBLE);
		}
        
        return convertView;
    }
	
    /**
     * Finds the icon of the activity that would handle an ACTION_VIEW intent for the entry's MIME
     * type. The picture is hidden before the lookup, shown only when an icon is found, and
     * otherwise removed from the layout.
     */
    class LoadFileInfoTask extends AsyncTask<FileEntry, Void, Drawable> {
    	private ImageView mImageView;
    	
		public LoadFileInfoTask(ImageView v) {
			mImageView = v;
		}

		@Override
		protected void onPreExecute() {
			mImageView.setVisibility(View.INVISIBLE);
		}
    	
		@Override
		protected Drawable doInBackground(FileEntry... item) {
			Drawable icon = null;
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        // Only a MIME type is set, with no data URI, so activities are resolved by type alone.
	        intent.setType(item[0].getMIME());
	        
	        ResolveInfo ri = getContext().getPackageManager().resolveActivity(intent, 0);
	        L.v(item[0].getFullName() + " ri=" + ri);
	        
	        if (ri != null) {
	        	// When the resolved info has a match value of 0, the installed activities are
	        	// queried. If any exist, the first one's icon is returned; if none exist, the
	        	// resolved info's own icon is used.
	        	if (ri.match == 0) {
	        		L.v("no match activity! qeury...");
	        		List<ResolveInfo> rl = getContext().getPackageManager().queryIntentActivities(intent, 0);
	        		if (rl.size() > 0) {
	        			L.v("new resolveInfo! ri=" + rl.get(0) + " size="+ rl.size());
	        			return rl.get(0).loadIcon(getContext().getPackageManager());
	        		}
		        }
	        	
	        	icon = ri.loadIcon(getContext().getPackageManager());
	        }
			
			// Null when no activity resolves, which onPostExecute treats as no icon.
			return icon;
		}

		@Override
		protected void onPostExecute(Drawable icon) {
			if (icon != null) {
				mImageView.setImageDrawable(icon);
				mImageView.setVisibility(View.VISIBLE);
			} else {
				mImageView.setVisibility(View.GONE);
			}
		}
    	
    }
}

/*
 * Binds FileEntry rows into list_item_1 views and picks each icon by MIME type. Image types go
 * through the shared image loader with a placeholder and caching, and the flash type gets the
 * bundled app icon. Any other known type gets the icon of an activity that can view it, found on a
 * background task, while a null type hides the icon. Each row's ViewHolder also keeps its running
 * IconLoadTask, so a recycled row cancels the old lookup before starting a new one.
 */
package ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import log.Logger;
import filelist.FileEntry;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    // Three threads are shared by all row icon lookups of every adapter, so a fast scroll cannot
    // start an unbounded number of package manager queries, and a new adapter adds no threads.
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * The same empty_photo placeholder shows while an image loads, when the path is empty and when
     * loading fails, and decoded images are cached both in memory and on disk.
     */
    private DisplayImageOptions displayOptions;

    public AppListAdapter(Context context, int resource) {
        super(context, resource);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Fills one row's ImageView from a package manager lookup off the main thread, and only the
     * first entry passed to execute is used. The view is INVISIBLE while the lookup runs, VISIBLE
     * on success and GONE when nothing was found. A cancelled task never reaches onPostExecute, so
     * it leaves the view for the next bind to set.
     */
    class IconLoadTask extends AsyncTask<FileEntry, Void, Drawable> {
        private ImageView imageView;

        public IconLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            this.imageView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Drawable doInBackground(FileEntry... files) {
            return loadIcon(files);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            applyIcon(drawable);
        }

        protected void applyIcon(Drawable drawable) {
            if (drawable != null) {
                this.imageView.setImageDrawable(drawable);
                this.imageView.setVisibility(View.VISIBLE);
                return;
            }
            this.imageView.setVisibility(View.GONE);
        }

        // Looks up the icon of an activity that can view the entry's MIME type.
        protected Drawable loadIcon(FileEntry... files) {
            ResolveInfo ri;
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // The read URI permission flag, which some viewers need before they match.
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.setType(files[0].getMimeType());
            try {
                // A NullPointerException from the lookup is logged and then handled the same way
                // as no result.
                ri = AppListAdapter.this.getContext().getPackageManager().resolveActivity(viewIntent, 0);
            } catch (NullPointerException e) {
                Logger.logException(e);
                ri = null;
            }
            // With no result, or one whose match value is 0, the first activity from the full
            // query wins. For example, if ri is null and the query is empty, both branches are
            // skipped, null is returned and applyIcon sets the view GONE.
            if (ri == null || ri.match == 0) {
                List<ResolveInfo> resolveInfos = AppListAdapter.this.getContext()
                        .getPackageManager()
                        .queryIntentActivities(viewIntent, 0);
                if (resolveInfos.size() > 0) {
                    Logger.logMessage("new resolveInfo! ri=" + resolveInfos.get(0)
                            + " size=" + resolveInfos.size());
                    return resolveInfos.get(0).loadIcon(AppListAdapter.this.getContext()
                            .getPackageManager());
                }
            }
            // Reached with a non-null ri only when its match was nonzero or the full query found
            // nothing.
            if (ri != null) {
                Logger.logMessage("no match activity! qeury...");
                return ri.loadIcon(AppListAdapter.this.getContext()
                        .getPackageManager());
            }
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_1, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.list_item_picture);
            holder.title = (TextView) view.findViewById(R.id.list_item_title);
            holder.description = (TextView) view.findViewById(R.id.list_item_description);
            holder.subtitle = (TextView) view.findViewById(R.id.list_item_description_sub);
            holder.status = (TextView) view.findViewById(R.id.list_item_status);
            holder.separator = view.findViewById(R.id.list_item_seperator);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        FileEntry entry = (FileEntry) getItem(position);
        if (holder.iconTask != null) {
            // A recycled row may still have a lookup running for its old entry; cancelling it
            // keeps that result from landing on the new entry, whatever its type.
            holder.iconTask.cancel(true);
        }
        // Image types use the image loader, the flash type gets the bundled icon, any other
        // non-null type starts a lookup, and a null type sets the entry's own icon but hides the
        // view. Every non-image branch first cancels the loader's pending display on this view, so
        // an earlier image load cannot replace the new icon.
        if (entry.getMimeType() == null || !entry.getMimeType().startsWith("image")) {
            if (entry.getMimeType() == null || !entry.getMimeType().equals("application/x-shockwave-flash")) {
                if (entry.getMimeType() != null) {
                    ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                    holder.iconTask = new IconLoadTask(holder.icon);
                    // Lookups run on the shared pool of three instead of AsyncTask's default
                    // serial executor, so several rows resolve at once.
                    holder.iconTask.executeOnExecutor(executor, entry);
                } else {
                    ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                    holder.icon.setImageDrawable(entry.getIcon());
                    holder.icon.setVisibility(View.GONE);
                }
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.app_icon));
                holder.icon.setVisibility(View.VISIBLE);
            }
        } else {
            // Any IconLoadTask cancelled above never reaches onPostExecute, so it cannot hide or
            // replace this image.
            ImageLoader.getInstance().displayImage(entry.getDecodedPath(), holder.icon, this.displayOptions);
            holder.icon.setVisibility(View.VISIBLE);
        }
        holder.title.setText(entry.getTitle());
        // String concatenation turns a null summary or detail into the text "null".
        holder.description.setText(entry.getSummary() + " | " + entry.getDetail());
        holder.description.setVisibility(View.VISIBLE);
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(entry.getTypeLabel());
        holder.status.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the separator's space on the last row, so that row lays
        // out with the same height as the others.
        if (position == getCount() - 1) {
            holder.separator.setVisibility(View.INVISIBLE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Child views of one row, stored as its tag at inflation. iconTask is the latest lookup
     * started for this row, kept so the next bind can cancel it.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView description;
        View separator;
        TextView status;
        TextView subtitle;
        TextView title;
        IconLoadTask iconTask;

        private ViewHolder() {
        }
    }
}

/*
 * Shows SwfEntry values in two row kinds chosen by each entry's type. Type 1 is a selectable entry
 * in list_item_1 with a title and an optional description, and type 2 is a disabled header in
 * list_separator. Only these two types are inflated and bound. A recycled view always comes back
 * for the same type, so the holder stored in its tag matches its layout.
 */
package ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import filelist.SwfEntry;

public class SectionListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;

    public SectionListAdapter(Context context) {
        super(context, R.layout.list_item_1);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The list uses this value directly as its recycler index, so it must stay below
        // getViewTypeCount.
        return ((SwfEntry) getItem(position)).getType();
    }

    // View types used here are 1 (item) and 2 (separator), so the count must cover index 2.
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemViewHolder holder;
        int type = getItemViewType(position);
        if (view == null) {
            holder = new ItemViewHolder();
            if (type == 1) {
                // Inflating without a parent means the layout's root layout parameters from XML
                // are not applied.
                view = this.inflater.inflate(R.layout.list_item_1, null);
                holder.icon = (ImageView) view.findViewById(R.id.list_item_picture);
                holder.title = (TextView) view.findViewById(R.id.list_item_title);
                holder.description = (TextView) view.findViewById(R.id.list_item_description);
                holder.subtitle = (TextView) view.findViewById(R.id.list_item_description_sub);
                holder.status = (TextView) view.findViewById(R.id.list_item_status);
                holder.separator = view.findViewById(R.id.list_item_seperator);
            } else if (type == 2) {
                view = this.inflater.inflate(R.layout.list_separator, null);
                holder.title = (TextView) view.findViewById(R.id.separator_text);
            }
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        SwfEntry entry = (SwfEntry) getItem(position);
        if (type == 1) {
            holder.icon.setVisibility(View.GONE);
            holder.title.setText(entry.getTitle());
            if (TextUtils.isEmpty(entry.getDescription())) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(entry.getDescription());
            }
            holder.status.setText(null);
            holder.status.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
            // An entry hides its divider on the last row and directly above a header. For example,
            // types [1,2,1,1] hide it on row 0, show it on row 2 and hide it on row 3. Checking
            // the last position first keeps getItem(position + 1) inside the list.
            if (position == getCount() - 1) {
                holder.separator.setVisibility(View.GONE);
            } else if (((SwfEntry) getItem(position + 1)).getType() == 2) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }
        } else if (type == 2) {
            holder.title.setText(entry.getTitle());
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 1 entries can be clicked; headers and every other type are disabled.
        if (((SwfEntry) getItem(position)).getType() == 1) {
            return true;
        }
        if (((SwfEntry) getItem(position)).getType() == 2) {
            return false;
        }
        return false;
    }

    /**
     * Header rows fill only title and leave the other fields null; those fields are read only when
     * binding a type 1 row.
     */
    private static class ItemViewHolder {
        TextView description;
        ImageView icon;
        View separator;
        TextView status;
        TextView subtitle;
        TextView title;

        private ItemViewHolder() {
        }
    }
}

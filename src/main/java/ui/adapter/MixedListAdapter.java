/*
 * Shows ListItem values in two row kinds chosen by each item's type. Type 0 is a selectable entry
 * in list_item_1 with a title and an optional description, and type 1 is a disabled section header
 * in list_separator. The type decides both which layout is inflated and how it is bound. The list
 * only hands back a recycled view of the same type, so each row's holder matches its layout.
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
import filelist.ListItem;

public class MixedListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;

    public MixedListAdapter(Context context) {
        super(context, R.layout.list_item_1);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The list indexes its recycled views by this value, so getType must return 0 or 1, below
        // getViewTypeCount.
        return ((ListItem) getItem(position)).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemViewHolder holder;
        int type = getItemViewType(position);
        if (view == null) {
            holder = new ItemViewHolder();
            if (type == 0) {
                // Inflating without a parent means the layout's root layout parameters from XML
                // are not applied.
                view = this.inflater.inflate(R.layout.list_item_1, null);
                holder.icon = (ImageView) view.findViewById(R.id.list_item_picture);
                holder.title = (TextView) view.findViewById(R.id.list_item_title);
                holder.description = (TextView) view.findViewById(R.id.list_item_description);
                holder.subtitle = (TextView) view.findViewById(R.id.list_item_description_sub);
                holder.status = (TextView) view.findViewById(R.id.list_item_status);
                holder.separator = view.findViewById(R.id.list_item_seperator);
            } else if (type == 1) {
                view = this.inflater.inflate(R.layout.list_separator, null);
                holder.title = (TextView) view.findViewById(R.id.separator_text);
            }
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        ListItem entry = (ListItem) getItem(position);
        if (type == 0) {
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
            // types [0,0,1,0] show it on row 0 and hide it on rows 1 and 3. Checking the last
            // position first keeps getItem(position + 1) inside the list.
            if (position == getCount() - 1) {
                holder.separator.setVisibility(View.GONE);
            } else if (((ListItem) getItem(position + 1)).getType() == 1) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }
        } else if (type == 1) {
            holder.title.setText(entry.getTitle());
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only entries can be clicked; headers and any other type are disabled.
        if (((ListItem) getItem(position)).getType() == 0) {
            return true;
        }
        if (((ListItem) getItem(position)).getType() == 1) {
            return false;
        }
        return false;
    }

    /**
     * Header rows fill only title and leave the other fields null; those fields are read only when
     * binding a type 0 row.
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

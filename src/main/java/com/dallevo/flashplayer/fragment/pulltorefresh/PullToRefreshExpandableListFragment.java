/*
 * Supplies the list-based base fragment with an expandable pull-to-refresh list, built on the
 * fragment's activity, which the base inserts in place of the layout's own list.
 */
package com.dallevo.flashplayer.fragment.pulltorefresh;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

public class PullToRefreshExpandableListFragment extends PullToRefreshBaseListFragment<PullToRefreshExpandableListView> {

	@Override
	protected PullToRefreshExpandableListView onCreatePullToRefreshListView(
			LayoutInflater inflater, Bundle savedInstanceState) {
        return new PullToRefreshExpandableListView(getActivity());
	}

}

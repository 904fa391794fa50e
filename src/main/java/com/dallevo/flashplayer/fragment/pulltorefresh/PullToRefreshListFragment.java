/*
 * Gives the base fragment a plain pull-to-refresh list view, created on the host activity, to swap
 * in where the layout's list stood.
 */
package com.dallevo.flashplayer.fragment.pulltorefresh;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshListFragment extends PullToRefreshBaseListFragment<PullToRefreshListView> {

    protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
        return new PullToRefreshListView(getActivity());
    }
}

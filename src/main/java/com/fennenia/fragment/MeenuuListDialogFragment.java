package com.fennenia.fragment;

import android.content.Intent;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennenia.R;

/**
 * Dialog that switches between a list, an empty view and a progress bar; subclasses supply the
 * adapter and must set all three views first.
 */
public abstract class MeenuuListDialogFragment extends DialogFragment {

    private ListView mListView;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    private boolean mIsListShown;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the flag means the next call after the view is rebuilt always applies its
        // visibility change instead of being skipped as a repeat.
        mIsListShown = false;
    }

    /**
     * Makes the given view visible.
     *
     * @param view      the view.
     */
    private void show(View view) {
        // Unlike the list fragment, this does not check for null, so each view must be set before
        // it is shown or hidden.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the given view.
     *
     * @param view      the view.
     */
    private void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Just like {@link #setListShownNoAnimation(boolean)}, but with a fade in animation enabled,
     * see {@link #getListView()}
     *
     * @param shown     What state the visibility of the view should be.
     */
    public void setListShown(boolean shown) {
        setMeenuuListShown(shown, true);
    }

    /**
     * Control the visibility of the {@link ListView}.
     *
     * @param shown     What state the visibility of the view should be.
     */
    public void setListShownNoAnimation(boolean shown) {
        setMeenuuListShown(shown, false);
    }

    /**
     * Control the visibility of the {@link ListView}.
     *
     * @param shown     What state the visibility of the view should be.
     */
    private void setMeenuuListShown(boolean shown, boolean animate) {
        if (!isUsable()) {
            return;
        }
        // A repeated call with the same state does not animate again, but when shown it still
        // swaps list and empty view, because the adapter may have filled or emptied since.
        if (shown == mIsListShown) {
            if(shown){
                // getListAdapter must not return null here; there is no null check in this class.
                if(getListAdapter().isEmpty()){
                    hide(getListView());
                    show(getEmptyView());
                }else{
                    hide(getEmptyView());
                    show(getListView());
                }
            }
            return;
        }
        // The state is recorded before the views change, so the next identical call takes the
        // early-return path.
        mIsListShown = shown;
        if (shown) {
            if(!getListAdapter().isEmpty()) {
                hide(getProgressBar());
                hide(getEmptyView());
                fadeIn(getListView(), animate);
                show(getListView());
            }else{
                hide(getProgressBar());
                hide(getListView());
                fadeIn(getEmptyView(), animate);
                show(getEmptyView());
            }
        } else {
            hide(getListView());
            hide(getEmptyView());
            fadeIn(getProgressBar(), animate);
            show(getProgressBar());
        }
    }

    /**
     * Get the {@link android.widget.ListAdapter} associated with this activity's {@link ListView}.
     *
     * @return a ListAdapter
     */
    public abstract ListAdapter getListAdapter();

    /**
     * Provide default implementation to update the {@link TextView} to be used when the list it empty.
     *
     * @param text the text to be shown as the empty text.
     */
    public void setEmptyText(CharSequence text){
        if(getEmptyView() != null) {
            getEmptyView().setText(text);
        }
    }

    /**
     * Apply an animation to the given view.
     *
     * @param view      the view to apply the animation.
     * @param animate   whether the view should be animated.
     */
    private void fadeIn(View view, boolean animate) {
        if (view != null) {
            if (animate) {
                view.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                view.clearAnimation();
            }
        }
    }

    /**
     * Once detached from its activity, visibility changes are ignored.
     */
    protected boolean isUsable() {
        return (this.getActivity() != null);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Runs after the start call so this pair of slide animations replaces the default
        // transition.
        getActivity().overridePendingTransition(R.anim.activity_slide_in_left,R.anim.activity_slide_out_left_with_scale_down);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.activity_slide_in_left,R.anim.activity_slide_out_left_with_scale_down);
    }

    public ListView getListView() {
        return mListView;
    }

    public void setListView(ListView listView) {
        this.mListView = listView;
    }

    public TextView getEmptyView() {
        return mEmptyView;
    }

    public void setEmptyView(TextView emptyView) {
        this.mEmptyView = emptyView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

}

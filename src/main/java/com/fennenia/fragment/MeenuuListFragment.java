package com.fennenia.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.fennenia.R;

/**
 * List fragment that inflates its own layout and switches between list, empty text and a progress
 * bar with an optional loading caption.
 */
public class MeenuuListFragment extends ListFragment {
    private ListView mListView;
    private View mProgressBar;
    private TextView mLoadingTextView;
    private TextView mEmptyTextView;
    private boolean mIsListShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment attaches the returned view itself.
        View mainView = inflater.inflate(R.layout.list_common, null);

        setListView((ListView) mainView.findViewById(android.R.id.list));
        setProgressBar(mainView.findViewById(R.id.loading));
        setLoadingTextView((TextView) mainView.findViewById(R.id.loading_text));
        setEmptyTextView((TextView) mainView.findViewById(android.R.id.empty));
        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsListShown = false;
        // Clearing the references lets the old view tree be freed; afterwards show and hide do
        // nothing because they skip null views.
        setListView(null);
        setProgressBar(null);
        setLoadingTextView(null);
        setEmptyTextView(null);
    }

    /**
     * Makes the given view visible, if there is one.
     *
     * @param view      the view.
     */
    private void show(View view) {
        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the given view, if there is one.
     *
     * @param view      the view.
     */
    private void hide(View view) {
        if(view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Just like {@link #setListShownNoAnimation(boolean)}, but with a fade in animation enabled,
     * see {@link #getListView()}
     *
     * @param shown     What state the visibility of the view should be.
     */
    @Override
    public void setListShown(boolean shown) {
        setMeenuuListShown(shown, true);
    }

    /**
     * Control the visibility of the {@link ListView}.
     *
     * @param shown     What state the visibility of the view should be.
     */
    @Override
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
        // swaps list and empty text, because the adapter may have filled or emptied since.
        if (shown == mIsListShown) {
            if(shown){
                // A null adapter is treated as an empty list.
                if(getListAdapter() == null || getListAdapter().isEmpty()){
                    hide(getListView());
                    show(getEmptyTextView());
                }else{
                    hide(getEmptyTextView());
                    show(getListView());
                }
            }
            return;
        }
        // The state is recorded before the views change, so the next identical call takes the
        // early-return path.
        mIsListShown = shown;
        if (shown) {
            if(getListAdapter() != null && !getListAdapter().isEmpty()) {
                hide(getProgressBar());
                hide(getLoadingTextView());
                hide(getEmptyTextView());
                fadeIn(getListView(), animate);
                show(getListView());
            }else{
                hide(getProgressBar());
                hide(getLoadingTextView());
                hide(getListView());
                fadeIn(getEmptyTextView(), animate);
                show(getEmptyTextView());
            }
        } else {
            hide(getListView());
            hide(getEmptyTextView());
            fadeIn(getProgressBar(), animate);
            show(getProgressBar());
            // The caption is shown under the progress bar only when it has text;
            // getLoadingTextView must not be null here because it is read directly.
            if(TextUtils.isEmpty(getLoadingTextView().getText())) {
                hide(getLoadingTextView());
            } else {
                show(getLoadingTextView());
            }
        }
    }

    /**
     * Set the text to be shown while the list is loading.
     *
     * @param loadingTextView the text to be shown as the loading text.
     */
    public void setLoadingText(CharSequence loadingTextView) {
        // An empty or null argument clears the caption and hides it; the loading view must exist
        // or this throws.
        if(TextUtils.isEmpty(loadingTextView)){
            getLoadingTextView().setText("");
            hide(getLoadingTextView());
        }else {
            getLoadingTextView().setText(loadingTextView);
            show(getLoadingTextView());
        }
    }

    /**
     * Updates the empty {@link TextView} with the given text.
     *
     * @param text the text to be shown.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        if (getEmptyTextView() != null) {
            getEmptyTextView().setText(text);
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

    protected boolean isUsable() {
        return (this.getActivity() != null);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Runs after the start call so this pair of slide animations replaces the default
        // transition.
        getActivity().overridePendingTransition(R.anim.activity_slide_in_left,
                R.anim.activity_slide_out_left_with_scale_down);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.activity_slide_in_left,
                R.anim.activity_slide_out_left_with_scale_down);
    }

    public void setListView(ListView listView) {
        this.mListView = listView;
    }

    /**
     * Returns the list found in the inflated layout, and null after the view is destroyed.
     */
    @Override
    public ListView getListView() {
        return mListView;
    }

    public View getProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(View progressBar) {
        this.mProgressBar = progressBar;
    }

    public TextView getLoadingTextView() {
        return mLoadingTextView;
    }

    public void setLoadingTextView(TextView loadingTextView) {
        mLoadingTextView = loadingTextView;
    }

    public TextView getEmptyTextView() {
        return mEmptyTextView;
    }

    public void setEmptyTextView(TextView emptyView) {
        this.mEmptyTextView = emptyView;
    }
}

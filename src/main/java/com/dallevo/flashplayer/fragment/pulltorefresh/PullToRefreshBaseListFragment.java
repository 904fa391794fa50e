package com.dallevo.flashplayer.fragment.pulltorefresh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.dallevo.flashplayer.R;
import com.fennenia.fragment.MeenuuListFragment;

/**
 * Base class for Pull to Refresh fragments using ListView based implementations.
 * Simply extends this class and implement the {@link #onCreatePullToRefreshListView(LayoutInflater, Bundle)}, which should
 * create the pull to refresh list view that replaces the layout's list.
 *
 * @param <T> - Type of {@link PullToRefreshBase}
 */
abstract class PullToRefreshBaseListFragment<T extends PullToRefreshBase<? extends AbsListView>> extends MeenuuListFragment {

    /**
     * Widgets from the comment layout, set once per onCreateView and replaced whenever the view is
     * recreated.
     */
    private Button mSendButton;
	private Button mAttachButton;
	private ImageView mAttachImage;
	private EditText mEditText;
	private View mWriteView;
	private T mPullToRefreshListView;

    public PullToRefreshBaseListFragment() {
    }

    abstract protected T onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState);

    /**
     * Final so subclasses cannot bypass the swap of android.R.id.list for the pull-to-refresh
     * view; they customise only through onCreatePullToRefreshListView.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflate the layout
    	View layout = inflater.inflate(R.layout.list_pulltorefresh_comment, null);
    	
    	// Every view found here must exist in list_pulltorefresh_comment; a missing id gives null
    	// and the casts or later getters hand out null.
    	View progressBar = layout.findViewById(com.dallevo.flashplayer.R.id.loading);
    	setProgressBar(progressBar);
    	setLoadingTextView((TextView)layout.findViewById(com.dallevo.flashplayer.R.id.loading_text));
    	setWriteView(layout.findViewById(com.dallevo.flashplayer.R.id.list_item_write));
    	setEditText((EditText)layout.findViewById(com.dallevo.flashplayer.R.id.list_item_edit));
    	setSendButton((Button)layout.findViewById(com.dallevo.flashplayer.R.id.list_item_send_button));
    	setAttachButton((Button)layout.findViewById(com.dallevo.flashplayer.R.id.list_item_attach_button));
    	setAttachImage((ImageView)layout.findViewById(com.dallevo.flashplayer.R.id.list_item_attach_image));
    	
    	// change listView to pull to refresh listview
    	ListView lv = (ListView)layout.findViewById(android.R.id.list);
    	// The replacement must be inserted into the same parent at the same index and with the
    	// list's own layout params, so it occupies exactly the slot the inflated ListView had.
    	ViewGroup parent = (ViewGroup)lv.getParent();
    	int index = parent.indexOfChild(lv);
    	// remove listview
    	parent.removeViewAt(index);
    	
    	
    	// Called after the layout's list is removed; subclasses must return a new view each time
    	// because it is added to the parent right after.
    	mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
    	// add pull to refresh list view to parent
    	parent.addView(mPullToRefreshListView, index, lv.getLayoutParams());
        return layout;
    }
    
	private void setSendButton(Button sendButton) {
		this.mSendButton = sendButton;
	}

	public Button getSendButton() {
		return mSendButton;
	}

	public void setAttachImage(ImageView attachImage) {
		this.mAttachImage = attachImage;
	}

	public ImageView getAttachImage() {
		return mAttachImage;
	}
	
	public Button getAttachButton() {
		return mAttachButton;
	}

	public void setAttachButton(Button attachButton) {
		this.mAttachButton = attachButton;
	}

	private void setEditText(EditText editText) {
		this.mEditText = editText;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public View getWriteView() {
		return mWriteView;
	}

	public void setWriteView(View writeView) {
		this.mWriteView = writeView;
	}
	
    /**
     * @return The {@link PullToRefreshBase} is use by this fragment
     */
    public final T getPullToRefreshListView() {
        return mPullToRefreshListView;
    }



}

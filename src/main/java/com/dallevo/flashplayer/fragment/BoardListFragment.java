/*
 * Shows a pull-to-refresh list of boards, lets the user page, rate, delete and open boards, and
 * posts a new board with text and an attached image or flash file. Every server action goes
 * through one loader with id 0: each caller puts a "board_list_command" and a position window into
 * a Bundle and restarts it, and onLoadFinished refills the adapter, sorts it newest first and ends
 * the refresh. The position window, the selected attachment Uri and the current board id are
 * fields shared by the scroll listener, the menus, the share-intent handlers, the file picker
 * results and the send button. In dual-pane layouts, opening a board swaps a BoardShowFragment
 * into the details pane; otherwise it starts BoardShowActivity.
 */
package com.dallevo.flashplayer.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.activity.BoardShowActivity;
import com.dallevo.flashplayer.activity.UserLoginActivity;
import com.dallevo.flashplayer.adapter.BoardListAdapter;
import com.dallevo.flashplayer.entry.BoardListEntry;
import com.dallevo.flashplayer.fragment.dialog.MessageDialog;
import com.dallevo.flashplayer.fragment.dialog.SelectDialog;
import com.dallevo.flashplayer.fragment.pulltorefresh.PullToRefreshListFragment;
import com.dallevo.flashplayer.loader.BoardListLoader;
import com.dallevo.flashplayer.util.Utils;
import com.fennenia.log.L;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;

public class BoardListFragment extends PullToRefreshListFragment
implements LoaderManager.LoaderCallbacks<BoardListLoader.BoardListResult>,  
		   AdapterView.OnItemClickListener, 
		   PullToRefreshBase.OnRefreshListener2<ListView>, BoardListLoader.OnBoardListProgressListener, 
		   SelectDialog.SingleSelectDialogListener,
		   MessageDialog.MessageDialogListener {

	/**
	 * Context menu item ids, matched again in onContextItemSelected.
	 */
	private static final int MENU_ID_OPEN = 1;
	private static final int MENU_ID_DELETE = 2;
	private static final int MENU_ID_GOOD = 3;
	private static final int MENU_ID_BAD = 4;

	/**
	 * Header and footer rows stay GONE until a load succeeds, and are hidden again when a
	 * pull-down refresh starts.
	 */
	private View headerView;
	private View footerView;
	// This is the Adapter being used to display the list's data.
	private BoardListAdapter mAdapter;

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * The list window sent to the loader, as list view positions. It starts at 0 to 20, is
	 * overwritten by calcPosition whenever scrolling stops, and is advanced by onPullUpToRefresh.
	 */
	private int firstPosition = 0;
	private int lastPosition = 20;

	/**
	 * True when the activity's details frame exists and is visible.
	 */
	boolean mDualPane;
	/**
	 * True only in dual-pane mode when this fragment is the one placed in the titles frame.
	 */
	private boolean mTitlePane;
	/**
	 * Id of the board last opened; -1 means none. It is saved in onSaveInstanceState and restored
	 * in onActivityCreated.
	 */
	private int mCurrentBoardId = -1;
	/**
	 * The attachment to send. It is set from the launch intent, a share intent or a picker result,
	 * and cleared after a successful write.
	 */
	private Uri mSelectedUri;

	/**
	 * Stores mainId under "main_id" in the fragment arguments, which the framework keeps across
	 * recreation.
	 */
	public static BoardListFragment newInstance(int mainId) {
		L.v("newInstance()");
		
		BoardListFragment f = new BoardListFragment();

		// Supply mainId input as an argument.
		Bundle args = new Bundle();
		args.putInt("main_id", mainId);
		f.setArguments(args);
		
		return f;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		L.v("onActivityCreated()");

		super.onActivityCreated(savedInstanceState);

		// mAdapter is still null on a fresh fragment, so the list stays in its loading state until
		// the first load finishes.
		if (mAdapter != null && mAdapter.isEmpty() == false) {
			setListShown(true);
		}
		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);

		// The list used from here on is the one inside the pull-to-refresh widget. Mode BOTH
		// enables pulling down (reload the first page) and pulling up (next page).
		mPullRefreshListView = getPullToRefreshListView();
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		setListView(mPullRefreshListView.getRefreshableView());
		// A transparent cache color hint stops the list from painting a solid color behind rows
		// while scrolling over the custom background.
		getListView().setCacheColorHint(Color.argb(0, 0, 0, 0));
		getListView().setBackgroundResource(R.color.list_background);
		getListView().setDivider(getResources().getDrawable(R.color.list_divider));
		// A divider height of 0 hides the divider drawable set above.
		getListView().setDividerHeight(0);
		
		// Add header view
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);

		// Add footer view
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);

		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);

		// Header and footer are added before setListAdapter below, and are not selectable. They
		// take list positions, so the header is position 0 and the first board is at position 1.
		getListView().addHeaderView(headerView, null, false);
		getListView().addFooterView(footerView, null, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Turns off the platform over-scroll effect, which exists from Gingerbread on.
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		getListView().setOnScrollListener(mOnScrollListener);
		getListView().setOnItemClickListener(this);
		
		registerForContextMenu(getListView());
		
		View detailsFrame = getActivity().findViewById(R.id.details);
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		// Restores the board id so that the title pane can reopen the same board after recreation.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurrentBoardId = savedInstanceState.getInt("current_id");
		}

		if (mDualPane) {
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.titles);
			mTitlePane = (fragment == this);
		}
		
		// An intent Uri, when present, becomes the initial attachment.
		if(getActivity().getIntent() != null && getActivity().getIntent().getData() != null) {
			mSelectedUri = getActivity().getIntent().getData();
		}
		
		if (mDualPane) {
			// In dual-pane mode, the list view highlights the selected item.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Reopens the restored board in the details pane. On a fresh start the id is -1, and
			// no list row matches it.
			if (mTitlePane) {
				// The details pane opens the board restored above, or board -1 on a fresh start.
				showBoard(mCurrentBoardId);
			}
		}
		
        handleIntent();
        
        // Tapping the attachment image offers a choice of photo or flash file. The choice arrives
        // in onSelectSingleItem.
        getAttachImage().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				SelectDialog attachFileDialog = new SelectDialog();
				attachFileDialog.setTitle(getResources().getString(R.string.attached_file));
				attachFileDialog.setItems(getResources().getStringArray(R.array.select_attach_mode));
				attachFileDialog.setSingleSelectDialogListener(BoardListFragment.this);
				attachFileDialog.show(fm, "fragment_attach_file");
			}
		});
		
        getSendButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sending needs a non-empty title or content, as extracted by Utils from the
				// trimmed text, and then an attachment. Either failure shows a toast and stops.
				if(TextUtils.isEmpty(Utils.getTitleText(getEditText().getText().toString().trim())) && 
				   TextUtils.isEmpty(Utils.getContentText(getEditText().getText().toString().trim()))) {
					Utils.toast(getActivity(), getString(R.string.morethanline, "2"));
					return ;
				}
				
				if(mSelectedUri == null) {
					
					Utils.toast(getActivity(), getString(R.string.attached_file));			
					return ;
				}
				
				// Hides the list and disables the send button while the write runs. onLoadFinished
				// shows the list and enables the button again, whether the write succeeded or
				// failed.
				setListShown(false);
				
				Bundle args = new Bundle();
				args.putInt("board_list_command", BoardListLoader.COMMAND_WRITE_BOARD);
				args.putInt("first_position", firstPosition);
				args.putInt("last_position", lastPosition);
				args.putString("uri", mSelectedUri.toString());
				args.putString("content", getEditText().getText().toString());
	
				// restartLoader replaces whatever loader 0 is doing with this write command. The
				// untrimmed text is sent as content.
				getLoaderManager().restartLoader(0, args, BoardListFragment.this);	
				
				getSendButton().setEnabled(false);
			}
		});
        
		L.v("init Adapter - mAdapter=" + mAdapter + " getArguments()=" + getArguments() + " getExtras()=" + getActivity().getIntent().getExtras());
		
		// A new adapter is built each time the view is created, because onDestroyView detaches the
		// old one.
		mAdapter = new BoardListAdapter(getActivity(), R.layout.list_item_1);
		mAdapter.setNotifyOnChange(true);

		setListAdapter(mAdapter);
		
		Bundle args = new Bundle();
		args.putInt("board_list_command", BoardListLoader.COMMAND_LIST_BOARD);
		
		// initLoader reconnects to a loader 0 that survived recreation. Only when there is none
		// does it create one with the list command.
		getLoaderManager().initLoader(0, args, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		L.v("onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Saved so that onActivityCreated can restore the current board.
		outState.putInt("current_id", mCurrentBoardId);
	}

	private void handleIntent() {
		
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		if (Intent.ACTION_SEND.equals(action) && type != null) {			
			if ("text/plain".equals(type)) {		
				handleSendText(intent); // Handle text being sent				
			} else if (type.startsWith("image/")) {
				handleSendImage(intent); // Handle single image being sent
			} else if (type.equals("application/x-shockwave-flash")) {
				handleSendFlash(intent);
			}
		}
	}

	void handleSendText(Intent intent) {
		L.v("handleSendText()");
		
		// A share without EXTRA_TEXT leaves the editor unchanged.
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		if (sharedText != null) {
			L.v("shareText=" + sharedText);
			
			getEditText().setText(sharedText);			
		}
	}
	
	void handleSendImage(Intent intent) {
		L.v("handleSendImage()");
		
		// The attachment is overwritten by the shared stream, even when it is null.
		mSelectedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		if (mSelectedUri != null) {
			
			// The MIME type is worked out from the Uri path as a File. Only image types get a
			// preview; any other type is only logged.
			String mimeType = Utils.getMimeType(new File(mSelectedUri.getPath()));
			L.v("mimeType=" + mimeType + " mSelectedUri=" + mSelectedUri);
			
			if (mimeType != null && mimeType.startsWith("image/")) {
				Utils.dumpImageMetaData(getActivity(), mSelectedUri);
				
				File file = new File(Utils.getImagePath(getActivity(), mSelectedUri));
				String fileName = file.getName();
				String displayName = Utils.getImageDisplayName(getActivity(), mSelectedUri);
				
				L.v("onActivityResult() uri=" + mSelectedUri + " intent=" + intent.getData() + 
						" file=" + file + " fileName" + fileName + " displayName=" + displayName);

				// Loads the picked image asynchronously into the attachment view, using the Uri
				// string as the key.
				ImageLoader.getInstance().displayImage(mSelectedUri.toString(), getAttachImage());	
			} else {
				L.w("unknown file!");
			}
		}
	}
	
	void handleSendFlash(Intent intent) {
		L.v("handleSendFlash()");
		
		mSelectedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		if (mSelectedUri != null) {
			
			String mimeType = Utils.getMimeType(new File(mSelectedUri.getPath()));
			L.v("mimeType=" + mimeType + " mSelectedUri=" + mSelectedUri);
			
			// A flash file has no preview, so the app icon marks the attachment as set.
			if (mimeType != null && mimeType.equals("application/x-shockwave-flash")) {
				getAttachImage().setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
			} else {
				L.w("unknown file!");
			}
		}		
	}
	
	@Override
	public void onBoardListProgress(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoadingText(text);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		L.v("onViewCreated()");
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		L.v("onDestroyView()");
		
		super.onDestroyView();
		
		// The list view is being destroyed, so the adapter is detached from it; onActivityCreated
		// attaches a new one.
		setListAdapter(null);
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		L.v("onPullDownToRefresh()");
		
		// Always asks for the first page, positions 0 to 20, without changing the stored window.
		Bundle args = new Bundle();
		args.putInt("first_position", 0);
		args.putInt("last_position", 20);
		args.putInt("board_list_command", BoardListLoader.COMMAND_LIST_BOARD);

		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);

		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		L.v("onPullUpToRefresh()");
		
		// Moves the window forward by its own size, starting again at its last row. For example,
		// 0–20 gives count 20, so the new window is 19–40; the next pull gives count 21 and 39–61.
		int count = lastPosition - firstPosition;
		firstPosition += count - 1; // count - 1로 해야 마지막 행이 반드시 중복됨
		lastPosition += count;
		
		Bundle args = new Bundle();
		args.putInt("first_position", firstPosition);
		args.putInt("last_position", lastPosition);
		args.putInt("board_list_command", BoardListLoader.COMMAND_LIST_BOARD);

		getLoaderManager().restartLoader(0, args, this);
	}
	
    @TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onSelectSingleItem(SelectDialog selectDialog, DialogInterface dialog, int which) {
		
        // Photo requests use code 3 before KitKat (ACTION_GET_CONTENT) and code 4 from KitKat on
        // (ACTION_OPEN_DOCUMENT, which allows a persistable grant). Flash files use code 1.
        // onActivityResult branches on these codes.
        switch (which) {
            case 0: // photos
            	
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                	Intent intent = new Intent();
                	intent.putExtra("hideParent", true);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 3);
    			} else {
                	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                	intent.addCategory(Intent.CATEGORY_OPENABLE);
                	intent.putExtra("hideParent", true);
                	intent.setType("image/*");
                	startActivityForResult(intent, 4);	
    			}
            	
            	break;
            case 1: // flash files
            	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            	intent.putExtra("hideParent", true);
            	intent.setType("application/x-shockwave-flash");
            	startActivityForResult(intent, 1);	
            	break;
        }

		// The dialog is dismissed for every choice, including indexes that start no picker.
		dialog.dismiss();
	}

    @SuppressLint("NewApi")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	 L.v("onActivityResult()");
    	
    	super.onActivityResult(requestCode, resultCode, intent);

    	// Cancelled pickers leave the current attachment untouched. Any OK result replaces it with
    	// the returned Uri.
    	if (resultCode == Activity.RESULT_OK) {
    		mSelectedUri = intent.getData();
    		
    		switch (requestCode) {
                case 1:
        			getAttachImage().setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
                    break;
                case 4:
                	// Keeps only the read and write grant bits from the result flags;
                	// takePersistableUriPermission accepts no other bits. The grant lets the
                	// document Uri stay readable after a restart.
                	int takeFlags = intent.getFlags();
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity().getContentResolver().takePersistableUriPermission(mSelectedUri, takeFlags);
                	break;
            }
    		
    		// A second switch, so that both image codes, 3 and 4, share the preview step after the
    		// code-specific setup above.
    		switch (requestCode) {
            	case 3:
            	case 4:
            	{
    				Utils.dumpImageMetaData(getActivity(), mSelectedUri);
    				
    				File file = new File(Utils.getImagePath(getActivity(), mSelectedUri));
    				String fileName = file.getName();
    				String displayName = Utils.getImageDisplayName(getActivity(), mSelectedUri);
    				
    				L.v("onActivityResult() uri=" + Uri.parse(mSelectedUri.toString()) + " intent=" + intent.getData() + 
    						" file=" + file + " fileName=" + fileName + " displayName=" + displayName);

    				ImageLoader.getInstance().displayImage(mSelectedUri.toString(), getAttachImage());	

            	}
            	break;
            }
    	}
    }
	
	/**
	 * Click item of list
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		L.v("onItemClick() position=" + position + " id=" + id);
		
		// The position counts the header row, so getItemAtPosition is used instead of reading the
		// adapter directly. The header and footer are not selectable, so clicks land on board
		// rows.
		BoardListEntry boardEntry = (BoardListEntry) getListView().getItemAtPosition(position);
		L.v("onItemClick() boardEntry:[" + boardEntry + "] id=" + boardEntry.getId());

		mCurrentBoardId = boardEntry.getId();
		
		showBoard(boardEntry.getId());
	}

	/**
	 * Single pane: starts BoardShowActivity. Dual pane with this fragment as the titles pane:
	 * checks the board's row and shows the board in the details frame. Dual pane in any other
	 * frame: also starts the activity.
	 */
	void showBoard(int boardId) {
		L.v("showBoard() id=" + boardId + " mDualPane=" + mDualPane + " mTitlePane=" + mTitlePane);
		
		if (mDualPane) {
			if (!mTitlePane) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), BoardShowActivity.class);
				intent.putExtra("board_id", boardId);
				startActivity(intent);
			} else {				
				// The row that shows the board is checked.
				for (int i = 0; i < getListView().getCount(); i++) {
					Object item = getListView().getItemAtPosition(i);
					if (item instanceof BoardListEntry && ((BoardListEntry) item).getId() == boardId) {
						getListView().setItemChecked(i, true);
					}
				}
				
				Fragment details = getActivity().getSupportFragmentManager().findFragmentById(R.id.details);

				// Replaces the details fragment only when there is none or it shows another board.
				// Reopening the same board keeps the current fragment.
				if (details == null ||
					(details != null && details.getArguments().getInt("board_id", -1) != boardId)) {
					details = BoardShowFragment.newInstance(boardId);

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.details, details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// commitAllowingStateLoss does not throw if the activity's state is already
					// saved; such a change is lost if the activity is restored.
					ft.commitAllowingStateLoss();
				}
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), BoardShowActivity.class);
			intent.putExtra("board_id", boardId);
			startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		L.v("onCreateContextMenu()");
		
		if (v == getListView()) {
			// The menu is built for the long-pressed row. Its position also counts the header.
			int nPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			L.v("nPosition=" + nPosition);
			
			BoardListEntry boardListEntry = (BoardListEntry) getListView().getItemAtPosition(nPosition);

			menu.setHeaderTitle(boardListEntry.getTitle());
			// The order values put the menu in the order Open, Delete, Good, Bad, not the order
			// the items are added.
			menu.add(0, MENU_ID_OPEN, 1, getString(R.string.open));
			menu.add(0, MENU_ID_GOOD, 3, getString(R.string.good));
			menu.add(0, MENU_ID_BAD, 4, getString(R.string.bad));			
			menu.add(0, MENU_ID_DELETE, 2, getString(R.string.delete));
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		L.v("onOptionsItemSelected()");

		boolean ret = true;

		switch (item.getItemId()) {
			// Reloads the current window, the same range the user is viewing.
			case R.id.menu_refresh: {
				setListShown(false);
				Bundle args = new Bundle();
				args.putInt("first_position", firstPosition);	
				args.putInt("last_position", lastPosition);
				args.putInt("board_list_command", BoardListLoader.COMMAND_LIST_BOARD);
				getLoaderManager().restartLoader(0, args, this);
			}
			break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		L.v("onContextItemSelected()");
		
	    super.onContextItemSelected(item);

		// Looks up the long-pressed board again from the menu info.
		int nPosition = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		BoardListEntry boardListEntry = (BoardListEntry) getListView().getItemAtPosition(nPosition);

		switch (item.getItemId()) {
			case MENU_ID_OPEN:
				showBoard(boardListEntry.getId());
				break;
			case MENU_ID_DELETE:
				onClickDelete(boardListEntry);
				break;
			case MENU_ID_GOOD:
				onClickGood(boardListEntry);
				break;
			case MENU_ID_BAD:
				onClickBad(boardListEntry);
				break;
		}
		
		return false;
	}

	/**
	 * A good vote reloads the current window, so the list stays where the user is.
	 */
	private void onClickGood(BoardListEntry boardListEntry) {
		setListShown(false);
		
		Bundle args = new Bundle();
		args.putInt("first_position", firstPosition);
		args.putInt("last_position", lastPosition);
		args.putInt("board_id", boardListEntry.getId());
		args.putInt("board_list_command", BoardListLoader.COMMAND_GOOD_BOARD);
		getLoaderManager().restartLoader(0, args, this);		
	}
	
	private void onClickBad(BoardListEntry boardListEntry) {
		setListShown(false);
		
		Bundle args = new Bundle();
		args.putInt("first_position", firstPosition);
		args.putInt("last_position", lastPosition);
		args.putInt("board_id", boardListEntry.getId());
		args.putInt("board_list_command", BoardListLoader.COMMAND_BAD_BOARD);
		getLoaderManager().restartLoader(0, args, this);
	}
	
	/**
	 * After a delete the list goes back to the first page, positions 0 to 20.
	 */
	private void onClickDelete(BoardListEntry boardListEntry) {
		setListShown(false);
		
		Bundle args = new Bundle();
		args.putInt("first_position", 0);
		args.putInt("last_position", 20);
		args.putInt("board_id", boardListEntry.getId());
		args.putInt("board_list_command", BoardListLoader.COMMAND_DELETE_BOARD);
		getLoaderManager().restartLoader(0, args, this);
	}

    @Override
	public void onFinishMessageDialog(MessageDialog messageDialog) {
    }
    
	/**
	 * Shows a message dialog with the error string as both title and message, and reports its
	 * close back to onFinishMessageDialog.
	 */
	private void showErrorDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.setTitle(getString(R.string.error));
		messageDialog.setMessage(getString(R.string.error));
		messageDialog.setMessageDialogListener(this);
		messageDialog.show(fm, "fragment_show_message");
	}
	  
	/**
	 * Decodes the whole image from a read-only descriptor and closes the descriptor afterwards.
	 * BitmapFactory returns null if the data is not a decodable image.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException  {
		ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		
		parcelFileDescriptor.close();
		
		return image;
	}
	
	/**
	 * Reads the content line by line, and the lines are joined without separators: "a\nb" returns
	 * "ab".
	 */
	private String readTextFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
		parcelFileDescriptor.getFileDescriptor();
		
        InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }
        
		parcelFileDescriptor.close();
		
        return stringBuilder.toString();
    }
 
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Only when scrolling stops is the window recorded. Intermediate scroll positions are
            // ignored.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    
            		calcPosition(view);
            		
                	break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  int totalItemCount) {
           
        }
    };
  
   private void calcPosition(AbsListView view) {

	   // These are list view positions, so they include the header row. For example, with the
	   // header and nine boards showing, they are 0 and 9.
	   firstPosition = view.getFirstVisiblePosition();
		lastPosition = view.getLastVisiblePosition();

		L.v("position : " + firstPosition + "_" + lastPosition);
	}

	@SuppressLint("NewApi")
	@Override
	public Loader<BoardListLoader.BoardListResult> onCreateLoader(int id, Bundle args) {
		L.v("onCreateLoader() args=" + args);

		// Each time a loader is created, the action bar's custom title and subtitle views are set,
		// when the activity uses a custom view.
		AppCompatActivity activity = (AppCompatActivity) getActivity();

		ActionBar actionBar = activity.getSupportActionBar();

		if (actionBar.getCustomView() != null) {
			((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.dallevo_net);
			((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_subtitle)).setText(R.string.dallevo_neural_network);
		}
		
		// The loader gets the command Bundle, the current locale, and this fragment as its
		// progress listener.
		return new BoardListLoader(getActivity(), args, getResources().getConfiguration().locale, BoardListFragment.this);
	}

	@Override
	public void onLoadFinished(Loader<BoardListLoader.BoardListResult> loader, BoardListLoader.BoardListResult data) {
		L.v("onLoadFinished()");
		
		// Loading UI is reset on every result, success or failure, so that the list and the send
		// button are usable again.
		setListShown(true);        
		setLoadingText("");
		getSendButton().setEnabled(true);
		
		if(data.result == true) {
			// Notification is turned off while clearing and refilling. The list then redraws once,
			// at notifyDataSetChanged, instead of after each add.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			
			for(BoardListEntry boardListEntry : data.boards) {
				mAdapter.add(boardListEntry);
			}

			// Newest (highest id) first
			mAdapter.sort(new Comparator<BoardListEntry>() {
				@Override
				public int compare(BoardListEntry lhs, BoardListEntry rhs) {
					// Sorts by descending id. For ids 5 and 9, compare(5, 9) is 1, so 9 comes
					// first. Equal ids return -1, not 0.
					return (lhs.getId()<rhs.getId())?(1):(-1);
				}
			});
			
			mAdapter.notifyDataSetChanged();
			
	        headerView.setVisibility(View.VISIBLE);
			footerView.setVisibility(View.VISIBLE);
			
			// onRefreshComplete is posted, so it runs on a later pass of the UI thread, after the
			// data change.
			mPullRefreshListView.post(new Runnable() {
                @Override
                public void run() {
                	mPullRefreshListView.onRefreshComplete();
                }
            });
			
			// The loader's command tells a write result apart from list, vote and delete results.
			BoardListLoader boardListLoader = (BoardListLoader)loader;
			// Only a COMMAND_WRITE_BOARD loader, the send started by the send button, clears the draft text,
			// the selected Uri and the attach image, and only after a successful result.
			if(boardListLoader.getCommand() == BoardListLoader.COMMAND_WRITE_BOARD) {				
				mSelectedUri = null;
				getEditText().setText("");
				getAttachImage().setImageDrawable(getResources().getDrawable(R.drawable.ic_action_add));
			}
		} else {
			// A failed load ends the pull-to-refresh as well, so the indicator stops spinning.
			mPullRefreshListView.onRefreshComplete();
			// Login required
			if(data.type == BoardListLoader.RESULT_LOGIN_FAIL) {
				startActivity(new Intent(getActivity(), UserLoginActivity.class));
			}
		}
		
		// Any message from the loader is shown as a toast, on success or failure.
		if(TextUtils.isEmpty(data.message) == false)
		{
			Utils.toast(getActivity(), data.message);
		}
	}

	@Override
	public void onLoaderReset(Loader<BoardListLoader.BoardListResult> loader) {
		L.v("onLoaderReset()");
		
		// The loader's data is no longer valid, so the rows built from it are removed.
		mAdapter.clear();
	}
}

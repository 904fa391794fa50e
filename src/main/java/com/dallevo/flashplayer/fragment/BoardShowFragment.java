/*
 * Shows one board's entries in a pull-to-refresh list and lets the user post, rate and delete
 * comments, view photos and fetch attached files. Every server action goes through a single loader
 * with id 0. That loader is restarted with a Bundle carrying a board_show_command and this
 * fragment's board_id, and onLoadFinished refills the adapter from the result or opens the login
 * screen on failure. A file entry maps to a file under download/swf_player on external storage. If
 * that file is missing or its size differs, a confirm dialog leads to a DownloadRunnable on a
 * background thread, which on success offers a second dialog that opens the file. A local
 * broadcast carrying the same board id triggers a full reload.
 */
package com.dallevo.flashplayer.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.activity.BoardPhotoActivity;
import com.dallevo.flashplayer.activity.UserLoginActivity;
import com.dallevo.flashplayer.adapter.BoardShowAdapter;
import com.dallevo.flashplayer.entry.BoardShowEntry;
import com.dallevo.flashplayer.fragment.dialog.ConfirmDialog;
import com.dallevo.flashplayer.fragment.dialog.MessageDialog;
import com.dallevo.flashplayer.fragment.dialog.ProgressDialog;
import com.dallevo.flashplayer.fragment.pulltorefresh.PullToRefreshListFragment;
import com.dallevo.flashplayer.loader.BoardShowLoader;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import com.dallevo.flashplayer.util.DallevoRequest;
import com.dallevo.flashplayer.util.Utils;
import com.fennenia.log.L;
import com.fennenia.pref.Pref;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

public class BoardShowFragment extends PullToRefreshListFragment 
		implements LoaderManager.LoaderCallbacks<BoardShowLoader.BoardShowResult>, 
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, 
		BoardShowAdapter.OnShowAdapterListener, MessageDialog.MessageDialogListener,
		ConfirmDialog.ConfirmDialogListener, ProgressDialog.ProgressDialogListener {
	
	/**
	 * Tags stored in each ConfirmDialog so onFinishConfirmDialog can tell a download confirmation
	 * from an open-file confirmation.
	 */
	private static final int TYPE_BOARD_DOWNLOAD = 0;
	private static final int TYPE_FILE_OPEN = 1;
	
	private static final int MENU_ID_DELETE = Menu.FIRST + 0;
	
	private static final int DIALOG_DOWNLOAD_FILE = 0;
	
	/**
	 * Created in onActivityCreated; its contents are replaced in onLoadFinished and emptied in
	 * onLoaderReset.
	 */
	private BoardShowAdapter mAdapter;
	
	private PullToRefreshListView mPullRefreshListView;
	
	boolean mDualPane;
    int mSelectedPosition = 0;
    int mCurrentPosition = 0;
    String mCurrentPath;
    
    /**
     * Visible row range, updated by calcPosition each time scrolling settles; it starts at 0 and
     * 20, the same range onClickDelete sends as literals.
     */
    private int firstPosition = 0;
    private int lastPosition = 20;
    /**
     * Both stay hidden until a load succeeds, and each pull hides them again so they do not show
     * while a refresh runs.
     */
    private View headerView;
    private View footerView;
    
    public BoardShowFragment() {
    }

    /**
     * Creates a new instance showing the board with the given id.
     */
    public static BoardShowFragment newInstance(int boardId) {
    	L.v("newInstance()");
        BoardShowFragment f = new BoardShowFragment();

        // Supply the board id as an argument.
        Bundle args = new Bundle();
        // Every loader request and the broadcast receiver read this key back through
        // getArguments().
        args.putInt("board_id", boardId);
        f.setArguments(args);

        return f;
    }
	
	/**
	 * Wires the list, header, footer, send button, adapter, loader and receiver; getView() and
	 * getPullToRefreshListView() need the view to exist, so this runs after view creation.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		L.v("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// On a first creation mAdapter is still null here, so the list stays hidden until
		// onLoadFinished calls setListShown(true).
		if (mAdapter != null && !mAdapter.isEmpty()){
			setListShown(true);
		}
        
        mPullRefreshListView = getPullToRefreshListView();
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        
        // Swaps in the inner refreshable ListView, so every later getListView() call reaches the
        // view that holds the adapter and header.
        setListView(mPullRefreshListView.getRefreshableView());
        
        getListView().setCacheColorHint(Color.argb(0, 0, 0, 0));
        getListView().setBackgroundResource(R.color.list_background);
        getListView().setDivider(getResources().getDrawable(R.color.list_divider));
        getListView().setDividerHeight(0);
        // ALWAYS_SCROLL moves the list to the bottom on each data change, so a freshly posted
        // comment comes into view.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);
        
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        
        // Header and footer are not selectable; onItemClick and the context menu use the list
        // view's getItemAtPosition, which already accounts for the header offset.
        getListView().addHeaderView(headerView, null, false);
        getListView().addFooterView(footerView, null, false);
        
        // setOverScrollMode exists only from API 9, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        
        getListView().setOnScrollListener(mOnScrollListener);
        getListView().setOnItemClickListener(this);
        setHasOptionsMenu(true);
        registerForContextMenu(getListView());
        
        getView().findViewById(R.id.list_item_attach).setVisibility(View.GONE);
        
        getSendButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text must have at least four characters; for example "  ab " trims
				// to "ab" (2) and only shows the toast.
				if (getEditText().getText().toString().trim().length() >= 4){
					Bundle bundle = new Bundle();
			    	bundle.putInt("board_id", getArguments().getInt("board_id"));
			    	// Command 17 posts a comment; onLoadFinished clears the edit box only when the
			    	// finished loader reports this command.
			    	bundle.putInt("board_show_command", BoardShowLoader.COMMAND_WRITE_COMMENT);
			    	// The untrimmed text is what gets sent.
			    	bundle.putString("content", getEditText().getText().toString());
		            
		            getLoaderManager().restartLoader(0, bundle, BoardShowFragment.this);
		            // Disabled until onLoadFinished re-enables it, so a second post cannot start
		            // while one is in flight.
		            getSendButton().setEnabled(false);
				}else{
					Toast.makeText(getActivity(), getString(R.string.morethanchar, "4"), Toast.LENGTH_SHORT).show();
				}
				
			}
        });

		mAdapter = new BoardShowAdapter(getActivity(), R.layout.list_item_1, this);
		setListAdapter(mAdapter);
		
		Bundle bundle = new Bundle();
    	bundle.putInt("board_show_command", BoardShowLoader.COMMAND_SHOW_BOARD);
    	// This is the only read that guards against missing arguments, falling back to board id 0.
    	bundle.putInt("board_id", getArguments() != null ? getArguments().getInt("board_id") : 0);

		// initLoader reuses an existing loader 0 and its last result when the fragment is
		// recreated, whereas restartLoader elsewhere drops it and runs a new command.
		getLoaderManager().initLoader(0, bundle, this);
		
		IntentFilter filter = new IntentFilter("com.dallevo.flashplayer.ACTION_UPDATE_BOARD_SHOW");
		// Paired with the unregister call in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Reloads only when the broadcast's board_id equals this fragment's own; broadcasts for other
	 * boards are ignored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			L.v("onReceive() action:" + intent.getAction());
            
            if ("com.dallevo.flashplayer.ACTION_UPDATE_BOARD_SHOW".equals(intent.getAction())) {
            	int boardId = intent.getExtras().getInt("board_id");
            	
            	if (getArguments().getInt("board_id") == boardId){
                	Bundle bundle = new Bundle();
                	bundle.putInt("board_show_command", BoardShowLoader.COMMAND_SHOW_BOARD);
                	bundle.putInt("board_id", boardId);
                    
                    getLoaderManager().restartLoader(0, bundle, BoardShowFragment.this);
            	}
            }
		}
	};

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		L.v("onPullDownToRefresh()");
		headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        
		Bundle bundle = new Bundle();
		bundle.putInt("board_show_command", BoardShowLoader.COMMAND_SHOW_BOARD);
		bundle.putInt("board_id", getArguments().getInt("board_id"));
        
        getLoaderManager().restartLoader(0, bundle, BoardShowFragment.this);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		L.v("onPullUpToRefresh()");
		headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        
		Bundle bundle = new Bundle();
		bundle.putInt("board_show_command", BoardShowLoader.COMMAND_SHOW_BOARD);
		bundle.putInt("board_id", getArguments().getInt("board_id"));
        
        getLoaderManager().restartLoader(0, bundle, BoardShowFragment.this);
	}

	@SuppressWarnings("unused")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
		L.v("onItemClick() position:" + position + " id:" + id);
		
		final BoardShowEntry boardEntry = (BoardShowEntry)getListView().getItemAtPosition(position);
		
		if (boardEntry.getType() == 2){
			Intent i = new Intent(getActivity(), BoardPhotoActivity.class);
			i.putExtra("download_url", boardEntry.getDownloadURL());
			i.putExtra("thumbnail_url", boardEntry.getThumbnailURL());
			i.putExtra("mime", boardEntry.getMime());

	        startActivity(i);
		}else if (boardEntry.getType() == 3){
			PermissionListener permissionListener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					clickFileItem(boardEntry);
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {

				}
			};
			TedPermission.create()
					.setPermissionListener(permissionListener)
					.setDeniedMessage(R.string.permission_denied_message)
					.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.check();
		}
	}

	/**
	 * Decides between downloading and opening. Entries whose name fails resolveDownloadFile end
	 * with a toast.
	 */
	private void clickFileItem(final BoardShowEntry boardEntry) {
		int boardId = getArguments().getInt("board_id");
		
		File downloadBasePath = new File(new File(Environment.getExternalStorageDirectory(), "download"), "swf_player");
    	downloadBasePath.mkdirs();
    	
    	final File fileName;
    	try{
    		fileName = resolveDownloadFile(downloadBasePath, boardId, boardEntry.getFileName());
    	}catch(IllegalArgumentException e){
    		L.e(e);
    		Utils.toast(getActivity(), R.string.file_not_support);
    		return;
    	}
    	
    	// A partial file also counts as missing; for example, a 4096-byte local copy of a
    	// 10240-byte entry fails the length check and leads to the download dialog.
    	if (!fileName.exists() || fileName.length() != boardEntry.getFileSize()){
    		getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentManager fm = getActivity().getSupportFragmentManager();
		            ConfirmDialog dialog = new ConfirmDialog();
		            dialog.setMessage(getString(R.string.are_you_sure_to_download));
		            dialog.setType(TYPE_BOARD_DOWNLOAD);
		            dialog.setTitle(boardEntry.getFileName());
		            dialog.setConfirmDialogListener(BoardShowFragment.this);
		            // The entry travels as the dialog's data so onFinishConfirmDialog can build
		            // the download from it.
		            dialog.setData(boardEntry);
		            // commitAllowingStateLoss lets the dialog be added even if the activity state
		            // has already been saved.
		            getFragmentManager().beginTransaction().add(dialog, "fragment_show_message").commitAllowingStateLoss();
				}
            });
    	}else{
    		Utils.updateRecentList(getActivity(), fileName, Utils.getMimeType(fileName));
            
            Pref.setString(getActivity(), "open_mode", "http");
            
            Intent intent = Utils.createOpenIntent(getActivity(), fileName, Utils.getMimeType(fileName));
			// Any failure to start the viewer, such as no app handling the mime type, becomes a
			// toast.
			try{
				startActivity(intent);
			}catch(Exception e){
				Utils.toast(getActivity(), R.string.file_not_support);
			}
    	}
	}

	/**
	 * Builds the name as boardId + "_" + fileName and keeps only its last path component. For
	 * example, board 7 with "a/b.swf" gives "7_a/b.swf", whose getName() is "b.swf". The
	 * canonical-path check then confirms the result lies inside basePath. Callers get an
	 * IllegalArgumentException otherwise.
	 */
	private static File resolveDownloadFile(File basePath, int boardId, String fileName) {
		File file = new File(basePath, new File(boardId + "_" + fileName).getName());
		try {
			// The trailing separator stops a sibling directory such as swf_player2 from passing
			// the prefix test.
			String base = basePath.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("Invalid file name: " + fileName);
			}
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as invalid too.
			throw new IllegalArgumentException("Invalid file name: " + fileName, e);
		}
		return file;
	}

	@Override
	public void onFinishMessageDialog(MessageDialog dialog) {
		L.v("onFinishMessageDialog()");
	}

	@Override
	public void onFinishConfirmDialog(ConfirmDialog dialog) {
		L.v("onFinishConfirmDialog()");
		
		final int type = dialog.getType();
		switch (type){
		case TYPE_BOARD_DOWNLOAD: {
			final BoardShowEntry boardEntry = (BoardShowEntry)dialog.getData();
			
			FragmentManager fm = getActivity().getSupportFragmentManager();
            ProgressDialog progressDialog = new ProgressDialog();                
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setTitle(boardEntry.getFileName());
            progressDialog.setProgressDialogListener(BoardShowFragment.this);
    		// The progress dialog is shown before the thread starts, because the runnable updates
    		// and dismisses it.
    		progressDialog.show(fm, "fragment_progress_message");
            
    		Thread downloadThread = new Thread(new DownloadRunnable(boardEntry, progressDialog));
    		downloadThread.start();
    		
			break;
		}
		case TYPE_FILE_OPEN: {
			final File fileName = (File)dialog.getData();
			
			Utils.updateRecentList(getActivity(), fileName, Utils.getMimeType(fileName));
            
            Pref.setString(getActivity(), "open_mode", "http");
            
            Intent intent = Utils.createOpenIntent(getActivity(), fileName, Utils.getMimeType(fileName));
			try{
				startActivity(intent);
			}catch(Exception e){
				Utils.toast(getActivity(), R.string.file_not_support);
			}
			break;
		}
		default:
			L.w("unknown type!");
		}
	}
	
	/**
	 * Runs on its own thread. It posts to the server and checks for status 200, then streams the
	 * body into downloadFile in 4096-byte chunks, posting a progress text to the UI thread for
	 * each chunk. On success it offers to open the file; on any failure it deletes the partial
	 * file and closes the dialog.
	 */
	private class DownloadRunnable implements Runnable{
		private BoardShowEntry selectedItem;
		private ProgressDialog dialog;
		@Getter private DallevoRequest request;
		/**
		 * Checked once per chunk; set through stop().
		 */
		private boolean stop = false;
		/**
		 * Running byte count; the UI runnables read it when they run, so they can show a count
		 * from a later chunk than the one that posted them.
		 */
		private int progress;
		@Getter @Setter private File downloadFile;
		
		public DownloadRunnable(BoardShowEntry selectedItem, ProgressDialog dialog){
			super();
			this.selectedItem = selectedItem;
			this.dialog = dialog;
			
			int boardId = getArguments().getInt("board_id");
			
			File downloadBasePath = new File(new File(Environment.getExternalStorageDirectory(), "download"), "swf_player");
	    	downloadBasePath.mkdirs();
	    	
	    	// Uses the same resolution as clickFileItem, so a complete download passes that
	    	// method's size check next time.
	    	downloadFile = resolveDownloadFile(downloadBasePath, boardId, selectedItem.getFileName());
		}

		/**
		 * request.execute() catches its own errors and leaves no response, so a failed start ends in
		 * the catch block below.
		 */
		@SneakyThrows
		@Override
		public void run() {
			// Cleared at the start, so a stop() made before run() does not cut this download
			// short.
			stop = false;
			
			request = DallevoClient.getInstance().createRequest();
			// The full URL is the server base joined with the entry's relative download URL.
			request.setUrl(DallevoServer.getServerURL() + selectedItem.getDownloadURL());
			request.setMethod("POST");
			request.execute();
			
			L.v("URL:" + request.getUrl());
			
			BufferedOutputStream outStream = null;
			BufferedInputStream inStream = null;
	        
	        try{
	        	// Removes any earlier partial copy before the status check, so a rejected request
	        	// leaves no stale file behind.
	        	downloadFile.delete();
	        	
	        	// A server error answer, such as 404 for a file deleted meanwhile, is a failed
	        	// download, not the file.
	        	if (request.getResponse().getStatusLine().getStatusCode() != 200)
	        		throw new IOException("HTTP " + request.getResponse().getStatusLine());
	        	
	            inStream = new BufferedInputStream(request.getResultInputStream(), 4096);
	        	outStream = new BufferedOutputStream(new FileOutputStream(downloadFile), 4096);
	            
	            byte[] buffer = new byte[4096];
	            int read = 0;
	            progress = 0;
	            
	            // Ends when read returns -1 at end of stream or when stop is set. For example,
	            // 10000 bytes arrive as 4096, 4096 and 1808, leaving progress at 10000.
	            while ((read = inStream.read(buffer)) > 0 && !stop){
	            	outStream.write(buffer, 0, read);
	            
	            	progress += read;
	            	
	            	getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.setMessage(android.text.format.Formatter.formatShortFileSize(getActivity(), progress) + " / " + android.text.format.Formatter.formatShortFileSize(getActivity(), selectedItem.getFileSize()));
						}
	            	});
	            }
	            
	            // A stopped copy goes through the catch block, so the incomplete file is deleted.
	            if (stop){
	            	throw new Exception("Stop!");
	            }
	        	
	        	L.v("Download done!!!");
	        	
	        	// Replaces the progress dialog with an open-file confirmation that carries the
	        	// File as data under TYPE_FILE_OPEN.
	        	getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismissAllowingStateLoss();

						FragmentManager fm = getActivity().getSupportFragmentManager();
	                    ConfirmDialog dialog = new ConfirmDialog();
	                    dialog.setMessage(getString(R.string.are_you_sure_to_open));
	                    dialog.setTitle(selectedItem.getFileName());
	                    dialog.setConfirmDialogListener(BoardShowFragment.this);
	                    dialog.setData(getDownloadFile());
	                    dialog.setType(TYPE_FILE_OPEN);
	                    getFragmentManager().beginTransaction().add(dialog, "fragment_openfile_message").commitAllowingStateLoss();
					}
                });
	        }catch(Exception e){
	        	L.e(e);
	        	
	        	if (downloadFile.exists())
	        		downloadFile.delete();
	        	
	        	// A failed start (no response) or a failed read closes the progress dialog and tells
	        	// the user, instead of leaving the dialog open.
	        	final Activity activity = getActivity();
	        	// getActivity() returns null once the fragment is detached, which this check
	        	// covers.
	        	if (activity != null)
	        		activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismissAllowingStateLoss();
							Utils.toast(activity, R.string.load_failed_message);
						}
	        		});
	        }finally{
	        	// Close errors are swallowed; the output stream is closed first so its buffered
	        	// bytes are flushed.
	        	try{
		        	if (outStream != null)
		        		outStream.close();
		        	if (inStream != null)
		        		inStream.close();
	        	}catch(IOException e){
	        	}
	        }
	        
	        
	        // Asks the media scanner to index the path when an activity is still attached.
	        if (getActivity() != null)
	        	getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadFile)));
			else
				L.w("activity is null!");
	        
	        L.v("MediaScan " + downloadFile.getAbsolutePath() + " Download done!!!");
		}
		
		public void stop(){
			stop = true;
		}
	}

	@Override
	public void onFinishProgressDialog(ProgressDialog dialog, int action) {
	}

	@Override
	public void onCancelConfirmDialog(ConfirmDialog dialog) {
		L.v("onCancelConfirmDialog()");
	}

	@Override
	public void onClickGood(int id) {
		Bundle bundle = new Bundle();
    	bundle.putInt("board_show_command", BoardShowLoader.COMMAND_GOOD_BOARD);
    	bundle.putInt("board_id", getArguments().getInt("board_id"));

		getLoaderManager().restartLoader(0, bundle, this);
	}

	@Override
	public void onClickBad(int id) {
		Bundle bundle = new Bundle();
    	bundle.putInt("board_show_command", BoardShowLoader.COMMAND_BAD_BOARD);
    	bundle.putInt("board_id", getArguments().getInt("board_id"));

		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		L.v("onCreateContextMenu()");
		
		// Only type 4 entries get a Delete item; for other types the menu stays empty.
		if (v == getListView()) {
			int nPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			L.v("nPosition:" + nPosition);
	        
			BoardShowEntry boardShowEntry = (BoardShowEntry)getListView().getItemAtPosition(nPosition);
			
			if (boardShowEntry.getType() == 4){
				menu.setHeaderTitle(boardShowEntry.getTitle());
				menu.add(0, MENU_ID_DELETE, MENU_ID_DELETE, getString(R.string.delete));
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		L.v("onContextItemSelected()");
		// Returns false in every case, which by Android's contract lets normal menu handling
		// continue.
		super.onContextItemSelected(item);
		
		int nPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		L.v("nPosition:" + nPosition);
        
		BoardShowEntry boardShowEntry = (BoardShowEntry)getListView().getItemAtPosition(nPosition);
		
		switch (item.getItemId()) {
		case MENU_ID_DELETE: 
			// The type is checked again before deleting.
			if (boardShowEntry.getType() == 4){
				onClickDelete(boardShowEntry);
			}
			break;
		}
		
		return false;
	}

	private void onClickDelete(BoardShowEntry boardShowEntry) {
		// The list stays hidden until onLoadFinished shows it again.
		setListShown(false);

		Bundle bundle = new Bundle();
		bundle.putInt("first_position", 0);
		bundle.putInt("last_position", 20);
		// The comment id and a fixed range of 0 to 20 go with the delete command.
		bundle.putInt("comment_id", boardShowEntry.getCommentId());
		bundle.putInt("board_show_command", BoardShowLoader.COMMAND_DELETE_COMMENT);
		bundle.putInt("board_id", getArguments().getInt("board_id"));
        
        getLoaderManager().restartLoader(0, bundle, this);
	}
	
	private void calcPosition(AbsListView view) {
		firstPosition = view.getFirstVisiblePosition();
		lastPosition = view.getLastVisiblePosition();
		L.v("position : " + firstPosition + "_" + lastPosition);
	}
	
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE){
				calcPosition(view);
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @SuppressWarnings("unused")
	private void scrollListViewByPosition(int index){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getListView().smoothScrollToPositionFromTop(index, 0);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			int first = getListView().getFirstVisiblePosition();
			int last = getListView().getLastVisiblePosition();

			if (index < first){
				getListView().smoothScrollToPosition(index);
			}else{
				getListView().smoothScrollToPosition(index + last - first - 2);
			}
		}else{
			getListView().setSelectionFromTop(index, 0);
		}
	}
	
	@SuppressWarnings("unused")
	private Bitmap downloadBitmap(String fileUrl) {
        URL myFileUrl = null;          
        Bitmap bitmap = null;
        
        try {
             myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {
             L.v("URL MalformedURLException", e);
        }
        try { 	        
             HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
             conn.setDoInput(true);
             conn.connect();
             InputStream is = conn.getInputStream();
             bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
             L.v("download IOException", e);
        }
        
        return bitmap;
   }
	
	@SuppressLint("NewApi")
	@Override
	public Loader<BoardShowLoader.BoardShowResult> onCreateLoader(int id, Bundle args) {
		L.v("onCreateLoader() args:" + args);
		
		AppCompatActivity activity = ((AppCompatActivity)getActivity());
		ActionBar actionBar = activity.getSupportActionBar();
		
		if (actionBar.getCustomView() != null){
			((TextView)actionBar.getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.dallevo_net);
			((TextView)actionBar.getCustomView().findViewById(R.id.actionbar_subtitle)).setText(R.string.dallevo_neural_network);
		}
		
		return new BoardShowLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<BoardShowLoader.BoardShowResult> loader,
			BoardShowLoader.BoardShowResult result) {
		L.v("onLoadFinished()");
		
		setListShown(true);
		getSendButton().setEnabled(true);
		
		if (result.result){
			// Change notices are switched off while clearing and adding, so the list is redrawn
			// once by notifyDataSetChanged.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			
			for (BoardShowEntry board : result.boards){
				mAdapter.add(board);
			}
			
			mAdapter.notifyDataSetChanged();
			
			headerView.setVisibility(View.VISIBLE);
	        footerView.setVisibility(View.VISIBLE);
	        
			// Posted to the list's message queue, so it runs after this callback returns.
			mPullRefreshListView.post(new Runnable(){
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
	        });
			
			BoardShowLoader boardShowLoader = (BoardShowLoader)loader;
			if (boardShowLoader.getCommand() == BoardShowLoader.COMMAND_WRITE_COMMENT){
				getEditText().setText("");
			}
		}else{
			// A failed load ends the pull-to-refresh as well, so the indicator stops spinning.
			mPullRefreshListView.onRefreshComplete();
			// A failed result opens the login screen.
			startActivity(new Intent(getActivity(), UserLoginActivity.class));
		}
		
		// A server message is shown after success or failure alike.
		if (!TextUtils.isEmpty(result.message)){
			Utils.toast(getActivity(), result.message);
		}
	}

	@Override
	public void onLoaderReset(Loader<BoardShowLoader.BoardShowResult> loader) {
		L.v("onLoaderReset()");
		// Empties the adapter so it keeps no entries from a loader that no longer exists.
		mAdapter.clear();
	}
}

/*
 * Scrolling list of board entries fetched from the server as XML. Every load starts by sending
 * message 0 to loadHandler. loadList posts the search query plus offset and max parameters, and
 * parseList walks the reply, handing each boarditem to parseBoardItem, which builds or reuses a
 * BoardItem by id and posts it to the UI thread. offset and limit are reset on refresh and
 * otherwise taken from the visible rows by updateVisibleRange. The dialogs read selectedItem and
 * drive deleteBoard, voteBoard and reportBoard, which reuse parseList on the server's reply.
 */
package com.dallevo.flashplayer.portal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import log.AppLog;
import com.dallevo.flashplayer.util.DallevoRequest;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BoardList extends ListActivity {
	
	/**
	 * Request code for the upload screen; its result always triggers a full reload, whatever the
	 * result code.
	 */
	static final int UPLOAD_BOARD_ITEM = 0;
	
	/**
	 * Paging window sent by loadList: offset as is and max as limit minus offset; both start as 0
	 * and 20, and refresh restores these values.
	 */
	int offset = 0;
	int limit = 20;
	BoardItemAdapter adapter;
	BoardItem selectedItem;
	boolean isLoading = false;
	TextView footerText;
	ProgressBar footerProgress;
	/**
	 * Maps an integer id, boxed as the key, to the BoardItem already built for it, so a reply that
	 * repeats an id updates that object; cleared together with the adapter.
	 */
	HashMap<Integer, BoardItem> itemsById = new HashMap<Integer, BoardItem>();
	private LinearLayout headerView;
	/**
	 * Cancelled in onPause if still running.
	 */
	BoardLoadTask loadTask;
	private AdView adView;	
	
	/**
	 * The listeners and the handler are created with the activity instance before onCreate runs,
	 * so they can be attached there.
	 */
	AbsListView.OnScrollListener scrollListener = new ScrollListener(this);
	
	AdapterView.OnItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);
	
	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	
	Handler loadHandler = new LoadHandler(this);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.debug();
		super .onCreate(savedInstanceState);
		
		setContentView(R.layout.list);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		headerView = (LinearLayout) inflater.inflate(R.layout.list_header, null);
		TextView titleText = headerView.findViewById(R.id.title);
		// A search intent carries its query in SearchManager.QUERY; the header then shows the
		// query and the search label, otherwise the default title and description.
		if (getIntent().getStringExtra(SearchManager.QUERY) != null) {
			titleText.setText(getIntent().getStringExtra(SearchManager.QUERY));
		} else {
			titleText.setText(R.string.dallevo_net);
		}
		titleText.setTextSize(35f);
		TextView descText = headerView.findViewById(R.id.description);
		if (getIntent().getStringExtra(SearchManager.QUERY) != null) {
			descText.setText(android.R.string.search_go);
		} else {
			descText.setText(R.string.dallevo_neural_network);				
		}
		
		// Footer text and progress bar are kept in fields for use outside onCreate.
		View footerView = inflater.inflate(R.layout.list_footer, null);
		footerText = footerView.findViewById(R.id.title);
		footerProgress = footerView.findViewById(R.id.progress);
		
		// Header and footer are added before setListAdapter, which older Android versions require,
		// and false makes them non-selectable. The header counts as list position 0, so list
		// positions run one ahead of adapter positions.
		getListView().addHeaderView(headerView, null, false);
		getListView().addFooterView(footerView, null, false);
		getListView().setOnScrollListener(scrollListener);
		getListView().setOnItemClickListener(itemClickListener);
		getListView().setOnItemLongClickListener(itemLongClickListener);
		
		adapter = new BoardItemAdapter(this, new ArrayList<BoardItem>());
		setListAdapter(adapter);
		
		// Queues the first load; the reload paths below send the same message.
		loadHandler.sendEmptyMessage(0);
		
		// The banner is appended to listLayout and released in onDestroy.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = findViewById(R.id.listLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// Only real search intents are recorded; the authority and mode must match those of the
		// suggestions provider.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"com.dallevo.flashplayer.searchprovider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(getIntent().getStringExtra(SearchManager.QUERY), null);
		}
	}
	
	@Override
	protected void onStart() {
		AppLog.debug();
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		AppLog.debug();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Stops an unfinished load so it does not keep working for a paused screen; true lets the
		// running thread be interrupted.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After an upload, the visible range is captured and the list and id map are emptied
		// before reloading, so the new entry can appear. Request code 1 reloads without clearing,
		// so existing items are updated in place by id.
		if (requestCode == UPLOAD_BOARD_ITEM) {
			updateVisibleRange(getListView());
			adapter.clear();
			itemsById.clear();
			loadHandler.sendEmptyMessage(0);
		} else if (requestCode == 1) {
			
			loadHandler.sendEmptyMessage(0);

		}
	}
	
	
	/**
	 * Sends the optional search query and the paging window, then parses the reply. Example: on
	 * first load, offset 0 and limit 20 send offset=0 and max=20; after updateVisibleRange reads
	 * list rows 5 to 14 (posts 4 to 13), the next call sends offset=4 and max=10. All exceptions
	 * are logged and swallowed, so a failed load leaves the list as it was.
	 */
	public final void loadList() {
		try {
			DallevoClient apiClient = DallevoClient.getInstance();
			DallevoRequest httpRequest = apiClient.createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/board/mList");
			if (getIntent().getStringExtra(SearchManager.QUERY) != null) {
				httpRequest.addParam("q", getIntent().getStringExtra(SearchManager.QUERY));
			}			
			httpRequest.addParam("offset", offset + "");
			httpRequest.addParam("max", (limit - offset) + "");
			httpRequest.setMethod("POST");
			httpRequest.execute();
			AppLog.debug();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
			parseList(parser);			
		} catch (XmlPullParserException e) {
			AppLog.exception();
		} catch (NullPointerException e) {
			AppLog.exception();
		} catch (IllegalStateException e) {
			AppLog.exception();
		} catch (IOException e) {
			AppLog.exception();
		} catch (Exception e) {
			AppLog.exception();
		}
	}	
	
	
	/**
	 * Shared by the list load and by the delete, vote and report replies. It reads the text after
	 * error, login, result and message tags, posts each message through ShowToastRunnable, and
	 * passes every boarditem start tag to parseBoardItem. It returns the last result as parsed by
	 * Boolean.parseBoolean, or false when none is present.
	 */
	private boolean parseList(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		int eventType = parser.getEventType();
		boolean result = false;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("error".equals(parser.getName())) {
					eventType = parser.next();
					AppLog.debug();
				} else if ("login".equals(parser.getName())) {
					eventType = parser.next();
					AppLog.debug();
				} else if ("result".equals(parser.getName())) {
					eventType = parser.next();
					result = Boolean.parseBoolean(parser.getText());
					AppLog.debug();
				} else if ("message".equals(parser.getName())) {
					eventType = parser.next();
					String message = parser.getText();
					runOnUiThread(new ShowToastRunnable(this, message));
					AppLog.debug();
				} else if ("boarditem".equals(parser.getName())) {
					// parseBoardItem consumes events through the matching end tag, so the next
					// call to next() continues after the item.
					parseBoardItem(parser);
				}
				break;
			}
			eventType = parser.next();
		}
		return result;
	}
	
	// Reads one <boarditem> element and hands the item to the UI thread
	private void parseBoardItem(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// Starts on the boarditem start tag itself, which none of the names below match.
		int eventType = parser.getEventType();
		BoardItem item = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("id".equals(parser.getName())) {
					eventType = parser.next();
					int id = Integer.parseInt(parser.getText());
					// A known id reuses the stored object, so its fields are overwritten in place;
					// a new id starts from new BoardItem(0). Every other field is set on item, so
					// id must come first in each element.
					if (itemsById.get(id) == null) {
						item = new BoardItem(0);
					} else {
						item = itemsById.get(id);
					}
					item.setId(id);
				} else if ("title".equals(parser.getName())) {
					eventType = parser.next();
					item.setTitle(parser.getText());
				} else if ("user".equals(parser.getName())) {
					eventType = parser.next();
					item.setUser(parser.getText());
					// The same user text fills both user and user name.
					item.setUserName(parser.getText());
				} else if ("readCount".equals(parser.getName())) {
					eventType = parser.next();
					item.setReadCount(Integer.parseInt(parser.getText()));
				} else if ("commentCount".equals(parser.getName())) {
					eventType = parser.next();
					item.setCommentCount(Integer.parseInt(parser.getText()));
				} else if ("voteCount".equals(parser.getName())) {
					eventType = parser.next();
					item.setVoteCount(Integer.parseInt(parser.getText()));
				} else if ("dateCreated".equals(parser.getName())) {
					eventType = parser.next();
					// The pattern is year, month, day, hour in 1 to 24 form, minute and second,
					// with no separators. The result is reformatted for the locale with
					// abbreviated month, date and time; text that does not parse leaves
					// dateCreated unset.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
					try {
						Date date = dateFormat.parse(parser.getText());
						item.setDateCreated(DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_TIME));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				break;
			// Only the closing boarditem tag ends the item; other end tags fall through.
			case XmlPullParser.END_TAG:
				if ("boarditem".equals(parser.getName())) {
					
					int readCount = item.getReadCount();
					// The count text picks its form by read count: 0 gives only the vote count, 1
					// uses the singular read label, and more uses reads. For example, 3 reads and
					// 5 votes give 3, the reads string, a slash and 5. A negative count sets
					// nothing.
					if (readCount == 0) {
						item.setCountText(item.getVoteCount());
					} else if (readCount == 1) {
						item.setCountText(readCount + " " + getString(R.string.read) + " / "
								+ item.getVoteCount());
					} else if (readCount > 1) {
						
						item.setCountText(readCount + " " + getString(R.string.reads) + " / "
								+ item.getVoteCount());
					}
					
					AppLog.debug();
					// The finished item goes to the UI thread through UpdateItemRunnable, and the
					// method returns at once so parseList resumes after this element. If the
					// document ends first, no item is posted.
					runOnUiThread(new UpdateItemRunnable(this, item));
					return;
				}
				
				break;
			}
			eventType = parser.next();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = null;
		
		// Menu ids 0 to 3 must stay in step with the switch in onOptionsItemSelected.
		item = menu.add(Menu.NONE, 0, Menu.NONE, R.string.refresh);
		item.setIcon(R.drawable.ic_menu_refresh);
		
		item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.upload);
		item.setIcon(android.R.drawable.ic_menu_add);
		
		item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.dallevo_net);
		item.setIcon(android.R.drawable.ic_menu_compass);		
		
		item = menu.add(Menu.NONE, 3, Menu.NONE, android.R.string.search_go);
		item.setIcon(android.R.drawable.ic_search_category_default);		
		
		return super .onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		AppLog.debug();
		switch (item.getItemId()) {
		case 0: // Refresh
			// Drops every item and the id map and restores the first window of 0 to 20 before
			// reloading.
			adapter.clear();
			itemsById.clear();
			offset = 0;
			limit = 20;
			loadHandler.sendEmptyMessage(0);
			break;
		case 1: // Upload
			// Started for result so onActivityResult reloads the list when the upload screen
			// closes.
			Intent intent = new Intent(BoardList.this, BoardCreate.class);
			startActivityForResult(intent, UPLOAD_BOARD_ITEM);
			break;
		case 2: // link to the web site
			Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.flashportal.example"));
			startActivity(intentWeb);
			break;
		case 3: // search
			onSearchRequested();
			break;
		default:
			result = super .onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search box empty, with no text selected, no extra app data and local rather
		// than global search; returning true reports the request as handled.
		startSearch("", false, null, false);
		return true;
	}
	
	
	
	
	/**
	 * Delete, vote and report follow one pattern: a GET with the id in the path and the reply
	 * parsed by parseList, so any message is toasted and any boarditem is merged into the list.
	 * Each returns the reply's result flag, or false without a response or on XML, I/O or illegal
	 * state errors.
	 */
	public final boolean deleteBoard(int id) {
		try {
			DallevoClient apiClient = DallevoClient.getInstance();
			DallevoRequest httpRequest = apiClient.createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/board/mDelete/" + id);
			httpRequest.setMethod("GET");
			httpRequest.execute();
			if (httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
				return parseList(parser);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final boolean voteBoard(int id) {
		try {
			DallevoClient apiClient = DallevoClient.getInstance();
			DallevoRequest httpRequest = apiClient.createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/board/mVote/" + id);
			httpRequest.setMethod("GET");
			httpRequest.execute();
			if (httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
				return parseList(parser);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final boolean reportBoard(int id) {
		try {
			DallevoClient apiClient = DallevoClient.getInstance();
			DallevoRequest httpRequest = apiClient.createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/board/mReport/" + id);
			httpRequest.setMethod("GET");
			httpRequest.execute();
			if (httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
				return parseList(parser);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Both dialogs read selectedItem, so it must be set before showDialog; without it the
		// default returns no dialog.
		if (selectedItem != null) {
			AlertDialog.Builder builder = null;
			
			// Title and icon are fixed when the dialog is built, and showDialog reuses a built
			// dialog for the same id until it is removed.
			switch(id){
			case 0: // delete confirmation
				builder = new AlertDialog.Builder(BoardList.this).setTitle(selectedItem.getTitle())
				.setIcon(getResources().getDrawable(R.drawable.swf_new_quad))
				.setMessage(R.string.are_you_sure_to_delete)
				.setPositiveButton(android.R.string.ok, new DeleteConfirmClickListener(this))
				.setNegativeButton(android.R.string.cancel, null);
				return builder.create();
			case 1: // item actions
				builder = new AlertDialog.Builder(BoardList.this).setTitle(selectedItem.getTitle())
				.setIcon(getResources().getDrawable(R.drawable.swf_new_quad))
				.setItems(new String[] {
						getResources().getString(R.string.good),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.policy_violation_report) }, new ItemActionClickListener(this));
				return builder.create();
			}
		}
		return super.onCreateDialog(id);
	}
	
	// Stores the first and last visible list positions
	private void updateVisibleRange(AbsListView view) {
		// Positions come from the ListView, so they include the header row at position 0: the
		// first visible post is at offset one less, and the last visible position is one past the
		// last visible post; they feed the offset and max of the next loadList.
		offset = Math.max(0, view.getFirstVisiblePosition() - 1);
		limit = view.getLastVisiblePosition();
		AppLog.debug();
	}
	
	/**
	 * Near the end of the list, while nothing loads, asks for the page after the last item, once
	 * for each number of items (a page that brings nothing is not asked for again).
	 */
	static class ScrollListener implements AbsListView.OnScrollListener {
		private final BoardList activity;
		private int requestedAt = -1;

		ScrollListener(BoardList activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (activity.adapter != null && !activity.isLoading && activity.adapter.getCount() > 0
					&& activity.adapter.getCount() != requestedAt
					&& firstVisibleItem + visibleItemCount >= totalItemCount) {
				requestedAt = activity.adapter.getCount();
				activity.isLoading = true;
				activity.offset = activity.adapter.getCount();
				activity.limit = activity.offset + 20;
				activity.loadHandler.sendEmptyMessage(0);
			}
		}
	}

	/** Opens the tapped post; coming back reloads the list in place (request code 1). */
	static class ItemClickListener implements AdapterView.OnItemClickListener {
		private final BoardList activity;

		ItemClickListener(BoardList activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BoardItem item = (BoardItem) parent.getItemAtPosition(position);
			Intent intent = new Intent(activity, BoardShow.class);
			intent.putExtra("board_id", item.getId());
			activity.startActivityForResult(intent, 1);
		}
	}

	/** Offers Good, Delete and Report for the long-pressed post. */
	static class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final BoardList activity;

		ItemLongClickListener(BoardList activity) {
			this.activity = activity;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			activity.selectedItem = (BoardItem) parent.getItemAtPosition(position);
			activity.removeDialog(1);
			activity.showDialog(1);
			return true;
		}
	}

	/** Good and Report are sent at once and the list is reloaded; Delete asks first. */
	static class ItemActionClickListener implements DialogInterface.OnClickListener {
		private final BoardList activity;

		ItemActionClickListener(BoardList activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, final int which) {
			if (which == 1) {
				activity.removeDialog(0);
				activity.showDialog(0);
				return;
			}
			final int id = activity.selectedItem.getId();
			new Thread(new Runnable() {
				public void run() {
					if (which == 0 ? activity.voteBoard(id) : activity.reportBoard(id)) {
						activity.loadHandler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}

	/** Deletes the selected post, then loads the list again from the top. */
	static class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
		private final BoardList activity;

		DeleteConfirmClickListener(BoardList activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			final int id = activity.selectedItem.getId();
			new Thread(new Runnable() {
				public void run() {
					if (activity.deleteBoard(id)) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.adapter.clear();
								activity.itemsById.clear();
								activity.offset = 0;
								activity.limit = 20;
								activity.loadHandler.sendEmptyMessage(0);
							}
						});
					}
				}
			}).start();
		}
	}

	/** Message 0 starts a load of the current window. */
	static class LoadHandler extends Handler {
		private final BoardList activity;

		LoadHandler(BoardList activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.loadTask = new BoardLoadTask(activity);
			activity.loadTask.execute();
		}
	}

	/** Runs loadList off the UI thread while the footer shows the progress. */
	static class BoardLoadTask extends AsyncTask<Void, Void, Void> {
		private final BoardList activity;

		BoardLoadTask(BoardList activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.isLoading = true;
			activity.footerText.setText(R.string.loading);
			activity.footerProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			activity.loadList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.footerText.setText("");
			activity.footerProgress.setVisibility(View.GONE);
			activity.isLoading = false;
			// The loaded items are in the adapter now; the rows visible once the list has laid them
			// out become the window for the next call, unless another load has started by then.
			activity.getListView().post(new Runnable() {
				public void run() {
					if (!activity.isLoading) {
						activity.updateVisibleRange(activity.getListView());
					}
				}
			});
		}

		@Override
		protected void onCancelled() {
			onPostExecute(null);
		}
	}

	/** Shows a parsed item: a new id is added to the list, a known one is redrawn. */
	static class UpdateItemRunnable implements Runnable {
		private final BoardList activity;
		private final BoardItem item;

		UpdateItemRunnable(BoardList activity, BoardItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void run() {
			if (activity.itemsById.get(item.getId()) == null) {
				activity.itemsById.put(item.getId(), item);
				activity.adapter.add(item);
			} else {
				activity.adapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Shows one board post as a list. The post id comes from the intent's board_id, and each start of
 * the screen sends message 0 to the handler, which runs MainTask to fetch the post's XML off the
 * main thread. loadBoard and the parse methods turn that XML into BoardItem rows and post each row
 * to the UI thread through addItem, in document order. Tapping an attachment row leads through
 * numbered dialogs to LoadTask, which downloads the file and offers to open it. Long-pressing a
 * comment deletes it, and the footer form posts a new one; both reload the post on success. Dialog
 * ids 0, 1, 2, 4 and 5 are shared by onCreateDialog, the tasks and the listeners, and each of them
 * needs selectedItem to be set first.
 */
package com.dallevo.flashplayer.portal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import log.AppLog;
import com.dallevo.flashplayer.util.DallevoRequest;
import com.dallevo.flashplayer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BoardShow extends ListActivity {
	/**
	 * Assigned when dialog 2 is built in onCreateDialog; LoadTask writes the maximum and progress
	 * into it, so it is only usable while dialog 2 exists.
	 */
	ProgressDialog progressDialog;
	private AdView adView;
    /**
     * The latest download task. OpenConfirmListener opens its file, so it must be made for the
     * current selectedItem before dialog 1 acts.
     */
    LoadTask loadTask;
    MainTask mainTask;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; worker threads send message 0 here to reload the post without touching views
     * themselves.
     */
    Handler handler = new MessageHandler(this);
    Thread imageThread;
    /**
     * Holds only the most recently decoded thumbnail, so that onDestroy can recycle it.
     */
    Bitmap thumbnail;
    
    private View footerView;
    TextView footerTitle;
    View commentForm;
    ProgressBar loadingBar;
    BoardAdapter boardAdapter;
    LinearLayout headerView;
    /**
     * The row that the open dialog acts on. The click listeners set it before showing a dialog,
     * and onCreateDialog, LoadTask and the confirm listeners read it.
     */
    BoardItem selectedItem;
    EditText commentInput;
    /**
     * Counts attachment elements across calls of parseAttachments, which runs once per attachment.
     * loadBoard resets it to zero, so the attachment header row is added only for the first
     * attachment of each load.
     */
    int cntAttachmentTotal;
    
    ItemListener listener = new ItemListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.debug();
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);
		
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.incoming_message);
        
        headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_header, null);
        
        // The header starts blank; parseBoardItem later fills the title and description and makes
        // them visible.
        TextView textTitle = headerView.findViewById(R.id.title);
        textTitle.setText("");
        textTitle.setTextSize(35);

        TextView textDescription = headerView.findViewById(R.id.description);
        textDescription.setText("");
        
        
        // The header is added as not selectable, so taps on it never reach the click listeners. It
        // also shifts list positions by one, which is why the listeners look rows up through
        // getItemAtPosition.
        getListView().addHeaderView(headerView, null, false);
        
        footerView = LayoutInflater.from(this).inflate(R.layout.list_item_footer, null);
        footerTitle = footerView.findViewById(R.id.title);
        loadingBar = footerView.findViewById(R.id.progress);
        commentForm = footerView.findViewById(R.id.comment_form);
        
        // The footer holds the loading text, the progress bar and the comment form; MainTask
        // switches between them around each load.
        getListView().addFooterView(footerView, null, false);

        getListView().setOnItemClickListener(new ItemClickListener(this));
        
        getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        
        commentInput = footerView.findViewById(R.id.editTextContent);
        
        Button commentWriteButton = footerView.findViewById(R.id.comment_write);
        commentWriteButton.setOnClickListener(new CommentWriteListener(this));
        
        
        // Create the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

	    LinearLayout layout = findViewById(R.id.listLayout);

	    // Add the adView to it
	    layout.addView(adView);

	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
	}

	@Override
	protected void onStart() {
		AppLog.debug();

		// Runs on every start, including a return from another screen, so the post is fetched
		// again each time. onPause cancels any load that is still running.
		handler.sendEmptyMessage(0);

        super.onStart();
	}

	@Override
	protected void onResume() {
		AppLog.debug();

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops a load or a download that is still running when the screen leaves the foreground;
		// a cancelled LoadTask deletes its partial file in onCancelled.
		if(mainTask != null && mainTask.isCancelled() == false) mainTask.cancel(true); 
        if(loadTask != null && loadTask.isCancelled() == false) loadTask.cancel(true); 
        
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
		      adView.destroy();
		      adView = null;
		    }
		
		// Frees the last thumbnail's pixels once the screen is gone.
		if(null != thumbnail)
		{
			thumbnail.recycle();
			thumbnail = null;
		}

		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog here takes its title from selectedItem, so with no item selected the
		// Activity default is returned. Callers call removeDialog before showDialog because the
		// Activity caches each built dialog by id and would otherwise show an earlier item's
		// title.
		if(selectedItem != null)
		{
			switch (id) {
			case 0:
				// This is the list of actions from filedownload_open_action. ItemSelectListener
				// treats index 1 as open and any other index as download.
				return new AlertDialog.Builder(BoardShow.this)
				.setTitle(selectedItem.getTitle())
				.setIcon(getResources().getDrawable(R.drawable.swf_new_quad))
				.setItems(R.array.filedownload_open_action, new ItemSelectListener(this))
				.create();
				
			case 1:
				return new AlertDialog.Builder(BoardShow.this)
				.setTitle(selectedItem.getTitle())
				.setIcon(getResources().getDrawable(R.drawable.swf_new_quad))
				.setMessage(R.string.is_it_open_file)
				.setPositiveButton(android.R.string.ok, new OpenConfirmListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
				
	        case 2:
	            progressDialog = new ProgressDialog(BoardShow.this);
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progressDialog.setIcon(getResources().getDrawable(R.drawable.swf_new_quad));
	            progressDialog.setTitle(selectedItem.getTitle() + "(" + selectedItem.getSize() + ")");
	            // The dialog cannot be dismissed with the back key, so its button is the only way
	            // to stop a download, through ProgressCancelListener.
	            progressDialog.setCancelable(false);
	            progressDialog.setButton(
	            		ProgressDialog.BUTTON_POSITIVE, 
	            		getString(android.R.string.cancel), 
	            		new ProgressCancelListener(this));
	            return progressDialog;
	            
			case 4:
				return new AlertDialog.Builder(BoardShow.this)
				.setTitle(selectedItem.getTitle())
				.setIcon(getResources().getDrawable(R.drawable.swf_new_quad))
				.setMessage(R.string.are_you_sure_to_delete)
				.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
				
				
			// Shown by LoadTask when a download fails; ErrorOkListener discards it afterwards.
			case 5:
				return new AlertDialog.Builder(BoardShow.this)
				.setTitle(selectedItem.getTitle())
				.setIcon(getResources().getDrawable(R.drawable.swf_new_quad))
				.setMessage(R.string.error)
				.setPositiveButton(android.R.string.ok, new ErrorOkListener(this))
				.create();
			}
		} 
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Fetches and decodes an image on the calling thread, so it belongs on a worker thread. IO
	 * failures are logged and return null, as does a stream that BitmapFactory cannot decode.
	 */
	private static Bitmap downloadBitmap(String url) {  
		Bitmap bitmap = null;  
		URL imgUrl = null;
		try {
			imgUrl = new URL(url); 
		} catch (MalformedURLException e) {
			AppLog.error();
		}  
        
        try {  
            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();  
            conn.setDoInput(true);  
            conn.connect();  
            InputStream is = conn.getInputStream();  

            bitmap = BitmapFactory.decodeStream(is); 
        } catch (IOException e) {
        	AppLog.error();
        }

        return bitmap;  
    }
	
	
	/*
	 * boardId => 파라미터 값을 HttpRequest를 통해 서버에 전송하여 XML 값을 받는다. 
	 */
	public final void loadBoard(final int boardId)
	{
        boolean loaded = false;
        try {
            DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
            httpRequest.setUrl(DallevoServer.getServerURL()+"/board/mShow/"+boardId);
            httpRequest.setMethod("POST");
            httpRequest.execute();

            if(httpRequest.getResponse() != null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                XmlPullParser parser = factory.newPullParser();
                parser.setInput(httpRequest.getResultInputStream(), "UTF-8");

                // The count must start from zero on every load so that the attachment header row
                // comes back after a reload.
                cntAttachmentTotal = 0;
                this.parseResponse(parser);
                loaded = true;
            }
        }  catch (XmlPullParserException e) {
            e.printStackTrace();
        }  catch (IllegalStateException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        if (!loaded) {
            runOnUiThread(new ShowToastRunnable(this, getString(R.string.error)));
        }
	}
	
	/*
	 * commentId => 삭제하고자 하는 comment의 ID를 파라미터로 전달하여 HttpRequest를 통해 서버에 전송하여 XML값을 받는다. 
	 */
	public final boolean deleteComment(final int commentId) 
	{
        try {
            DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
            httpRequest.setUrl(DallevoServer.getServerURL()+"/comment/mDelete/"+commentId);
            httpRequest.setMethod("GET");
            httpRequest.execute();

            if(httpRequest.getResponse() != null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                XmlPullParser parser = factory.newPullParser();
                parser.setInput(httpRequest.getResultInputStream(), "UTF-8");

                return this.parseResponse(parser);
            }
        }  catch (XmlPullParserException e) {
            e.printStackTrace();
        }  catch (IllegalStateException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        return false;
	}
	
	
	/*
	 * XML 값을 parsing 해서 각 각의 tag 값에 따른 결과값을 반환한다. 
	 */
	private boolean parseResponse(XmlPullParser xpp) throws IOException, XmlPullParserException {
		int eventType = xpp.getEventType();
		boolean result = false;

		while(eventType != XmlPullParser.END_DOCUMENT)
		{
		   if(eventType == XmlPullParser.START_TAG){

		       if("error".equals(xpp.getName())) {
		           eventType = xpp.next();
		           AppLog.debug();
		       } else if("result".equals(xpp.getName())) {
		           eventType = xpp.next();
		           result = Boolean.parseBoolean(xpp.getText());
		           AppLog.debug();
		       } else if("message".equals(xpp.getName())) {
		           eventType = xpp.next();
		           final String message = xpp.getText();
		           
		           // Parsing runs on a worker thread, so the toast is posted to the UI thread.
		           runOnUiThread(new Runnable() {
	                   public void run() {
	                	   Toast.makeText(BoardShow.this, message, Toast.LENGTH_SHORT).show();
	                   }
	               });
		           AppLog.debug();
		       } else if("boarditem".equals(xpp.getName())) {
		           this.parseBoardItem(xpp);
		       } else if("comments".equals(xpp.getName())) {
		           this.parseComments(xpp);
		       } else if("attachment".equals(xpp.getName())) {
		           this.parseAttachments(xpp);
		       }
		   }
		   
		   eventType = xpp.next();
		}

		return result;
	}
	
	/**
	 * Entered at the boarditem start tag and returns at its end tag. Because of that, the title,
	 * user, dateCreated and content tags inside it are read as the post's own, while the same
	 * names under comments are left to parseComments. Title and user fill the header; the date and
	 * the content become list rows in the order their tags appear.
	 */
	private void parseBoardItem(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT) 
		{
			if(eventType == XmlPullParser.START_TAG) 
			{
				if("title".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					final String text = xpp.getText();
					runOnUiThread(new Runnable() {
		                   public void run() {
		                	   headerView.findViewById(R.id.title).setVisibility(View.VISIBLE);
		                	   headerView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
		                	   ((TextView)headerView.findViewById(R.id.title)).setText(text);
		                   }
					});
					
				} 
				else if("user".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					final String text = xpp.getText();
					runOnUiThread(new Runnable() {
		                   public void run() {
		                	   headerView.findViewById(R.id.description).setVisibility(View.VISIBLE);
		                	   headerView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
		                	   ((TextView)headerView.findViewById(R.id.description)).setText(text);
		                   }
					});
				}
				else if("dateCreated".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					final BoardItem dateItem = new BoardItem(1);
					dateItem.setLabel(getString(R.string.date));

					// server dates come as "yyyyMMddkkmmss"
					try {
						Date date = new SimpleDateFormat("yyyyMMddkkmmss").parse(xpp.getText());
						
						long createdTime = date.getTime();
						String dateString = DateUtils.formatDateTime(this, createdTime, DateUtils.FORMAT_SHOW_YEAR);
						dateItem.setContent(dateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					addItem(dateItem);
				}
				else if("content".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					final BoardItem contentItem = new BoardItem(0);
					contentItem.setContent(xpp.getText());
					
					addItem(contentItem);
				}
			}
			else if(eventType == XmlPullParser.END_TAG) 
			{
				if("boarditem".equals(xpp.getName())) 
				{
					return;
				}
			}
			
			eventType = xpp.next();
		}
	}
	
	/**
	 * Entered at the comments start tag and returns at its end tag. Each comment tag adds a new
	 * row, and the id, content, user and dateCreated tags that follow fill that row, so they must
	 * come after their comment tag. The counter is local, so the header row is added once per
	 * comments element; three comments give a header followed by three comment rows.
	 */
	private void parseComments(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		int eventType = xpp.getEventType();
		
		BoardItem commentItem = null;
		int cntCommentTotal = 0;
		
		while(eventType != XmlPullParser.END_DOCUMENT) 
		{
			if(eventType == XmlPullParser.START_TAG) 
			{
				if("comment".equals(xpp.getName())) 
				{
					cntCommentTotal++;
					
					if(1 == cntCommentTotal)
					{
						final BoardItem headItem = new BoardItem(2);
						this.addItem(headItem);
						headItem.setContent(getString(R.string.comment));
					}
					
					commentItem = new BoardItem(3);
					
					this.addItem(commentItem);
				} 
				else if("id".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					// This id is what DeleteConfirmListener later sends to deleteComment.
					final int commentId = Integer.parseInt(xpp.getText());
					
					commentItem.setId(commentId);
				}
				else if("content".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					final String commentContent = xpp.getText();
					
					commentItem.setContent(commentContent);
				}
				else if("user".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					final String userName = xpp.getText();
					
					commentItem.setLabel(userName);
				}
				else if("dateCreated".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					
					// server dates come as "yyyyMMddkkmmss"
					try {
						Date date = new SimpleDateFormat("yyyyMMddkkmmss").parse(xpp.getText());
						
						long createdTime = date.getTime();
						// Comment dates show the date and time of day with an abbreviated month,
						// and the same text is used as the row's display text.
						String dateString = DateUtils.formatDateTime(this, createdTime, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
						commentItem.setDate(dateString);
						commentItem.setDisplayText(commentItem.getDate());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			else if(eventType == XmlPullParser.END_TAG) 
			{
				if("comments".equals(xpp.getName())) 
				{
					return;
				}
			}
			
			eventType = xpp.next();
		}
	}
	
	/**
	 * Entered at an attachment start tag and returns at its end tag, so parseResponse calls it
	 * once for each attachment; that is why the count lives in the cntAttachmentTotal field. The
	 * child tags then fill the row made for that attachment.
	 */
	private void parseAttachments(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		int eventType = xpp.getEventType();
		
		BoardItem attachmentItem = null;
		
		while(eventType != XmlPullParser.END_DOCUMENT) 
		{
			if(eventType == XmlPullParser.START_TAG) 
			{
				if("attachment".equals(xpp.getName())) {
					cntAttachmentTotal++;
					if(1 == cntAttachmentTotal)
					{
						final BoardItem fileItem = new BoardItem(4);
						
						addItem(fileItem);
						fileItem.setContent(getString(R.string.attached_file));
					}
					
					attachmentItem = new BoardItem(5);
					
					addItem(attachmentItem);
				} 
				else if("downloadCount".equals(xpp.getName())) 
				{
					eventType = xpp.next();

					final String downloadCount = xpp.getText();
					attachmentItem.setLabel(getString(R.string.total_downloads) +" "+ downloadCount);
				}
				else if("filename".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					attachmentItem.setContent(xpp.getText());
					attachmentItem.setFileName(xpp.getText());
				}
				else if("filepath".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					attachmentItem.setFilePath(xpp.getText());
					AppLog.debug();
				}
				else if("thubmnailpath".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					
					attachmentItem.setThumbnailPath(xpp.getText());
					AppLog.debug();
					
					if(null != attachmentItem.getMimeType() && attachmentItem.getMimeType().startsWith("image"))
					{
						// The thumbnail path is appended to the server URL, so the server sends it
						// as a path starting from the root.
						final String url = DallevoServer.getServerURL() + xpp.getText();
						
						imageThread = new Thread(new ImageDownloadRunnable(this, url, attachmentItem));
						imageThread.start();
					}
				}
				else if("mime".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					
					attachmentItem.setMimeType(xpp.getText());
					AppLog.debug();
				}
				else if("filesize".equals(xpp.getName())) 
				{
					eventType = xpp.next();
					
					// The byte count is kept for the download and also shown as a rounded size
					// with a unit suffix.
					attachmentItem.setFileSize(Long.parseLong(xpp.getText()));
					attachmentItem.setDisplayText(Formatter.formatShortFileSize(getApplicationContext(), Long.parseLong(xpp.getText())));
				}
			}
			else if(eventType == XmlPullParser.END_TAG) 
			{
				if("attachment".equals(xpp.getName())) 
				{
					return;
				}
			}
			eventType = xpp.next();
		}
	}
	
	/**
	 * The parsers run on a worker thread, so the add is posted to the UI thread. Posted runnables
	 * run in the order they were posted, so the rows keep document order.
	 */
	private void addItem(final BoardItem item)
	{
		runOnUiThread(new AddItemRunnable(this, item));
	}

	/** The base of BoardShow's listeners and runnables: each works on the screen it was made for. */
	static class ItemListener {
		final BoardShow activity;

		ItemListener(BoardShow activity) {
			this.activity = activity;
		}
	}

	/** Message 0 (re)loads the post named by the intent's board_id. */
	static class MessageHandler extends Handler {
		private final BoardShow activity;

		MessageHandler(BoardShow activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message starts a fresh MainTask and stores it in the field, so onPause cancels
			// the newest load. board_id defaults to 0 when the intent carries none.
			activity.mainTask = new MainTask(activity);
			activity.mainTask.execute(activity.getIntent().getIntExtra("board_id", 0));
		}
	}

	/** Loads the post into an emptied list while the footer shows the progress. */
	static class MainTask extends AsyncTask<Integer, Void, Void> {
		private final BoardShow activity;

		MainTask(BoardShow activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// The adapter is made on the first load and then kept; clearing it on every load keeps
			// a reload from repeating the rows.
			if (activity.boardAdapter == null) {
				activity.boardAdapter = new BoardAdapter(activity);
				activity.setListAdapter(activity.boardAdapter);
			}
			activity.boardAdapter.clear();
			activity.footerTitle.setText(R.string.loading);
			activity.loadingBar.setVisibility(View.VISIBLE);
			activity.commentForm.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Integer... boardId) {
			activity.loadBoard(boardId[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the load succeeded, and swaps the loading indicator back for the
			// comment form.
			activity.footerTitle.setText("");
			activity.loadingBar.setVisibility(View.GONE);
			activity.commentForm.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads the selected attachment to download/swf_player on the external storage under the
	 * progress dialog, then asks whether to open it.
	 */
	static class LoadTask extends AsyncTask<Void, Integer, Boolean> {
		private final BoardShow activity;
		private final BoardItem item;
		final File file;

		/**
		 * Captures selectedItem now, so a later selection does not change this download. Only the
		 * last part of getFileName is kept; for example, "a/b/clip.swf" is saved as clip.swf in
		 * download/swf_player.
		 */
		LoadTask(BoardShow activity) {
			this.activity = activity;
			this.item = activity.selectedItem;
			File dir = new File(new File(Environment.getExternalStorageDirectory(), "download"), "swf_player");
			this.file = new File(dir, new File(item.getFileName()).getName());
		}

		@Override
		protected void onPreExecute() {
			// The dialog is rebuilt so it shows the current item's title. setMax must come after
			// showDialog, because progressDialog is only assigned while the dialog is being built.
			activity.removeDialog(2);
			activity.showDialog(2);
			activity.progressDialog.setMax((int) item.getSize());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
				httpRequest.setUrl(DallevoServer.getServerURL() + item.getFilePath());
				httpRequest.setMethod("POST");
				httpRequest.execute();
				InputStream in = httpRequest.getResultInputStream();
				byte[] buffer = new byte[4096];
				int total = 0;
				int read;
				// Reads chunks of up to 4096 bytes until the stream ends or the task is cancelled,
				// publishing the running byte count after each chunk; a 10000-byte file reports
				// 4096, then 8192, then 10000.
				while (!isCancelled() && (read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					total += read;
					publishProgress(total);
				}
				out.close();
				in.close();
				// A cancel that stops the loop early yields false here.
				return !isCancelled();
			} catch (Exception e) {
				// On any failure the partial file is removed, and false leads to error dialog 5.
				AppLog.exception();
				file.delete();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			activity.progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// A finished download asks whether to open the file (dialog 1); a failed one shows
			// error dialog 5.
			activity.dismissDialog(2);
			activity.removeDialog(done ? 1 : 5);
			activity.showDialog(done ? 1 : 5);
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after a cancel, so the progress dialog
			// is closed and the partial file deleted here.
			activity.dismissDialog(2);
			file.delete();
		}
	}

	/**
	 * Adds one row to the adapter. addItem creates it and posts it so that it runs on the UI
	 * thread.
	 */
	static class AddItemRunnable extends ItemListener implements Runnable {
		private final BoardItem item;

		AddItemRunnable(BoardShow activity, BoardItem item) {
			super(activity);
			this.item = item;
		}

		public void run() {
			activity.boardAdapter.add(item);
		}
	}

	/** Fetches an image attachment's thumbnail and shows it in the attachment's row. */
	static class ImageDownloadRunnable extends ItemListener implements Runnable {
		private final String url;
		private final BoardItem item;

		ImageDownloadRunnable(BoardShow activity, String url, BoardItem item) {
			super(activity);
			this.url = url;
			this.item = item;
		}

		public void run() {
			// Runs on its own thread, so the download blocks only that thread; a failed fetch
			// leaves the row without a thumbnail.
			final Bitmap bitmap = downloadBitmap(url);
			if (bitmap != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The bitmap is stored for onDestroy to recycle, set on its row, and the
						// list is redrawn to show it.
						activity.thumbnail = bitmap;
						item.setThumbnail(bitmap);
						activity.boardAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/** A tap on an attachment offers to download or open it. */
	static class ItemClickListener extends ItemListener implements AdapterView.OnItemClickListener {
		ItemClickListener(BoardShow activity) {
			super(activity);
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition accounts for the header row. Only type 5 rows, the attachments
			// made by parseAttachments, react to a tap.
			BoardItem item = (BoardItem) parent.getItemAtPosition(position);
			if (item.getType() == 5) {
				activity.selectedItem = item;
				activity.removeDialog(0);
				activity.showDialog(0);
			}
		}
	}

	/** A long press on a comment asks to delete it. */
	static class ItemLongClickListener extends ItemListener implements AdapterView.OnItemLongClickListener {
		ItemLongClickListener(BoardShow activity) {
			super(activity);
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			BoardItem item = (BoardItem) parent.getItemAtPosition(position);
			// Returning false for rows that are not comments leaves the long press unconsumed.
			if (item.getType() != 3) {
				return false;
			}
			activity.selectedItem = item;
			activity.removeDialog(4);
			activity.showDialog(4);
			return true;
		}
	}

	/** Download (then asked to open) or Open, which downloads first when the file is not there. */
	static class ItemSelectListener extends ItemListener implements DialogInterface.OnClickListener {
		ItemSelectListener(BoardShow activity) {
			super(activity);
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.loadTask = new LoadTask(activity);
			// Open (index 1) skips the download when the file is already saved; every other case
			// downloads, including Download when the file exists. A new LoadTask is made first in
			// both cases, because OpenConfirmListener opens loadTask.file.
			if (which == 1 && activity.loadTask.file.exists()) {
				new OpenConfirmListener(activity).onClick(dialog, which);
			} else {
				activity.loadTask.execute();
			}
		}
	}

	/** Opens the downloaded file with the app that plays its type. */
	static class OpenConfirmListener extends ItemListener implements DialogInterface.OnClickListener {
		OpenConfirmListener(BoardShow activity) {
			super(activity);
		}

		public void onClick(DialogInterface dialog, int which) {
			// Relies on loadTask having been made for selectedItem, since the file to open is
			// taken from it.
			activity.startActivity(Utils.createOpenIntent(activity, activity.loadTask.file, activity.selectedItem.getMimeType()));
		}
	}

	/**
	 * This is the progress dialog's only way out. cancel(true) interrupts the download thread, the
	 * read loop stops on isCancelled, and onCancelled deletes the partial file.
	 */
	static class ProgressCancelListener extends ItemListener implements DialogInterface.OnClickListener {
		ProgressCancelListener(BoardShow activity) {
			super(activity);
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.loadTask.cancel(true);
		}
	}

	/** Deletes the selected comment and reloads the post. */
	static class DeleteConfirmListener extends ItemListener implements DialogInterface.OnClickListener {
		DeleteConfirmListener(BoardShow activity) {
			super(activity);
		}

		public void onClick(DialogInterface dialog, int which) {
			// The id is read on the UI thread before the network call starts. After a successful
			// delete, message 0 goes to the main-thread handler to reload the post.
			final int commentId = activity.selectedItem.getId();
			new Thread(new Runnable() {
				public void run() {
					if (activity.deleteComment(commentId)) {
						activity.handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}

	/**
	 * Discards dialog 5 so that it is built again the next time it is shown.
	 */
	static class ErrorOkListener extends ItemListener implements DialogInterface.OnClickListener {
		ErrorOkListener(BoardShow activity) {
			super(activity);
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.removeDialog(5);
		}
	}

	/** Sends the typed comment for this post; on success empties the field and reloads the post. */
	static class CommentWriteListener extends ItemListener implements View.OnClickListener {
		CommentWriteListener(BoardShow activity) {
			super(activity);
		}

		public void onClick(View view) {
			// The text is read on the UI thread, because the worker below must not touch views.
			final String content = activity.commentInput.getText().toString();
			new Thread(new Runnable() {
				public void run() {
					try {
						DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
						httpRequest.setUrl(DallevoServer.getServerURL() + "/comment/mSave");
						// The comment is tied to the same board_id that the screen loaded.
						httpRequest.addParam("board.id", "" + activity.getIntent().getIntExtra("board_id", 0));
						httpRequest.addParam("content", content);
						httpRequest.setMethod("POST");
						httpRequest.execute();
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser parser = factory.newPullParser();
						parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
						// Only a true result clears the field and reloads the post, and both
						// happen on the UI thread. On a false result the text stays for another
						// try, and exceptions are only logged.
						if (activity.parseResponse(parser)) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									activity.commentInput.setText("");
									activity.handler.sendEmptyMessage(0);
								}
							});
						}
					} catch (Exception e) {
						AppLog.exception();
					}
				}
			}).start();
		}
	}
}

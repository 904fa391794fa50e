/*
 * Runs one board operation per loader instance on a background thread and returns the refreshed
 * board as a flat list of entries. The constructor reads a command, board id, comment id and text
 * from a Bundle, and loadInBackground dispatches on the command. Write, delete, vote and report
 * each end, on success, by re-fetching the board, so the caller gets the fresh board rather than
 * the raw reply. Server replies are XML read by parseBoard and its three sub-parsers, except the
 * login check, which is JSON. The last result is cached in mBoardShowResult and handled through
 * the AsyncTaskLoader start, stop, cancel and reset cycle, with a reload when content or selected
 * configuration values change.
 */
package com.dallevo.flashplayer.loader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.loader.content.AsyncTaskLoader;
import android.text.format.DateUtils;

import com.dallevo.flashplayer.entry.BoardShowEntry;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import com.dallevo.flashplayer.util.DallevoRequest;
import com.fennenia.log.L;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BoardShowLoader extends AsyncTaskLoader<BoardShowLoader.BoardShowResult> {
	
	/**
	 * Outcome of one operation. boards is set only by parseBoard, so failure paths and the login
	 * check leave it null; result starts true, so only an explicit false from the server or a
	 * failure path clears it.
	 */
	public class BoardShowResult {
		public List<BoardShowEntry> boards;
		public String message;
		public boolean result = true;
	}
	
	/**
	 * Command codes read from the bundle; because a missing key reads as 0, an absent command
	 * selects a plain show.
	 */
	public static final int COMMAND_SHOW_BOARD = 0;
	public static final int COMMAND_GOOD_BOARD = 1;
	public static final int COMMAND_BAD_BOARD = 2;
	// commands for comments
	public static final int COMMAND_WRITE_COMMENT = 17;
	public static final int COMMAND_DELETE_COMMENT = 18;
	public static final int COMMAND_GOOD_COMMENT = 19;
	public static final int COMMAND_BAD_COMMENT = 20;
	
	
	/**
	 * Keeps configuration state across starts of this loader so that a locale, UI mode, screen
	 * layout or density change triggers a reload.
	 */
	private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
	private int mCommand;
	private int mBoardId;
	private int mCommentId;
	private String mContent;

    
    /**
     * Last result passed to deliverResult; onStartLoading hands it over at once and reloads only
     * when it is null or a change is pending.
     */
    BoardShowResult mBoardShowResult;
    BoardShowEntry mSelectedItem;
    
	/*
	 * Creates a BoardShowLoader that reads the command, board id, comment id
	 * and comment content from the bundle.
	 */
	public BoardShowLoader(Context context, Bundle bundle) {
		super(context);
		// Bundle.getInt yields 0 for an absent key and getString yields null, so a bundle holding
		// only a board id shows that board with no content.
		mCommand = bundle.getInt("board_show_command");
		mBoardId = bundle.getInt("board_id");
		mCommentId = bundle.getInt("comment_id");
		mContent = bundle.getString("content");
		
	}
	
	@Override
	public BoardShowResult loadInBackground() {
		L.v("loadInBackground() mCommand="+mCommand);
		BoardShowResult result;
		// Codes without a case here, including the comment vote codes 19 and 20, reach the default
		// and throw.
		switch(mCommand)
		{
		case COMMAND_SHOW_BOARD:
			result = showBoardItem(mBoardId);
			break;
		case COMMAND_GOOD_BOARD:
			result = goodBoard(mBoardId);
			break;
		case COMMAND_BAD_BOARD:
			result = badBoard(mBoardId);
			break;
		case COMMAND_WRITE_COMMENT:
			result = writeCommentItem(mBoardId, mContent);
			break;
		case COMMAND_DELETE_COMMENT:
			result = deleteCommentItem(mBoardId, mCommentId);
			break;
		default:
			throw new IllegalArgumentException("unknown command!"+mCommand);
		}
		return result;
	}

	private BoardShowResult showBoardItem(int boardId) {
		L.v("showBoardItem() boardId="+boardId);
		return requestShowBoardItem(boardId);
	}	
	
	/**
	 * Posts the comment and, only if the server reports success, replaces the write reply with a
	 * fresh board fetch; no login check runs first, unlike delete, vote and report.
	 */
	private BoardShowResult writeCommentItem(int boardId, String content) {
		L.v("writeCommentItem() boardId="+boardId+" content="+content);
		BoardShowResult result = requestWriteCommentItem(boardId, content);
		if ( result.result )
		{
			result = showBoardItem(boardId);
		}
		
		return result;
	}
	
	/**
	 * Three steps that stop at the first failure: the returned result is the one from the failing
	 * step, so its message reaches the caller, while on success only the final show result is
	 * returned.
	 */
	private BoardShowResult deleteCommentItem(int boardId, int commentId) {
		L.v("deleteCommentItem() boardId="+boardId+" commentid="+commentId);
		BoardShowResult result = requestLoginCheck();
		if ( result.result )
		{
			result = requestDeleteCommentItem(commentId);
			if ( result.result )
			{
				result = showBoardItem(boardId);
			}
		}
				
		return result;
	}	

	/**
	 * Same chain as delete: login check, then the vote request, then a reload of the same id. For
	 * example, if the login reply carries result false, neither the vote nor the reload runs.
	 */
	private BoardShowResult goodBoard(int id) {
		L.v("goodBoard() id="+id);
		BoardShowResult result = requestLoginCheck();
		if ( result.result )
		{
			result = requestGoodBoardItem(id);
			if ( result.result )
			{
				result = showBoardItem(id);
			}
		}
				
		return result;
	}
	
	/**
	 * Mirrors goodBoard but sends the report request in the middle step.
	 */
	private BoardShowResult badBoard(int id) {
		L.v("badBoard() id="+id);
		BoardShowResult result = requestLoginCheck();
		if ( result.result )
		{
			result = requestBadBoardItem(id);
			if ( result.result )
			{
				result = showBoardItem(id);
			}
		}
				
		return result;
	}

	/*
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(BoardShowResult result) {
		L.v("deliverResult() size=" + (result.boards != null ? result.boards.size() : "null") 
				+ " isReset()=" + isReset());

		// A result arriving after reset is released and not cached, so a reset loader keeps
		// mBoardShowResult null until the next start.
		if (isReset() && result != null) {
			// An async query came in while the loader is stopped. We don't need
			// the result.
			onReleaseResources(result);
			return;
		}
		// The previous result is held until the new one is cached and handed to the superclass,
		// and only then released.
		BoardShowResult oldResult = mBoardShowResult;

		// keep the new result
		mBoardShowResult = result;

		if (isStarted()) {
			// If the Loader is in a started state, we have the right to deliver
			// the
			// results.
			super.deliverResult(result);
		}

		if (oldResult != null) {
			// It's possible that a request to stop the loader caused the
			// delivery of a final result. Be sure to release those resources.
			onReleaseResources(oldResult);
		}
	}

	/*
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		
		L.v("onStartLoading() "+(mBoardShowResult != null));
		if (mBoardShowResult != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mBoardShowResult);
		}
		// applyNewConfig is called before the condition on every start, so the stored
		// configuration stays current even when another reason already forces a load.
		boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());
		// takeContentChanged also clears the pending-change flag, so one content change causes one
		// reload.
		if (takeContentChanged() || mBoardShowResult == null || configChange) {
			// When the observer detects a change, it should call
			// onContentChanged() on the Loader, which will cause the next call
			// to takeContentChanged() to return true. If this is ever the case
			// (or if the current data is null), we force a new load.
			forceLoad();
		}
	}

	/*
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		L.v("onStopLoading()");
		// cancelLoad asks the running task to stop; a load that still finishes is routed to
		// onCanceled instead of deliverResult.
		cancelLoad();
	}

	/*
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(BoardShowResult result) {
		L.v("onCanceled()");
		super.onCanceled(result);
		// Releases the discarded result after the superclass has handled the cancellation.
		onReleaseResources(result);
	}

	/*
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		L.v("onReset()");
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
		// release old Result
		if (mBoardShowResult != null) {
			onReleaseResources(mBoardShowResult);
			// Clearing the cache makes the next onStartLoading force a fresh load.
			mBoardShowResult = null;
		}
	}

	/*
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(BoardShowResult result) {
		// for now nothing to do
		L.v("onReleaseResources()");
	}
	
	/**
	 * get Board Show Item from Server
	 * @param boardId id of the board item
	 * @return BoardShowResult
	 */
	public BoardShowResult requestShowBoardItem(int boardId) {
		L.v("requestShowBoardItem() boardId="+boardId);
		DallevoRequest req = DallevoClient.getInstance().createRequest();
		
		try {
			// The board id is appended to the path, and the request is sent as POST with no
			// parameters.
			req.setUrl(DallevoServer.getServerURL() + "/board/mShow/" + boardId);
			req.setMethod("POST");
			req.execute();
			// A null response, like any caught exception, falls through to the failure result
			// below, whose boards list is null.
			if (null != req.getResponse())
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = req.getResultInputStream();
				// The reply is read as UTF-8 XML; with namespace awareness on, parseBoard compares
				// local tag names.
				xpp.setInput(is, "UTF-8");
				return parseBoard(xpp);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BoardShowResult result = new BoardShowResult();
		result.result = false;
		return result;
	}
	

	/**
	 * send a comment for the board item to the Server
	 * @param boardId id of the board item
	 * @param content comment content
	 * @return BoardShowResult
	 */
	public BoardShowResult requestWriteCommentItem(int boardId, String content) {
		L.v("requestWriteCommentItem() boardId="+boardId+" content="+content);
		DallevoRequest req = DallevoClient.getInstance().createRequest();
		
		try {
			// board.id is sent as decimal text, so an id of 42 goes out as "42", next to the
			// content parameter.
			req.setUrl(DallevoServer.getServerURL() + "/comment/mSave");
			req.addParam("board.id", ""+mBoardId);
			req.addParam("content", mContent);
			req.setMethod("POST");
			req.execute();
			if (null != req.getResponse())
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = req.getResultInputStream();
				xpp.setInput(is, "UTF-8");
				return parseBoard(xpp);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BoardShowResult result = new BoardShowResult();
		result.result = false;
		return result;
	}

	/**
	 * delete a comment on the Server
	 * @param commentId id of the comment
	 * @return BoardShowResult
	 */
	public BoardShowResult requestDeleteCommentItem(int commentId) {
		L.v("requestDeleteCommentItem() commentId="+commentId);
		
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			
			req.setUrl(DallevoServer.getServerURL() + "/comment/mDelete/" + commentId);
			// Deletion uses GET with the comment id in the path; the reply's result flag decides
			// whether deleteCommentItem goes on to reload the board.
			req.setMethod("GET");
			req.execute();
			if (null != req.getResponse())
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = req.getResultInputStream();
				xpp.setInput(is, "UTF-8");
				return parseBoard(xpp);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BoardShowResult result = new BoardShowResult();
		result.result = false;
		return result;
	}

	/**
	 * Unlike the other requests, the reply is JSON, and the catch takes any Exception, including a
	 * JSONException from parsing, turning it into a false result.
	 */
	public BoardShowResult requestLoginCheck() {
		L.v("requestLoginCheck()");
		BoardShowResult result;
		
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			
			req.setUrl(DallevoServer.getServerURL() + "/login/mLoginCheck");
			req.setMethod("POST");
			req.execute();
			if (null != req.getResponse())
			{
				return parseLoginCheck(req);
			}
		} catch (Exception e) {
			L.e(e.getMessage(), e);
		}
		
		result = new BoardShowResult();
		result.result = false;
		return result;
	}
	
	public BoardShowResult requestGoodBoardItem(int boardId) {
		
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			
			// Voting uses GET with the board id in the path; any exception, parse errors included,
			// becomes a false result.
			req.setUrl(DallevoServer.getServerURL() + "/board/mVote/" + boardId);
			req.setMethod("GET");
			req.execute();
			if (null != req.getResponse())
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = req.getResultInputStream();
				xpp.setInput(is, "UTF-8");
				return parseBoard(xpp);
			}
		} catch (Exception e) {
			L.e(e);
		}
		
		BoardShowResult result = new BoardShowResult();
		result.result = false;
		return result;
	}
	
	public BoardShowResult requestBadBoardItem(int boardId) {
		
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			
			// Reporting follows the vote request in every step except the path.
			req.setUrl(DallevoServer.getServerURL() + "/board/mReport/" + boardId);
			
			req.setMethod("GET");
			req.execute();
			if (null != req.getResponse())
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = req.getResultInputStream();
				xpp.setInput(is, "UTF-8");
				return parseBoard(xpp);
			}
		} catch (Exception e) {
			L.e(e);
		}
		
		BoardShowResult result = new BoardShowResult();
		result.result = false;
		return result;
	}

    private BoardShowResult parseLoginCheck(DallevoRequest req) throws JSONException {
        L.v("parseLoginCheck()");
        // result starts true, so a reply with no result key, or with it set to JSON null, counts
        // as a passed check.
        BoardShowResult result = new BoardShowResult();
        //JSON Object
    	String jsonStr = req.getResult();
    	L.v("result : "+jsonStr);
		JSONObject jsonObject = new JSONObject(jsonStr);
		
		// message is copied only when the key is present and not JSON null; otherwise it stays
		// null.
		if ( !jsonObject.isNull("message") && jsonObject.getString("message") != null )
		{
			result.message = jsonObject.getString("message");
		}
		
		
		if ( !jsonObject.isNull("result") )
		{
			result.result = jsonObject.getBoolean("result");
		}
    	
    	return result;
	}
    
	/**
	 * Main Parser
	 * 
	 * @param xpp
	 * @return board result
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private BoardShowResult parseBoard(XmlPullParser xpp) throws XmlPullParserException, IOException {
		L.v("parseBoard()");
		// boards starts empty rather than null, so every successful parse yields a list, possibly
		// with no entries.
		BoardShowResult resultItem = new BoardShowResult();
		resultItem.boards = new ArrayList<BoardShowEntry>();
		
		int eventType = xpp.getEventType();
        // Walks the whole document. Each sub-parser is entered on its opening tag, consumes events
        // up to its own closing tag and returns with the parser left there, so the next() at the
        // bottom of this loop resumes after that element.
        while (eventType != XmlPullParser.END_DOCUMENT) {
             if(eventType == XmlPullParser.START_TAG) {
            	 
            	 if( "error".equals(xpp.getName()) ) // for server error
            	 {
            		 // The error element marks the whole result as failed; any message and boards
            		 // already collected are kept.
            		 eventType = xpp.next();
            		 L.v("Error " + xpp.getText());
            		 resultItem.result = false;
            	 }
            	 else if( "result".equals(xpp.getName()) )
            	 {
            		 // Tags apply in document order, so a result element after an error element
            		 // overrides the false set there.
            		 eventType = xpp.next();
            		 // parseBoolean is true only for "true" in any letter case; an empty element
            		 // leaves the parser on its end tag, whose text is null, giving false.
            		 boolean value = Boolean.parseBoolean(xpp.getText());
            		 L.v("result : "+value);
            		 resultItem.result = value;
            	 }
            	 else if( "message".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 String message = xpp.getText();
            		 L.v("message : "+message);
            		 resultItem.message = message;
            	 }
            	 else if( "boarditem".equals(xpp.getName()) )
            	 {
            		 // Entries are appended in document order: a boarditem, then comments, then an
            		 // attachment give title and content entries, then one entry per comment, then
            		 // a thumbnail and file pair.
            		 resultItem.boards.addAll(parseBoardItem(xpp));
            	 }
            	 else if( "comments".equals(xpp.getName()) )
            	 {
            		 resultItem.boards.addAll(parseComments(xpp));
            	 }
            	 else if( "attachment".equals(xpp.getName()) )
            	 {
            		 resultItem.boards.addAll(parseAttachment(xpp));
            	 }
             }
             eventType = xpp.next();
         }
		return resultItem;
	}
	
	private List<BoardShowEntry> parseBoardItem(final XmlPullParser xpp) 
			throws XmlPullParserException, IOException {
		List<BoardShowEntry> resultItem = new ArrayList<BoardShowEntry>();
		int eventType = xpp.getEventType();
        BoardShowEntry item = null;
        java.util.Date date;
		while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
     
            	// Only a title tag creates the header entry; user and dateCreated write into the
            	// entry made by the latest title, so inside boarditem they must come after it.
            	if( "title".equals(xpp.getName()) )
             	{
             		eventType = xpp.next();
             		item = new BoardShowEntry(0);
             		String text = xpp.getText();
         			item.setTitle(text);
         			resultItem.add(item);
             	}
            	else if( "user".equals(xpp.getName()) )
            	{
            		eventType = xpp.next();
            		String text = xpp.getText();
            		item.setUserName(text);
            	}
            	else if( "content".equals(xpp.getName()) )
            	{
            		// Each content tag adds its own entry, built with 1, instead of setting a
            		// field on the title entry.
            		eventType = xpp.next();
            		BoardShowEntry contentItem = new BoardShowEntry(1);
            		contentItem.setContent(xpp.getText());
            		resultItem.add(contentItem);
            	}
            	else if( "dateCreated".equals(xpp.getName()) )
            	{
            		eventType = xpp.next();
            		try
            		{
	            		// The pattern expects 14 digits: four for the year, then two each for
	            		// month, day, hour in 1 to 24 form, minutes and seconds; text that fails
	            		// to parse leaves the date unset and parsing continues.
	            		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", getContext().getResources().getConfiguration().locale);
	    				date = sdf.parse(xpp.getText());
	    				// Formatted by the platform's date rules with the year forced to show.
	    				item.setRegDate(DateUtils.formatDateTime(getContext(), date.getTime(), 
	    						DateUtils.FORMAT_SHOW_YEAR));
            		} catch (ParseException e) {
						e.printStackTrace();
					}
            	}
            }
            else if(eventType == XmlPullParser.END_TAG) {
            	// Stops on the closing boarditem tag without stepping past it; parseBoard's next()
            	// moves on from there.
            	if( "boarditem".equals(xpp.getName()) )
            	{
            		break;
            	}
             }
             eventType = xpp.next();
        }
		return resultItem;
	}
	
	private List<BoardShowEntry> parseComments(final XmlPullParser xpp) 
			throws XmlPullParserException, IOException {
		List<BoardShowEntry> resultItem = new ArrayList<BoardShowEntry>();
		int eventType = xpp.getEventType();
        BoardShowEntry item = null;
        java.util.Date date;

        while (eventType != XmlPullParser.END_DOCUMENT) {
             if(eventType == XmlPullParser.START_TAG) {
                 
            	 // Each comment tag opens a new entry that the following id, content, user and
            	 // dateCreated tags fill; the enclosing comments tag itself creates nothing.
            	 if( "comment".equals(xpp.getName()) )
            	 {
            		 item = new BoardShowEntry(4);
            		 resultItem.add(item);
            	 }
            	 else if( "id".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 // The id text must be a decimal integer for parseInt to accept it.
            		 int id = Integer.parseInt(xpp.getText());
            		 item.setCommentId(id);
            	 }
            	 else if( "content".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 item.setContent(xpp.getText());
            	 }
            	 else if( "user".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 item.setUserName(xpp.getText());
            	 }
            	 else if( "dateCreated".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 try
             		{
 	            		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", getContext().getResources().getConfiguration().locale);
 	    				date = sdf.parse(xpp.getText());
	    				// Comment dates use an abbreviated month together with date and time,
	    				// unlike the board header, which forces the year to show.
	    				int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
	    				item.setRegDate(DateUtils.formatDateTime(getContext(), date.getTime(),  flags));
	    				
	            	} catch (ParseException e) {
						e.printStackTrace();
					}
            	 }
            }
            else if(eventType == XmlPullParser.END_TAG) {
            	// Logs each finished comment; the loop goes on through further comment elements
            	// until the closing comments tag.
            	if( "comment".equals(xpp.getName()) )
            	{
            		L.v("id=" + item.getCommentId() +
            				" name=" + item.getUserName() +
            				" content=" + item.getContent() +
            				" date=" + item.getRegDate());
            	}
            	if( "comments".equals(xpp.getName()) )
            	{
            		break;
            	}
             }
             eventType = xpp.next();
        }
		return resultItem;
	}	
	
	private List<BoardShowEntry> parseAttachment(final XmlPullParser xpp) 
			throws XmlPullParserException, IOException {
		List<BoardShowEntry> resultItem = new ArrayList<BoardShowEntry>();
		int eventType = xpp.getEventType();
        BoardShowEntry item = null;
        BoardShowEntry thumbnailItem = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
             if(eventType == XmlPullParser.START_TAG) {
                 
            	 // parseBoard calls in on this opening tag, so the first pass creates the pair:
            	 // each attachment yields two entries, thumbnail (2) then file (3), which then
            	 // receive identical field values.
            	 if( "attachment".equals(xpp.getName()) )
            	 {
            		 // thumbnail entry first, then the file entry
            		 thumbnailItem = new BoardShowEntry(2);
            		 resultItem.add(thumbnailItem);
            		 item = new BoardShowEntry(3);
            		 resultItem.add(item);
            	 }
            	 else if( "downloadCount".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 int count = Integer.parseInt(xpp.getText());
            		 item.setDownloadCount(count);
            		 thumbnailItem.setDownloadCount(count);
            	 }
            	 else if( "filename".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 String filename = xpp.getText();
            		 item.setFileName(filename);
            		 thumbnailItem.setFileName(filename);
            	 }
            	 else if( "filepath".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 String path = xpp.getText();
            		 item.setDownloadURL(path);
            		 thumbnailItem.setDownloadURL(path);
            		 L.v("filepath="+xpp.getText());
            	 }
            	 else if( "thubmnailpath".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 String path = xpp.getText();
            		 item.setThumbnailURL(path);
            		 thumbnailItem.setThumbnailURL(path);
            		 L.v("thubmnailpath="+xpp.getText());
            	 }
            	 else if( "mime".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 String mime = xpp.getText();
            		 item.setMime(mime);
            		 thumbnailItem.setMime(mime);
            		 L.v("mime="+xpp.getText());
            	 }
            	 else if( "filesize".equals(xpp.getName()) )
            	 {
            		 eventType = xpp.next();
            		 // Size is parsed as a long, so values beyond the int range are kept.
            		 long size = Long.parseLong(xpp.getText());
            		 item.setFileSize(getContext(), size);
            		 thumbnailItem.setFileSize(getContext(), size);
            	 }
            }
            else if(eventType == XmlPullParser.END_TAG &&
            		"attachment".equals(xpp.getName()) ) {
            	
        		break;
            	
            }
             eventType = xpp.next();
        }
		return resultItem;
	}		

	
	/**
	 * Returns the command this loader was built with, so a delivered result can be matched to its
	 * operation.
	 */
	public int getCommand()
	{
		return mCommand;
	}
	
	/**
	 * Records the configuration and screen density seen at the last check so onStartLoading can
	 * tell whether they changed.
	 */
	public static class InterestingConfigChanges {
		final Configuration mLastConfiguration = new Configuration();
		int mLastDensity;

		boolean applyNewConfig(Resources res) {
			// updateFrom copies the new values into mLastConfiguration and returns a bit mask of
			// the fields that changed.
			int configChanges = mLastConfiguration
					.updateFrom(res.getConfiguration());
			// mLastDensity starts at 0, so the first call reports a change: on a 480 dpi screen it
			// stores 480 and returns true, and later calls return false until density, locale, UI
			// mode or screen layout changes.
			boolean densityChanged = mLastDensity != res
					.getDisplayMetrics().densityDpi;
			if (densityChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE
							| ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				mLastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}
	}

}

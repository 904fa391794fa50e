/*
 * Screen for posting an entry to the portal with an attached file. onCreate fills the upload
 * layout and takes a file from the launching intent's data, and onActivityResult replaces it with
 * a file picked under request code 1. checkLogin and checkFileCrc make POST calls through the
 * shared DallevoClient and report back through runOnUiThread, so they can run on a worker thread.
 * Numbered dialogs 1 to 6 are built in onCreateDialog, and the listener classes reach this
 * activity through the reference passed to their constructors.
 */
package com.dallevo.flashplayer.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import log.AppLog;
import com.dallevo.flashplayer.util.DallevoRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BoardCreate extends Activity {
	
	EditText titleInput;
	EditText contentInput;
	/**
	 * Null until a file arrives with the launching intent or from the picker; only a path is held,
	 * and the file is not opened in this class.
	 */
	File attachedFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		TextView titleText = findViewById(R.id.title);
		titleText.setText(R.string.upload_to_dallevo);
		titleText.setTextSize(30f);
		TextView descText = findViewById(R.id.description);
		
		// The description line of the shared upload layout is not used on this screen.
		descText.setVisibility(View.GONE);
		Button attachFile = findViewById(R.id.attached_file);
		attachFile.setOnClickListener(new AttachFileClickListener(this));		
		// When started with a data URI, its path becomes the attachment, so a file can be opened
		// straight into this screen; the button then shows only the file name.
		if (getIntent().getData() != null) {
			attachFile.setText(new File(getIntent().getData().getPath()).getName());
			attachedFile = new File(getIntent().getData().getPath());
		}
		titleInput = findViewById(R.id.editTextTitle);
		contentInput = findViewById(R.id.editTextContent);
		View uploadButton = findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(uploadClickListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.debug();
		if (resultCode == Activity.RESULT_OK) {
			// Request code 1 is the file pick result; other codes and cancelled results leave
			// attachedFile unchanged.
			if (requestCode == 1) {
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();					
					String[] proj = { MediaStore.Images.Media.DATA };
					// Asks the media store for the DATA column, which holds the file system path
					// behind a media content URI.
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					int column_index = 0;
					String filePath = null;
					
					if (cursor != null) {
						column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						filePath = cursor.getString(column_index);
					}
					
					// Fall back to the URI path when no media store path is known
					if (filePath == null) {
						filePath = uri.getPath();
					}
					
					// The button label is refreshed below so the user sees which file replaced the
					// earlier one.
					attachedFile = new File(filePath);
					
					AppLog.debug();
					((Button) findViewById(R.id.attached_file)).setText(attachedFile.getName());
				}
			}
		}
	}
	
	/**
	 * Field initializers run when the activity object is built, before onCreate, so this listener
	 * already exists when onCreate attaches it to the upload button.
	 */
	View.OnClickListener uploadClickListener = new UploadClickListener(
			BoardCreate.this);
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		// Ids 1 to 5 are error alerts that differ only in message: 1 generic, 2 login failed, 3
		// duplicate upload, 4 a length limit formatted with 4, 5 empty fields. Id 6 lists the
		// select_attach_mode choices, whose chosen index goes to AttachModeClickListener. Any
		// other id gives null.
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(BoardCreate.this).create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.error));
			break;
		case 2:
			dialog = new AlertDialog.Builder(BoardCreate.this).create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.login_failed));
			break;
		case 3:
			dialog = new AlertDialog.Builder(BoardCreate.this).create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.upload_file_duplicated));
			break;
		case 4:
			dialog = new AlertDialog.Builder(BoardCreate.this).create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.morethanchar, "4"));
			break;
		case 5:
			dialog = new AlertDialog.Builder(BoardCreate.this).create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.fill_blank));
			break;
		case 6:
			dialog = new AlertDialog.Builder(BoardCreate.this).setItems(
					R.array.select_attach_mode, new AttachModeClickListener(
							BoardCreate.this)).create();
			dialog.setTitle(R.string.attached_file);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Posts to the login check endpoint and reads a JSON reply. It returns the reply's result
	 * flag, and false when there is no response, the key is missing or null, or any step throws. A
	 * message key, when present, is shown through ShowLoginResultRunnable on the UI thread.
	 */
	public final boolean checkLogin() {
		boolean result = false;
		try {
			DallevoClient apiClient = DallevoClient.getInstance();
			DallevoRequest httpRequest = apiClient.createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/login/mLoginCheck");
			httpRequest.setMethod("POST");
			httpRequest.execute();
			if (httpRequest.getResponse() != null) {
				String responseText = httpRequest.getResult();
				AppLog.info();
				JSONObject jsonObject = new JSONObject(responseText);
				if (!jsonObject.isNull("message") && jsonObject.getString("message") != null) {
					String message = jsonObject.getString("message");
					runOnUiThread(new ShowLoginResultRunnable(this, message));
				}
				if (!jsonObject.isNull("result")) {
					result = jsonObject.getBoolean("result");
				}
			}
		} catch (Exception e) {
			// Every failure, from the network call to JSON parsing, ends here: an error runnable
			// is posted to the UI thread and false is returned.
			e.getMessage();
			AppLog.exception();
			runOnUiThread(new ShowErrorRunnable(this));
		}
		return result;
	}
	
	/**
	 * Sends the checksum as a decimal string, for example 123456789 as "123456789", and reads the
	 * XML reply through parseResult. Returns false when there is no response or on any exception;
	 * an exception also shows dialog 1, the generic error.
	 */
	public final boolean checkFileCrc(long crc) {
		boolean result = false;
		try {
			DallevoClient apiClient = DallevoClient.getInstance();
			DallevoRequest httpRequest = apiClient.createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/attachedFile/checkCRC");
			httpRequest.addParam("crc", "" + crc);
			httpRequest.setMethod("POST");
			httpRequest.execute();
			if (httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
				
				result = parseResult(parser);
			}
		} catch (Exception e) {
			e.getMessage();
			AppLog.error();
			runOnUiThread(new ShowErrorRunnable(this));
		}
		return result;
	}
	
	/**
	 * Walks the whole document, reading only the text right after an error, result or message
	 * start tag. Result uses Boolean.parseBoolean, so "true" in any case gives true and anything
	 * else, including missing text, gives false; with several result elements the last one wins.
	 */
	private boolean parseResult(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		int eventType = parser.getEventType();
		boolean result = false;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("error".equals(parser.getName())) {
					eventType = parser.next();
					AppLog.debug();
				} else if ("result".equals(parser.getName())) {
					eventType = parser.next();
					result = Boolean.parseBoolean(parser.getText());
					AppLog.debug();
				} else if ("message".equals(parser.getName())) {
					eventType = parser.next();
					String message = parser.getText();
					runOnUiThread(new ShowMessageRunnable(this, message));
					AppLog.debug();
				}
				break;
			}
			// Advancing here after a branch also steps past the text event that the branch read.
			eventType = parser.next();
		}
		return result;
	}
	
	static class AttachFileClickListener implements View.OnClickListener {
		private final BoardCreate activity;

		AttachFileClickListener(BoardCreate activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			activity.showDialog(6);
		}
	}

	/** Picks a picture (0) or a SWF (1) through the system picker; the result has request code 1. */
	static class AttachModeClickListener implements DialogInterface.OnClickListener {
		private final BoardCreate activity;

		AttachModeClickListener(BoardCreate activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(which == 0 ? "image/*" : "application/x-shockwave-flash");
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Checks the form, then off the UI thread: the login, the file's CRC against the files already
	 * posted, and the multipart upload. A successful upload ends the screen with RESULT_OK.
	 */
	static class UploadClickListener implements View.OnClickListener {
		private final BoardCreate activity;

		UploadClickListener(BoardCreate activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			final String title = activity.titleInput.getText().toString().trim();
			final String contents = activity.contentInput.getText().toString().trim();
			if (activity.attachedFile == null || title.length() == 0 || contents.length() == 0) {
				activity.showDialog(5);
				return;
			}
			if (title.length() < 4) {
				activity.showDialog(4);
				return;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						if (!activity.checkLogin()) {
							activity.runOnUiThread(new ShowDialogRunnable(activity, 2));
						} else if (!activity.checkFileCrc(FileUtils.checksumCRC32(activity.attachedFile))) {
							activity.runOnUiThread(new ShowDialogRunnable(activity, 3));
						} else if (upload(title, contents)) {
							activity.setResult(RESULT_OK);
							activity.finish();
						} else {
							activity.runOnUiThread(new ShowDialogRunnable(activity, 1));
						}
					} catch (Exception e) {
						AppLog.exception();
						activity.runOnUiThread(new ShowDialogRunnable(activity, 1));
					}
				}
			}).start();
		}

		private boolean upload(String title, String contents) throws Exception {
			Locale locale = Locale.getDefault();
			Charset utf8 = Charset.forName("UTF-8");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
			entity.addPart("file", new FileBody(activity.attachedFile, ContentType.APPLICATION_OCTET_STREAM,
					activity.attachedFile.getName()));
			entity.addPart("title", new StringBody(title, ContentType.TEXT_PLAIN.getMimeType(), utf8));
			entity.addPart("contents", new StringBody(contents, ContentType.TEXT_PLAIN.getMimeType(), utf8));
			entity.addPart("locale", new StringBody(locale.toString(), ContentType.TEXT_PLAIN.getMimeType(), utf8));
			entity.addPart("country", new StringBody(locale.getCountry(), ContentType.TEXT_PLAIN.getMimeType(), utf8));
			entity.addPart("language", new StringBody(locale.getLanguage(), ContentType.TEXT_PLAIN.getMimeType(), utf8));
			DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL() + "/board/mSave");
			httpRequest.setMethod("POST");
			httpRequest.execute(entity);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
			return activity.parseResult(parser);
		}
	}

	/** A failed login check shows the generic error (dialog 1). */
	static class ShowErrorRunnable extends ShowDialogRunnable {
		ShowErrorRunnable(BoardCreate activity) {
			super(activity, 1);
		}
	}

	static class ShowLoginResultRunnable extends ShowToastRunnable {
		ShowLoginResultRunnable(BoardCreate activity, String message) {
			super(activity, message);
		}
	}
}

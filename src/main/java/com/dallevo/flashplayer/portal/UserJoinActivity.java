/*
 * Runs both steps of signing up. First the form is sent with Join; then the emailed code is sent
 * with Auth. Both buttons share JoinClickListener, which shows progress dialog 2 and calls
 * register or verifyEmailAuth on a new thread, since both calls block on the server. Each reply is
 * XML read by parseResponse: its result tag decides the outcome, and its message text goes to
 * JoinMessageRunnable on the UI thread.
 */
package com.dallevo.flashplayer.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import log.AppLog;
import pref.PreferenceStore;
import com.dallevo.flashplayer.util.DallevoRequest;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserJoinActivity extends Activity {   
	/**
	 * One listener serves both buttons and tells them apart by view id.
	 */
	View.OnClickListener clickListener = new JoinClickListener(this); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug();
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.join_member);
		
		TextView textTitle = findViewById(R.id.title);
		textTitle.setText("portal.example");
		
		TextView textDescription = findViewById(R.id.description);
		textDescription.setText(R.string.join_member);
		
		findViewById(R.id.authButton).setOnClickListener(clickListener);
		
		findViewById(R.id.joinButton).setOnClickListener(clickListener);
		
        
		// The stored name is read off the main thread and then set on the form on the UI thread.
		new Thread(new JoinInitRunnable(this)).start();
		
		
	}
	
	/**
	 * Dialog 2 is the indeterminate progress shown during a request; cancelling it closes the
	 * screen. Dialog 1 is the generic error. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		
        switch (id) {
        case 2:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	
        	progressDialog.setTitle(getResources().getText(R.string.app_name));
        	progressDialog.setIcon(getResources().getDrawable(R.drawable.swf_new_quad));
        	progressDialog.setMessage(getResources().getText(R.string.loading));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new JoinCancelListener(this));
            break;
            
        case 1:
        	dialog = new AlertDialog.Builder(this).create();
        	dialog.setTitle(android.R.string.dialog_alert_title);
        	dialog.setMessage(getString(R.string.error));
        	break;
        }
        
        return dialog;
	}
	
	
	/*
	 * emailAuthCode => 인증코드
	 */
	public final boolean verifyEmailAuth(final String emailAuthCode) {
		try {
			DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL()+"/user/mDoEmailAuth");
			httpRequest.addParam("emailAuthCode", emailAuthCode);
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);

	            XmlPullParser parser = factory.newPullParser();
	            parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
				
				return this.parseResponse(parser);
			}
		}
		catch(Exception e){
			e.getMessage();
			AppLog.error();

			runOnUiThread(new ShowDialogRunnable(this, 1));
		}
		
		return false;
	}
	
	/*
	 * parameter => 회원가입에 대한 여러가지 인증 parameter
	 */
	public final boolean register(final String name, final String email, final String password, final String passwordRepeat) {
		try {
			DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL()+"/user/mDoRegister");
			httpRequest.addParam("name", name);
			httpRequest.addParam("email", email);
			httpRequest.addParam("password", password);
			httpRequest.addParam("passwordRepeat", passwordRepeat);
			
			if((PreferenceStore.getString(this, "registration_id", null)) != null) {
				httpRequest.addParam("c2dmId", PreferenceStore.getString(this, "registration_id", null));
			}
			
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);

	            XmlPullParser parser = factory.newPullParser();
	            parser.setInput(httpRequest.getResultInputStream(), "UTF-8");
				
				return this.parseResponse(parser);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
        }  catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Only the last result tag counts, and anything but "true" in any case parses as false, so a
	 * reply without a result tag gives false. The message text is posted to the UI thread because
	 * this runs on the worker.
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
		           
		           runOnUiThread(new JoinMessageRunnable(this, message));
		           AppLog.debug();
		       }
		   }
		   
		   eventType = xpp.next();
		}

		return result;
	}

	/**
	 * Join sends the form to register (the server mails an auth code); Auth sends the code, and a
	 * confirmed code ends the screen with RESULT_OK. The progress dialog shows while either runs.
	 */
	static class JoinClickListener implements View.OnClickListener {
		private final UserJoinActivity activity;

		JoinClickListener(UserJoinActivity activity) {
			this.activity = activity;
		}

		public void onClick(final View view) {
			final String name = text(R.id.editTextName);
			final String email = text(R.id.editTextEmail);
			final String password = text(R.id.editTextPassword);
			final String passwordRepeat = text(R.id.editTextPasswordRepeat);
			final String authCode = text(R.id.editTextAuthCode);
			activity.showDialog(2);
			new Thread(new Runnable() {
				public void run() {
					// The clicked button's id chooses the request, and the field texts were
					// captured on the UI thread before this thread started.
					final boolean result = view.getId() == R.id.authButton ? activity.verifyEmailAuth(authCode)
							: activity.register(name, email, password, passwordRepeat);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Progress is dismissed after either request. Only a confirmed code
							// ends the screen, which makes UserLoginActivity close as well.
							activity.dismissDialog(2);
							if (result && view.getId() == R.id.authButton) {
								activity.setResult(RESULT_OK);
								activity.finish();
							}
						}
					});
				}
			}).start();
		}

		private String text(int id) {
			return ((TextView) activity.findViewById(id)).getText().toString();
		}
	}

	/** Cancelling the progress leaves the screen. */
	static class JoinCancelListener implements DialogInterface.OnCancelListener {
		private final UserJoinActivity activity;

		JoinCancelListener(UserJoinActivity activity) {
			this.activity = activity;
		}

		public void onCancel(DialogInterface dialog) {
			activity.finish();
		}
	}

	/** Starts the form with the name last typed on the login screen. */
	static class JoinInitRunnable implements Runnable {
		private final UserJoinActivity activity;

		JoinInitRunnable(UserJoinActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// Defaults to an empty string, so the field is blank when no name was ever stored.
			final String name = PreferenceStore.getString(activity, "dallevo_net_name", "");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((TextView) activity.findViewById(R.id.editTextName)).setText(name);
				}
			});
		}
	}

	/** The server's answer to the join or the auth code. */
	static class JoinMessageRunnable extends ShowToastRunnable {
		JoinMessageRunnable(UserJoinActivity activity, String message) {
			super(activity, message);
		}
	}
}

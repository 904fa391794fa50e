/*
 * Signs the user in to the portal server, which answers in JSON. On create it fills the form from
 * stored preferences and shows progress dialog 0. It then checks on one thread whether the session
 * is already signed in, and sends the stored push registration id on another. Login signs in with
 * the typed name and password, sends the push id again and ends the screen with RESULT_OK; Join
 * opens UserJoinActivity, whose RESULT_OK also closes this screen. Failures show dialog 1 or pass
 * the server's text to a runnable on the UI thread.
 */
package com.dallevo.flashplayer.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import log.AppLog;
import pref.PreferenceStore;
import com.dallevo.flashplayer.util.DallevoRequest;

import org.json.JSONObject;

public class UserLoginActivity extends Activity {   
	View.OnClickListener clickListener = new LoginClickListener(this); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.debug();
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		((TextView) findViewById(R.id.title)).setText("portal.example");
		
		((TextView) findViewById(R.id.description)).setText(R.string.login);
		
		findViewById(R.id.loginButton).setOnClickListener(clickListener);
		findViewById(R.id.joinButton).setOnClickListener(clickListener);
		
		((TextView) findViewById(R.id.editTextName)).setText(PreferenceStore.getString(this, "dallevo_net_name", ""));
		((TextView) findViewById(R.id.editTextPassword)).setText(PreferenceStore.getString(this, "dallevo_net_password", ""));

		// The progress stays up until LoginInitRunnable finishes the login check and dismisses it.
		showDialog(0);
		
		new Thread(new LoginInitRunnable(this)).start();
		
		// This push id send runs at the same time as the login check, so it comes before any
		// sign-in made from this form.
		new Thread(new UpdateGcmRunnable(this)).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug();
		// The only activity started for a result is the join screen, so its RESULT_OK closes this
		// screen too.
		if(resultCode == RESULT_OK)
		{
			finish();
		}
	}
	
	/**
	 * Dialog 0 is the progress shown during the login check; cancelling it closes the screen.
	 * Dialog 1 reports a failed login. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		
        switch (id) {
        case 0:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	
        	progressDialog.setTitle(getResources().getText(R.string.app_name));
        	progressDialog.setIcon(getResources().getDrawable(R.drawable.swf_new_quad));
        	progressDialog.setMessage(getResources().getText(R.string.loading));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new LoginCancelListener(this));
            break;
            
        case 1:
        	dialog = new AlertDialog.Builder(this).create();
        	dialog.setTitle(R.string.error);
        	dialog.setMessage(getString(R.string.login_failed));
        	break;
        }
        
        return dialog;
	}
	
	/**
	 * Blocks on the network. It POSTs to /login/mLoginCheck and reads a JSON object; for example,
	 * {"result":true,"message":"hi"} passes "hi" to ShowMessageRunnable and returns true. A
	 * missing or false result returns false.
	 */
	public final boolean checkLogin() {
		boolean result = false;
		try {
			DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL()+"/login/mLoginCheck");
			httpRequest.setMethod("POST");
			httpRequest.execute();

			if(httpRequest.getResponse() != null) {
				String responseString = httpRequest.getResult();

				AppLog.info();
				
				JSONObject jsonObject = new JSONObject(responseString);
				
				// isNull is true both for a missing key and for a JSON null, so either one skips
				// the message.
				if(!jsonObject.isNull("message") && jsonObject.getString("message") != null) {
					final String message = jsonObject.getString("message");
					runOnUiThread(new ShowMessageRunnable(this, message));
				}
				
				if(!jsonObject.isNull("result") && jsonObject.getBoolean("result")) {
					result = jsonObject.getBoolean("result");
				}
			}
		}
		catch(Exception e){
			// Any exception, including a body that is not JSON, shows dialog 1 and returns false.
			e.getMessage();

			AppLog.exception();
			runOnUiThread(new LoginErrorRunnable(this));
		}
		
		return result;
	}
	
	/**
	 * Blocks on the network. It POSTs the name and password as j_username and j_password with
	 * ajax=true to the server's form-login path, and reads the JSON reply.
	 */
	public final boolean login(final String name, final String password) {
		boolean result = false;
		try {
			DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL()+"/j_spring_security_check");
			httpRequest.addParam("j_username", name);
			httpRequest.addParam("j_password", password);
			httpRequest.addParam("ajax", "true");
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				String responseString = httpRequest.getResult();
				
	            JSONObject jsonObject = new JSONObject(responseString);
	            
	            // {"success":true} returns true. If success is missing or false, an error string
	            // is passed to ErrorMessageRunnable; if neither key is usable, the result is only
	            // logged and the call returns false.
	            if(!jsonObject.isNull("success") && jsonObject.getBoolean("success")) {
	            	result = true;
	            	AppLog.info();
	            } else if(!jsonObject.isNull("error") && jsonObject.getString("error") != null) {
	            	final String message = jsonObject.getString("error");
	            	AppLog.info();
	            	runOnUiThread(new ErrorMessageRunnable(this, message));
	            } else {
	            	AppLog.info();
	            }
			}
		}
		catch(Exception e){
			// Any exception, including a reply that is not JSON, shows dialog 1 and returns false.
			e.getMessage();
            
            AppLog.exception();
            runOnUiThread(new LoginFailRunnable(this));
		}
		
		return result;
	}
	
	/**
	 * Sends the stored registration_id, read with null as the default, to /user/updateGCM, and
	 * reads the JSON reply in the same success or error form as login.
	 */
	public final boolean updateGcmId() {
		boolean result = false;
		try {
			DallevoRequest httpRequest = DallevoClient.getInstance().createRequest();
			httpRequest.setUrl(DallevoServer.getServerURL()+"/user/updateGCM");
			httpRequest.addParam("c2dmId", PreferenceStore.getString(this, "registration_id", null));
			
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				String responseString = httpRequest.getResult();

	            JSONObject jsonObject = new JSONObject(responseString);
				
	            if(!jsonObject.isNull("success") && jsonObject.getBoolean("success")) {
	            	result = true;
	            	AppLog.info();
	            } else if(!jsonObject.isNull("error") && jsonObject.getString("error") != null) {
	            	final String message = jsonObject.getString("error");
	            	
	            	AppLog.info();
	            	runOnUiThread(new GcmErrorRunnable(this, message));
	            } else {
	            	AppLog.info();
	            }
			}
		}
		catch(Exception e){
			// Any exception passes its message to GcmExceptionRunnable and returns false.
			e.getMessage();
            
            AppLog.exception();
            runOnUiThread(new GcmExceptionRunnable(this, e));
		}
		
		return result;
	}

	/** Login saves the name (the password is sent as typed, never stored), signs in and sends the push id; Join opens the join screen. */
	static class LoginClickListener implements View.OnClickListener {
		private final UserLoginActivity activity;

		LoginClickListener(UserLoginActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			if (view.getId() == R.id.joinButton) {
				activity.startActivityForResult(new Intent(activity, UserJoinActivity.class), 0);
				return;
			}
			final String name = ((TextView) activity.findViewById(R.id.editTextName)).getText().toString();
			final String password = ((TextView) activity.findViewById(R.id.editTextPassword)).getText().toString();
			PreferenceStore.putString(activity, "dallevo_net_name", name);
			new Thread(new Runnable() {
				public void run() {
					// The push id is sent again only after a successful sign-in, and the screen
					// then closes with RESULT_OK; a failed login leaves the form open.
					if (activity.login(name, password)) {
						activity.updateGcmId();
						activity.setResult(RESULT_OK);
						activity.finish();
					}
				}
			}).start();
		}
	}

	/** Cancelling the login check leaves the screen. */
	static class LoginCancelListener implements DialogInterface.OnCancelListener {
		private final UserLoginActivity activity;

		LoginCancelListener(UserLoginActivity activity) {
			this.activity = activity;
		}

		public void onCancel(DialogInterface dialog) {
			activity.finish();
		}
	}

	/** The login check: a signed-in session ends the screen with RESULT_OK, else the form stays. */
	static class LoginInitRunnable implements Runnable {
		private final UserLoginActivity activity;

		LoginInitRunnable(UserLoginActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// A signed-in session ends the screen. The progress dismiss is posted in both cases,
			// after the check has finished.
			if (activity.checkLogin()) {
				activity.setResult(RESULT_OK);
				activity.finish();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.dismissDialog(0);
				}
			});
		}
	}

	/**
	 * Sends the stored push id from its own thread at screen start; the result is not used here,
	 * and any failure is only logged or shown.
	 */
	static class UpdateGcmRunnable implements Runnable {
		private final UserLoginActivity activity;

		UpdateGcmRunnable(UserLoginActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.updateGcmId();
		}
	}

	/** A failed sign-in request shows the login error (dialog 1). */
	static class LoginFailRunnable extends ShowDialogRunnable {
		LoginFailRunnable(UserLoginActivity activity) {
			super(activity, 1);
		}
	}

	/** A failed login check shows the login error (dialog 1). */
	static class LoginErrorRunnable extends ShowDialogRunnable {
		LoginErrorRunnable(UserLoginActivity activity) {
			super(activity, 1);
		}
	}

	/** The server's reason for refusing the sign-in. */
	static class ErrorMessageRunnable extends ShowToastRunnable {
		ErrorMessageRunnable(UserLoginActivity activity, String message) {
			super(activity, message);
		}
	}

	/** The server's reason for refusing the push id. */
	static class GcmErrorRunnable extends ShowToastRunnable {
		GcmErrorRunnable(UserLoginActivity activity, String message) {
			super(activity, message);
		}
	}

	/**
	 * Passes the exception's own message on, which may be null when the exception has none.
	 */
	static class GcmExceptionRunnable extends ShowToastRunnable {
		GcmExceptionRunnable(UserLoginActivity activity, Exception e) {
			super(activity, e.getMessage());
		}
	}
}

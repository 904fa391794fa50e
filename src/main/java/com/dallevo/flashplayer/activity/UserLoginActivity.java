/*
 * Runs the sign-in screen for the board server. On start it prefills the saved name and password,
 * shows a progress dialog, and checks on a background thread whether the shared client already
 * holds a logged-in session; if so, it opens the board list and finishes. The login button posts
 * the typed credentials to the server's security check, then on success uploads the stored push
 * registration id and closes. Failures show a server toast or an error dialog. Network work runs
 * off the UI thread, and dialog and toast calls are posted back through runOnUiThread.
 */
package com.dallevo.flashplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;
import com.dallevo.flashplayer.util.DallevoClient;
import com.dallevo.flashplayer.util.DallevoRequest;
import com.fennenia.log.L;
import com.fennenia.pref.Pref;

import org.json.JSONObject;

public class UserLoginActivity extends Activity implements View.OnClickListener {
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Ids of the managed dialogs built in onCreateDialog, which showDialog and dismissDialog refer
	 * to.
	 */
	private static final int DIALOG_LOGIN_CHECK = 0;
	private static final int DIALOG_ERROR = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.v("onCreate");
		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		setContentView(R.layout.login);

		((TextView) findViewById(R.id.title)).setText("dallevo.net");
		((TextView) findViewById(R.id.description)).setText(R.string.login);
		((TextView) findViewById(R.id.editTextName)).setText(Pref.getString(this, "dallevo_net_name", ""));
		((TextView) findViewById(R.id.editTextPassword)).setText(Pref.getString(this, "dallevo_net_password", ""));
		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.joinButton).setOnClickListener(this);
		
        // The progress dialog stays up until the check thread ends, and cancelling it finishes the
        // activity.
        showDialog(DIALOG_LOGIN_CHECK);

		new Thread(new Runnable() {
			public void run() {
				if (loginCheck()) { 
					L.v("login OK");
					startActivity(new Intent(UserLoginActivity.this, BoardListActivity.class));
					finish();
				} else {
					L.v("not login");
				}
				// Dismissal is posted whether or not the check succeeded, and the isFinishing
				// guard skips it when finish() has already been called above.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!isFinishing()) {
							dismissDialog(DIALOG_LOGIN_CHECK);
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.v("onActivityResult" + requestCode +"_"+resultCode);
		// A child activity that returns RESULT_OK closes this screen too.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.joinButton:
            // Registration happens on the server's register page, opened with ACTION_VIEW in
            // whatever app handles the URL.
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(DallevoServer.getServerURL() + "/register"));
            startActivity(i);
			break;
		case R.id.loginButton:
			new Thread(new Runnable() {
				public void run() {
					// The name is saved before the request, so the field is prefilled next time
					// even when the login fails.
					Pref.setString(UserLoginActivity.this, "dallevo_net_name", ((TextView) findViewById(R.id.editTextName)).getText()
							.toString());
					// The password is sent as typed and never stored; the session cookie keeps the login.
					if (login(Pref.getString(UserLoginActivity.this, "dallevo_net_name", ""),
							((TextView) findViewById(R.id.editTextPassword)).getText().toString())) {
						// The push id upload runs on the same background thread, and its outcome
						// does not stop the finish.
						updateC2DM();
						finish();
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									showDialog(DIALOG_ERROR);
								}
							}
						});
					}
				}
			}).start();
			break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		case DIALOG_LOGIN_CHECK:
			final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getResources().getText(R.string.swf_player));
			progressDialog.setIcon(getResources().getDrawable(R.drawable.app_icon));
			progressDialog.setMessage(getResources().getText(R.string.loading));
			progressDialog.setIndeterminate(true);
			// Backing out of the check dialog leaves the screen.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			dialog = progressDialog;
			break;
		case DIALOG_ERROR:
			dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(getString(R.string.login_failed));
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Asks the server whether the session held by the shared DallevoClient is still logged in. It
	 * returns true only when the JSON reply has a true result field. A non-null message field is
	 * toasted either way. Any exception, such as a network failure or a malformed or non-boolean
	 * reply, shows the error dialog and returns false.
	 */
	public boolean loginCheck() {
		boolean result = false;
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			req.setUrl(DallevoServer.getServerURL() + "/login/mLoginCheck");
			req.setMethod("POST");
			req.execute();
			if (req.getResponse() != null) {
				String json = req.getResult();
				L.v("result : " + json);
				JSONObject j = new JSONObject(json);
				if (!j.isNull("message")) {
					if (j.getString("message") != null) {
						final String str = j.getString("message");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				// A missing, null or false result leaves the answer false.
				if (!j.isNull("result")) {
					if (j.getBoolean("result")) {
						result = j.getBoolean("result");
					}
				}
			}
		} catch (Exception e) {
			L.e(e.getMessage(), e);
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(DIALOG_ERROR);
				}
			});
		}

		return result;
	}

	/**
	 * Posts the name and password as j_username and j_password, with ajax=true, to the security
	 * check endpoint, and parses the reply as JSON. It returns true only for success:true. An
	 * error string is toasted, and an exception shows the error dialog.
	 */
	public boolean login(String name, String password) {
		boolean result = false;
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			req.setUrl(DallevoServer.getServerURL() + "/j_spring_security_check");
			req.addParam("j_username", name);
			req.addParam("j_password", password);
			req.addParam("ajax", "true");
			req.setMethod("POST");
			req.execute();
			if (req.getResponse() != null) {
				String json = req.getResult();
				JSONObject j = new JSONObject(json);

				// A true success field wins over error, and a reply with neither is only logged
				// and counts as a failure.
				if (!j.isNull("success") && j.getBoolean("success")) {
					L.v("login ok");
					result = true;
				} else if (!j.isNull("error")) {
					if (j.getString("error") != null) {
						final String error = j.getString("error");
						L.v("login error");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(UserLoginActivity.this, error, Toast.LENGTH_LONG).show();
							}
						});
					}
				} else {
					L.v("login unknown error");
				}
			}
		} catch (Exception e) {
			L.e(e.getMessage(), e);
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(DIALOG_ERROR);
				}
			});
		}
		return result;
	}

	/**
	 * Sends the id saved under registration_id, or null if none was saved, to the server. The
	 * reply is read the same way as in login, but an exception is shown as a toast of its message
	 * instead of the error dialog. The only caller ignores the returned flag.
	 */
	public boolean updateC2DM() {
		boolean result = false;
		try {
			DallevoRequest req = DallevoClient.getInstance().createRequest();
			req.setUrl(DallevoServer.getServerURL() + "/user/updateGCM");
			req.addParam("c2dmId", Pref.getString(this, "registration_id", null));
			req.setMethod("POST");
			req.execute();
			if (req.getResponse() != null) {
				String json = req.getResult();
				JSONObject j = new JSONObject(json);

				if (!j.isNull("success") && j.getBoolean("success")) {
					L.v("login ok");
					result = true;
				} else if (!j.isNull("error")) {
					if (j.getString("error") != null) {
						final String error = j.getString("error");
						L.v("login error");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(UserLoginActivity.this, error, Toast.LENGTH_LONG).show();
							}
						});
					}
				} else {
					L.v("login unknown error");
				}
			}
		} catch (final Exception e) {
			L.e(e.getMessage(), e);
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(UserLoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
		return result;
	}
}

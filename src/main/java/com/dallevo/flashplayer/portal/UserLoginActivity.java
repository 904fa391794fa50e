package com.dallevo.flashplayer.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.ApiClient;
import com.dallevo.flashplayer.util.AppLog;
import com.dallevo.flashplayer.util.FileUtil;
import com.dallevo.flashplayer.util.HttpRequest;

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
		
		((TextView) findViewById(R.id.editTextName)).setText(FileUtil.getPreference(this, "dallevo_net_name", ""));
		((TextView) findViewById(R.id.editTextPassword)).setText(FileUtil.getPreference(this, "dallevo_net_password", ""));

		showDialog(0);
		
		new Thread(new LoginInitRunnable(this)).start();
		
		new Thread(new UpdateGcmRunnable(this)).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String logText = "onActivityResult"+requestCode+"_"+resultCode;
        AppLog.debug();
		if(resultCode == RESULT_OK)
		{
			finish();
		}
	}
	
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
	
	public final boolean checkLogin() {
		boolean result = false;
		try {
			HttpRequest httpRequest = ApiClient.getInstance().createRequest();
			httpRequest.setUrl(AppLog.getBaseUrl()+"/login/mLoginCheck");
			httpRequest.setMethod("POST");
			httpRequest.execute();

			if(httpRequest.getResponse() != null) {
				String responseString = httpRequest.getBody();

				String logText = "result : "+responseString;
				AppLog.info();
				
				JSONObject jsonObject = new JSONObject(responseString);
				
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
			e.getMessage();

			AppLog.exception();
			runOnUiThread(new LoginErrorRunnable(this));
		}
		
		return result;
	}
	
	public final boolean login(final String name, final String password) {
		boolean result = false;
		try {
			HttpRequest httpRequest = ApiClient.getInstance().createRequest();
			httpRequest.setUrl(AppLog.getBaseUrl()+"/j_spring_security_check");
			httpRequest.addParam("j_username", name);
			httpRequest.addParam("j_password", password);
			httpRequest.addParam("ajax", "true");
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				String responseString = httpRequest.getBody();
				
	            JSONObject jsonObject = new JSONObject(responseString);
	            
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
			e.getMessage();
            
            AppLog.exception();
            runOnUiThread(new LoginFailRunnable(this));
		}
		
		return result;
	}
	
	public final boolean updateGcmId() {
		boolean result = false;
		try {
			HttpRequest httpRequest = ApiClient.getInstance().createRequest();
			httpRequest.setUrl(AppLog.getBaseUrl()+"/user/updateGCM");
			httpRequest.addParam("c2dmId", FileUtil.getPreference(this, "registration_id", (String) null));
			
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				String responseString = httpRequest.getBody();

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
			e.getMessage();
            
            AppLog.exception();
            runOnUiThread(new GcmExceptionRunnable(this, e));
		}
		
		return result;
	}
}

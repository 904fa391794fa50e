package com.dallevo.flashplayer.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.ApiClient;
import com.dallevo.flashplayer.util.AppLog;
import com.dallevo.flashplayer.util.FileUtil;
import com.dallevo.flashplayer.util.HttpRequest;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserJoinActivity extends Activity {   
	View.OnClickListener clickListener = new JoinClickListener(this); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug();
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.join_member);
		
		TextView textTitle = (TextView) findViewById(R.id.title);
		textTitle.setText("portal.example");
		
		TextView textDescription = (TextView) findViewById(R.id.description);
		textDescription.setText(R.string.join_member);
		
		findViewById(R.id.authButton).setOnClickListener(clickListener);
		
		findViewById(R.id.joinButton).setOnClickListener(clickListener);
		
        
		new Thread(new JoinInitRunnable(this)).start();
		
		
	}
	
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
			HttpRequest httpRequest = ApiClient.getInstance().createRequest();
			httpRequest.setUrl(AppLog.getBaseUrl()+"/user/mDoEmailAuth");
			httpRequest.addParam("emailAuthCode", emailAuthCode);
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);

	            XmlPullParser parser = factory.newPullParser();
	            parser.setInput(httpRequest.getInputStream(), "UTF-8");
				
				return this.parseResponse(parser);
			}
		}
		catch(Exception e){
			e.getMessage();
			AppLog.error();

			showDialog(1);
		}
		
		return false;
	}
	
	/*
	 * parameter => 회원가입에 대한 여러가지 인증 parameter
	 */
	public final boolean register(final String name, final String email, final String password, final String passwordRepeat) {
		try {
			HttpRequest httpRequest = ApiClient.getInstance().createRequest();
			httpRequest.setUrl(AppLog.getBaseUrl()+"/user/mDoRegister");
			httpRequest.addParam("name", name);
			httpRequest.addParam("email", email);
			httpRequest.addParam("password", password);
			httpRequest.addParam("passwordRepeat", passwordRepeat);
			
			if((FileUtil.getPreference(this, "registration_id", (String) null)) != null) {
				httpRequest.addParam("c2dmId", FileUtil.getPreference(this, "registration_id", (String) null));
			}
			
			httpRequest.setMethod("POST");
			httpRequest.execute();
			
			if(httpRequest.getResponse() != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);

	            XmlPullParser parser = factory.newPullParser();
	            parser.setInput(httpRequest.getInputStream(), "UTF-8");
				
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

	private boolean parseResponse(XmlPullParser xpp) throws IOException, XmlPullParserException {
		int eventType = xpp.getEventType();
		boolean result = false;

		while(eventType != XmlPullParser.END_DOCUMENT)
		{
		   if(eventType == XmlPullParser.START_TAG){

		       if("error".equals(xpp.getName())) {
		           eventType = xpp.next();
		           String logText = "Error "+xpp.getText();
		           AppLog.debug();
		       } else if("result".equals(xpp.getName())) {
		           eventType = xpp.next();
		           result = Boolean.parseBoolean(xpp.getText());
		           String logText = "result : "+result;
		           AppLog.debug();
		       } else if("message".equals(xpp.getName())) {
		           eventType = xpp.next();
		           final String message = xpp.getText();
		           
		           runOnUiThread(new JoinMessageRunnable(this, message));
		           String logText = "message : "+message;
		           AppLog.debug();
		       }
		   }
		   
		   eventType = xpp.next();
		}

		return result;
	}
}

/*
 * Plays a SWF inside a WebView. It writes an HTML page and a copy of the SWF into
 * cacheDir/assetLoader, then serves both through an asset interceptor bound to a local host name.
 * The calls run in order: onCreate calls setupWebView, which writes the files, creates webView and
 * builds assetInterceptor; loadSwf then applies settings and clients and posts message 0, which
 * reloadHandler turns into the page load one second later, and onPageFinished closes the loading
 * dialog. Playback controls inherited from the base class become javascript: URLs that call
 * functions in the generated page. The page answers through JavaScriptBridge, registered as
 * CallJava.
 */
package com.dallevo.flashplayer.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewClientCompat;

import app.util.AppUtils;

import assets.AssetInterceptor;

import com.dallevo.flashplayer.R;

import log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;

/**
 * The state shared by the inner clients, the handler and the lifecycle methods is webView,
 * assetInterceptor and fileChooserCallback.
 */
public class FlashPlayerActivity extends BaseActivity {
	
    public static class JavaScriptBridge {

		FlashPlayerActivity activity;
    	public JavaScriptBridge(FlashPlayerActivity activity) {
    		this.activity = activity;
    	}
    	
    	@JavascriptInterface
    	public void notInstalled() {
    		Logger.log("Flash Plugin not Installed!!");
    		activity.setResult(RESULT_CANCELED);
    	}

    	@Deprecated
    	@JavascriptInterface
    	public void restartSWFPlayer() {
    		Logger.log("restartSWFPlayer");
    		
    		// Schedule a relaunch one second from now, then kill the process
    		Intent restartIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // The relaunch intent is fixed, so the PendingIntent is immutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake a sleeping device, so the relaunch fires at the first wake after
            // the one-second mark, by which time the process has exited.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            // exit(0) ends the process at once, so onPause, onDestroy and the other lifecycle
            // callbacks do not run afterwards.
            System.exit(0);
    	}
    	
    	@JavascriptInterface
    	public void log(String logMsg) {
    		// Lets page script write into the app log, with a prefix to tell its entries apart
    		// from native ones.
    		Logger.log("JavaScript Log="+logMsg);
    	}
    	
    	@JavascriptInterface
    	public void SetFlashInfo(int max, int progress) {
    		Logger.log("SetFlashInfo="+max+"/"+progress);
    		
    		// The page passes the maximum first and the current position second.
    		activity.setOSDProgress(progress);
    		activity.setOSDMax(max);
    	}
    }

    /**
     * Sends every resource request through assetInterceptor and keeps navigation on the local
     * host.
     */
    private class FlashWebViewClient extends WebViewClientCompat {   	
    	
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    	Logger.log("request="+request.getUrl());
    	return assetInterceptor.handle(request.getUrl());
      }
    	
	  @Override
	  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Logger.log("url="+url);
	    return assetInterceptor.handle(Uri.parse(url));
	  }
	  
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	  Logger.log("shouldOverrideUrlLoading() url="+url);

    	  // A null url skips both branches and reaches the final return true, so it is neither
    	  // loaded nor opened.
    	  if(url!=null) {
    		  Uri uri = Uri.parse(url);
    		  // Only the local asset host is loaded in the WebView; other links go to an external app
    		  boolean openExternally = "localhost.player.example".equals(uri.getHost()) ? false: true;
    		  
    		  // openExternally is true when the host is not the local one. The URL is passed to an
    		  // external app, and returning true stops the WebView from loading it.
    		  if(openExternally){
    			  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			  
    			  // If no app can handle the URI, startActivity throws; the message is shown and
    			  // the current page stays as it is.
    			  try {
    				  startActivity(intent);
    			  } catch (Exception e) {
    				  AppUtils.showMessage(FlashPlayerActivity.this, getString(R.string.error) + "=" + e.getMessage());
    			  }
    		  }else{
    			  return false;
    		  }
    	  }
    	  return true;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	  // Shows the description to the user; nothing is retried and the activity stays open.
    	  Logger.log("onReceivedError description="+description);
    	  AppUtils.showMessage(FlashPlayerActivity.this, getString(R.string.error) + " " + description);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
    	  Logger.log("onPageFinished()");
    	  // The loading dialog shown in onCreate is removed only while the activity is not
    	  // finishing, so dialogs are not touched during teardown.
    	  if (!isFinishing()) {
    		  removeDialog(DIALOG_LOADING);
    	  }
    	  super.onPageFinished(view, url);
      }
      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	  Logger.log("onPageStarted");

    	  super.onPageStarted(view, url, favicon);
      }
      
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	  // Only logs, then defers to the superclass, whose default behavior cancels the load.
    	  Logger.log("onReceivedSslError");
          super.onReceivedSslError(view, handler, error);
      }
    }

    /**
     * Created during construction on the UI thread, so messages run on the main looper.
     */
    Handler reloadHandler = new Handler(){
    	
    	@Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled, and onDestroy removes a pending one so this load cannot
            // reach a destroyed WebView.
            if (msg.what == 0) {
				webView.loadUrl("https://localhost.player.example/swf.html");
            }
        }
    };
	
    /**
     * Shows page alert and confirm calls as native dialogs, logs console output and progress, and
     * opens the system file picker.
     */
    public class IsFlashPlayerWebChromeClient extends WebChromeClient {
    	
    	@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		try {
				new AlertDialog.Builder(FlashPlayerActivity.this).setTitle("Alert").setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	result.confirm();
				    }
				}).setCancelable(false).create().show();
    		} catch(Exception e) {
    			Logger.error("onJsAlert()", e);
    			// If the dialog cannot be shown, cancel still releases the waiting script.
    			result.cancel();
    		}
    		
    		return true;
    	}
    	
    	@Override
    	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
    		Logger.log("console message="+consoleMessage.message());
    		return super.onConsoleMessage(consoleMessage);
    	}
    	
    	@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    		try {
		        new AlertDialog.Builder(FlashPlayerActivity.this).setTitle("Alert").setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	result.confirm();
		                }}).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	result.cancel();
		                    }
		                }).setCancelable(false).create().show();
	    	} catch (Exception e) {
	    		Logger.error("onJsConfirm()", e);
	    		result.cancel();
	    	}
    		
    		return true;
    	}

    	@Override
    	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    		Logger.log("onJsPrompt message="+message);
    		return super.onJsPrompt(view, url, message, defaultValue, result);
    	}

    	@Override
		public void onProgressChanged(WebView view, int progress) {
    		Logger.log("onProgressChanged "+progress);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			FlashPlayerActivity.this.startActivityForResult(fileChooserParams.createIntent(), 100);
			fileChooserCallback = filePathCallback;
			return true;
		}
	}

	/**
	 * Holds the pending chooser callback; onShowFileChooser sets it, and onActivityResult answers
	 * it and clears it.
	 */
	private ValueCallback fileChooserCallback = null;
    private WebView webView;
    /**
     * Created in setupWebView and read by FlashWebViewClient for every request, so it has to exist
     * before the load posted by loadSwf.
     */
    private AssetInterceptor assetInterceptor;

	// Invokes a no-argument WebView method by name via reflection
	private void callWebViewMethod(String methodName){
		// When webView is null nothing happens, and any reflection failure is only logged so the
		// calling lifecycle method carries on.
		if(webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				Logger.error("No such method: " + methodName, e);
			} catch (IllegalAccessException e) {
				Logger.error("Illegal Access: " + methodName, e);
			} catch (InvocationTargetException e) {
				Logger.error("Invocation Target Exception: " + methodName, e);
			}
		}
	}

	/**
	 * Rebuilds swf.html for each start from the stage size, colors and wmode; a failed delete,
	 * such as when no page exists yet, is only logged.
	 */
	private void writeHtmlFile() {
		Logger.log("createHTML()");

		// Without a SWF URL nothing is written, so the later load serves whatever swf.html is
		// already in the cache folder.
		if(getSwfUrl() != null) {
			File htmlFile = new File(getCacheDir(), "assetLoader/swf.html");
			if (htmlFile.delete()) {
				Logger.log("delete HTML : " + htmlFile.getAbsolutePath());
			} else {
				Logger.log("delete failed HTML : " + htmlFile.getAbsolutePath());
			}
			// The SWF is addressed by the name of its copy in cacheDir/assetLoader, which the "/"
			// handler serves. A remembered SWF (the intent's could not be read) is copied there.
			File swfCopy = new File(getCacheDir(), "assetLoader/cached.swf");
			String swfUrl = "http://localhost.player.example/" + swfCopy.getName();

			try {
				// FileUtils creates the assetLoader folder when needed, and the page embeds the
				// SWF through the local URL built above, not through a file path.
				FileUtils.writeStringToFile(htmlFile, AppUtils.buildPageHtml(getApplicationContext(), getSwfData().getWidth(), getSwfData().getHeight(), swfUrl, getBackgroundColor(), getBorderColor(), getWmode()));
				// The copy is made only when cached.swf is absent, so a copy left by an earlier
				// run is reused without being replaced.
				if (!swfCopy.exists()) {
					AppUtils.copyStreamToFile(new FileInputStream(getSwfFile()), swfCopy);
				}
			} catch (IOException e) {
				Logger.error(e);
				AppUtils.showMessage(this, getString(R.string.error) + "=" + e.getMessage());
				finish();
			}
		}
	}

	private void setupWebView() {
		setContentView(R.layout.flashplayer);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		writeHtmlFile();
		FrameLayout layout = findViewById(R.id.player_layer);
		try {
			// The WebView is created in code, placed in the player_layer frame and passed to
			// setTargetView for the base class.
			webView = new WebView(this);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			layout.addView(webView);
			setTargetView(webView);

			// Requests to the local host go to these handlers: one for a dedicated path prefix,
			// and "/" serving files from cacheDir/assetLoader, where writeHtmlFile put swf.html
			// and cached.swf.
			assetInterceptor = new AssetInterceptor.AssetInterceptorBuilder()
					.setEnabled(true)
					.setDomain("localhost.player.example")
					.addHandler("/ruffle/", new AssetInterceptor.RuffleAssetHandler(this))
					.addHandler("/", new AssetInterceptor.FileAssetHandler(this, new File(getCacheDir(), "assetLoader")))
					.build();

		} catch (Exception e) {
			// If creating the WebView throws, the error is shown and the activity finishes, and
			// webView can stay null, which loadSwf checks.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void loadSwf() {
		Logger.log("loadSWF()");

		// All settings and both clients are in place before the delayed message, so the first
		// request already goes through FlashWebViewClient.
		if(webView != null) {
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			WebView.setWebContentsDebuggingEnabled(false);

			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			// The safe browsing setting exists only from API 26 (O).
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				webView.getSettings().setSafeBrowsingEnabled(false);
			}
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setUseWideViewPort(false);

       		// Page script reaches the bridge as window.CallJava, for example
       		// CallJava.SetFlashInfo(120, 30).
       		webView.addJavascriptInterface(new JavaScriptBridge(this), "CallJava");
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(new FlashWebViewClient());
       		webView.setWebChromeClient(new IsFlashPlayerWebChromeClient());

			// The page is loaded one second later by reloadHandler's message 0, not directly here.
			reloadHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

    @Override
    public int getStageHeight() {
    	// Comes from getSwfData, the same size that writeHtmlFile puts into the page.
    	return getSwfData().getHeight();
    }

    @Override
    public int getStageWidth() {
    	return getSwfData().getWidth();
    }
    
    @Override
    public void fastForward() {
    	// Each control runs a function defined by the generated page through a javascript: URL,
    	// which runs in the current page without navigating.
    	webView.loadUrl("javascript:"+"callFastforward();");
    }
    
    @Override
    public void seekTo(int frameNo) {
    	// frameNo is inserted directly into the script text, so seekTo(42) runs gotoFrame(42);.
    	webView.loadUrl("javascript:"+"gotoFrame(" + frameNo + ");");
    }
    
    @Override
    public void play() {
    	webView.loadUrl("javascript:"+"callPlay();");
    }
    
    @Override
    public void rewind() {
    	webView.loadUrl("javascript:"+"callRewind();");
    }
    
    @Override
    public void stop() {
    	webView.loadUrl("javascript:"+"callStop();");
    }
    
    @Override
    public void zoomIn() {
    	webView.loadUrl("javascript:"+"zoomIn();");
    }
    
    @Override
    public void zoomOut() {
    	webView.loadUrl("javascript:"+"zoomOut();");
    }
    
	@Override
	public void updateProgress() {
		// The page replies asynchronously through CallJava.SetFlashInfo, so the OSD changes after
		// this call returns.
		webView.loadUrl("javascript:"+"getFlashInfo();");
	}
	
    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();

		Logger.log("dispatchTouchEvent() [" + x + "," + y + "] action=" + event.getAction() + " event=" + event);
		// Only logs the coordinates; returning the superclass result keeps normal delivery to the
		// WebView.
		return super.dispatchTouchEvent(event);
	}

    @Override
    public void finish() {
    	// Zero animations close the screen without a transition, matching the entry in onCreate.
    	overridePendingTransition(0, 0);
    	super.finish();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 shows the on-screen display again; request 100 passes the picked files, or
		// null on cancel, to the stored callback and then clears it.
		switch (requestCode) {
		case 0: {
			showOSD();
			break;
		}
		case 100: {
			fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			fileChooserCallback = null;
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	Logger.log("onConfigurationChanged()" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Logger.log("onCreate()");
    	
    	overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
		// Order matters here: setupWebView creates webView, the loading dialog is then shown,
		// and loadSwf configures webView and schedules the load.
		setupWebView();
		showDialog(DIALOG_LOADING);
		loadSwf();
    }

    @Override
    protected void onDestroy() {
    	Logger.log("onDestroy()");
    	
    	// The pending message 0 is dropped first so the delayed load cannot run against the
    	// WebView destroyed below.
    	reloadHandler.removeMessages(0);
    	
    	if(webView != null) {
    		webView.destroy();
    		// After nulling, the null checks in onPause, onResume and callWebViewMethod skip the
    		// WebView.
    		webView = null;
    	}

    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Logger.log("onKeyDown "+ keyCode + "_" + event);
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	Logger.log("onKeyUp "+ keyCode + "_" + event);
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onPause() {
    	Logger.log("onPause() isFinishing()"+isFinishing());
    	
        // When not finishing, the loading dialog is removed and onPause is invoked through
        // reflection before the direct calls below.
        if (!isFinishing()) {
            removeDialog(DIALOG_LOADING);
		    callWebViewMethod("onPause");
        }

        if(webView != null) {
        	// pauseTimers stops JavaScript timers for every WebView in the process, and onResume
        	// restarts them with resumeTimers.
        	webView.pauseTimers();
			webView.onPause();
        }
        
        super.onPause();
    }

    @Override
    protected void onRestart() {
    	Logger.log("onRestart()");
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	Logger.log("onResume()");

        // Mirrors onPause by resuming the WebView and the process-wide timers before the
        // superclass call.
        if(webView != null) {
           	webView.onResume();
			webView.resumeTimers();
			callWebViewMethod("onResume");
        }

        super.onResume();
    }
    
    @Override
    protected void onStart() {
    	Logger.log("onStart()");
    	
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	Logger.log("onStop()");
    	
    	super.onStop();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log("onTouchEvent"+event.toString());
        
        return super.onTouchEvent(event);
    }
}

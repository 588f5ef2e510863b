/*
 * Shows pages through a WebViewHelper inside an activity, controlled by intent extras whose
 * "funkey" value picks an action in parseIntent. Page events go back out by starting
 * WebViewProxyActivity with a function name and a message. Setup in onCreate completes before the
 * first intent is parsed, and later intents arrive through onNewIntent. The static isShow flag and
 * gameObjectName are shared by every instance.
 */
package com.tencent.pandora.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.pandora.webview.unity.WebViewUnityBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity  
  implements IWebView
{
  /**
   * parseIntent reads extras by string literals that match these key values, so changing a value
   * here does not change what it reads.
   */
  public static final String WebviewIntentFliter = "com.tencent.pandora.webview";
  public static final String WAITFULLYLOADER_KEY = "waitFullyLoaded";
  public static final String WIDTH_KEY = "width";
  public static final String HEIGHT_KEY = "height";
  public static final String LEFT_KEY = "left";
  public static final String TOP_KEY = "top";
  public static final String MSG_KEY = "message";
  public static final String INFO_KEY = "info";
  public static final String URL_KEY = "url";
  public static final String COLOR_KEY = "color";
  public static final String FUN_KEY = "funkey";
  public static final String Obj_KEY = "unityGameObject";
  WebViewHelper webviewHelper;
  int width;
  int height;
  int left;
  int top;
  String url;
  String color;
  boolean waitFullyLoaded;
  /**
   * True only between onResume and onPause of any instance, since the field is static.
   */
  public static boolean isShow = false;

  public static String gameObjectName;

  protected void onCreate(Bundle savedInstanceState) {
	Log.d("WebViewActivity", "on created ...................... !");
	// finish() only schedules teardown, so setup below still runs when another instance is
	// showing.
	if(isShow) {
		this.finish();
	}
    super.onCreate(savedInstanceState);

    Log.d("WebViewActivity", "on created1 !");
    
    // The helper is built, sized, given its listener, given the cached info and then initialized,
    // all before parseIntent. Intent commands therefore find the helper ready.
    this.webviewHelper = new WebViewHelper(this, false);
    this.webviewHelper.setScreenDimension(WebViewUnityBridge.getScreenWidth(), WebViewUnityBridge.getScreenHeight());
    this.webviewHelper.setListener(new WebViewEventListener()
    {
      public void onWebViewMessage(String message)
      {
        Logger.d("Pandora WebView", "On WebView Message " + message);
        // Every page message is forwarded raw before parsing, so text that is not JSON still
        // reaches the proxy.
        WebViewActivity.this.sendMessage("OnPageMessage", message);
        JSONObject jsonObject=null;
        try {
			jsonObject = new JSONObject(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if(jsonObject==null) return;
        JSONObject contentObject=null;
        String type ="";
        String content="";

        try
        {
        	try {
    			// Expects {"msgContent":{"type":...,"content":...}}. If msgContent is missing the
    			// method returns. A non-object msgContent or missing type/content keys throw, and
    			// the outer catch logs them.
    			contentObject = (JSONObject) jsonObject.get("msgContent");
    		} catch (JSONException e) {
    			e.printStackTrace();
    			return;
    		}
        	if(contentObject==null) return;
        	type = contentObject.getString("type");
        	content = contentObject.getString("content");
        	if(type==null||content==null)return;

        	// a {type:"close...", content:"...webview..."} message closes the page
        	if(type.contains("close")&&content.contains("webview")){
        		close();
        	}
        
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }

      public void onLowMemory()
      {
        WebViewActivity.this.sendMessage("OnLowMemory", "");
      }

      public void onBackPress(boolean hasNextHistory)
      {
        // The back-history flag travels as the text "1" or "0".
        WebViewActivity.this.sendMessage("OnBackPress", hasNextHistory ? "1" : "0");
      }

      public void onWebViewLoaded()
      {
        WebViewActivity.this.sendMessage("OnPageLoaded", "");
      }
    });
    this.setInfo(WebViewUnityBridge.cachedUserInfo);
    this.webviewHelper.initialize();
    Log.d("WebViewActivity", "on created2 !");
    
    // The launching intent is handled the same way as later ones delivered to onNewIntent.
    Intent intent = this.getIntent();
    if(intent != null)
    	this.parseIntent(intent.getExtras());
  }
  
  protected void onResume()
  {
	  super.onResume();
	  isShow = true;
  }

  protected void onPause()
  {
	  super.onPause();
	  isShow = false;
  }

  protected void onNewIntent(Intent intent)
  {
	  super.onNewIntent(intent);
	  // Stores the newest intent so later getIntent calls return it rather than the launching one.
	  this.setIntent(intent);
	  if(intent != null) this.parseIntent(intent.getExtras());
  }

  protected void onDestroy()
  {
	  isShow = false;
	  this.setListener(null);
	  super.onDestroy();
  }

  private void parseIntent(Bundle bundle)  {
    if (bundle == null) return;
    try
    {
      if(this.webviewHelper == null) {
    	return;
      }
      Log.d("WebViewActivity", "on parseIntent !");
      // A missing funkey gives null, so equalsIgnoreCase throws and the catch below finishes the
      // activity.
      String funcName = bundle.getString("funkey");
      // Overwritten by every parsed intent, and null when the extra is absent.
      gameObjectName = bundle.getString("unityGameObject");
      Log.d("WebViewActivity", "parseIntent: " + funcName);
      
      // Action names match without regard to case.
      if (funcName.equalsIgnoreCase("showUrl"))
      {
        // Bundle.getInt gives 0 and getBoolean gives false for keys that are absent.
        this.width = bundle.getInt("width");
        this.height = bundle.getInt("height");
        this.left = bundle.getInt("left");
        this.top = bundle.getInt("top");
        this.url = bundle.getString("url");
        this.color = bundle.getString("color");
        this.waitFullyLoaded = bundle.getBoolean("waitFullyLoaded");

        Log.d("WebViewActivity", "show url " + this.url);

        showUrl(this.width, this.height, this.left, this.top, this.url, this.color, this.waitFullyLoaded);
      }
      else if (funcName.equalsIgnoreCase("close"))
      {
        close();
      }
      else if (funcName.equalsIgnoreCase("goBack"))
      {
        goBack();
      }
      else if (funcName.equalsIgnoreCase("setInfo"))
      {
        setInfo(bundle.getString("info"));
      }
      else if (funcName.equalsIgnoreCase("writeMessage"))
      {
        writeMessage(bundle.getString("message"));
      }
      else if (funcName.equalsIgnoreCase("uninitiated"))
      {
        uninitiated();
      }
      else if (funcName.equalsIgnoreCase("show"))
      {
      }
      else if (funcName.equalsIgnoreCase("hide"))
      {
        close();
      }
      else if ((funcName.equalsIgnoreCase("OnBackPress")) || 
        (funcName.equalsIgnoreCase("OnLowMemory")) || 
        (funcName.equalsIgnoreCase("OnPageLoaded")) || 
        (funcName.equalsIgnoreCase("OnPageMessage")))
      {
        String message = bundle.getString("message");
      }
    }
    catch (Exception e) {
      // Any failure while handling a command ends the activity.
      e.printStackTrace();
      finish();
    }
  }

  /**
   * Each event starts WebViewProxyActivity with the funkey and message extras, once per call.
   */
  private void sendMessage(String strFunc, String strMessage) {
    Intent intent = new Intent(this, WebViewProxyActivity.class);
    intent.putExtra(FUN_KEY, strFunc);
    intent.putExtra(MSG_KEY, strMessage);
    startActivity(intent);
  }

  public void show()
  {
  }

  public void showUrl(int w, int h, int l, int t, String u, String c, boolean full) {
    this.webviewHelper.showUrl(w, h, l, t, u, c, full);
  }

  public boolean isShow() {
    return this.webviewHelper.isShow();
  }

  public void setListener(WebViewEventListener listener) {
    this.webviewHelper.setListener(listener);
  }

  public void close() {
    // The helper is closed before finishing. If close throws, the exception is dropped and the
    // activity stays open.
    try {
      this.webviewHelper.close();
      this.finish();
    }
    catch (Exception ex)
    {
    }
  }

  public void setInfo(String info) {
    this.webviewHelper.setInfo(info);
  }

  public void setScreenDimension(int width, int height)
  {
    this.webviewHelper.setScreenDimension(width, height);
  }

  public void goBack() {
    this.webviewHelper.goBack();
  }

  public boolean canGoBack() {
    return this.webviewHelper.canGoBack();
  }

  public void uninitiated() {
    try {
    	 this.webviewHelper.uninitiated();	
    	 // Finishes only if the helper still reports it is showing after uninitiated().
    	 if(this.isShow()){
    		 this.finish();
    	 }
      
    }
    catch (Exception e)
    {
    }
  }

  public void writeMessage(String message) {
    this.webviewHelper.writeMessage(message);
  }

  public void hide()
  {
  }

  public void initialize()
  {
  }
}

/*
 * Activity hosting the web login. onCreate either hands an incoming intent to the kit's
 * AcceptRemoteOAuth and closes, or loads the login page. In the second case it reads the
 * operation's sequence number and client id and state from the intent, fills the login URL
 * template, and loads it in a JavaScript-enabled WebView. The page reports back by calling
 * OauthCallback.callback with JSON. The handler checks the current page's scheme and host against
 * the start URL, converts the JSON into a result bundle, forwards it to the kit by sequence
 * number, and finishes. If the activity ends any other way, onDestroy posts AM_XLK_WEB_FIN for
 * that sequence number. gInstance lets the login operation's cancel close the page.
 */
package com.cyvolio.common.member3rd.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvolio.common.member3rd.XLKBaseType;
import com.cyvolio.common.member3rd.XLPublishLoginKit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class xlk_web_activity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy. Only one instance is tracked; a newer onCreate
     * overwrites it.
     */
    public static xlk_web_activity gInstance = null;
    private WebView web = null;
    /**
     * Created with the activity on the main thread. JavaScript interface calls arrive on a WebView
     * background thread, so callback posts its work here.
     */
    private Handler handler = new Handler();
    
    private String opt_flag;
    private int    opt_sequenum;
    private String opt_client_id;
    private String opt_client_state;
    private final String opt_redirect_uri = "";
    /**
     * pack_url replaces the words opt_client_id, opt_client_state and opt_redirect_uri literally.
     */
    private String opt_login_url = "https://login.example/platform?client_id=opt_client_id&state=opt_client_state&redirect_uri=opt_redirect_uri&grant_type=token&scope=invalid&wap=1";
    /**
     * Becomes true only after the JavaScript callback is handled; it decides whether onDestroy
     * reports the page as abandoned.
     */
    private boolean opt_fin_normal = false;
    /**
     * Remembered for the origin check in is_start_origin.
     */
    private String opt_start_url = null;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first. Only with no history does it reach the
        // default handling, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void attach_js_interface(WebView web){
        web.addJavascriptInterface(new xlk_js_interface(), "OauthCallback");
        
        Log.v("sence","addJavascriptInterface");
    }
    // fills the placeholders of the login url template
    protected String pack_url(){
        String relt_url = opt_login_url;
        // Precondition: client id and state must be non-null, since String.replace throws
        // NullPointerException on a null replacement.
        relt_url  = relt_url.replace("opt_client_id", opt_client_id).replace("opt_redirect_uri", opt_redirect_uri);
        return relt_url.replace("opt_client_state", opt_client_state);
    }

    private boolean is_start_origin(String url){
        // Compares only scheme and host. Paths, ports and queries may differ, and a null URL or no
        // start URL gives false.
        if(null == url || null == opt_start_url){
            return false;
        }
        Uri cur = Uri.parse(url);
        Uri start = Uri.parse(opt_start_url);
        return TextUtils.equals(cur.getScheme(), start.getScheme())
                && TextUtils.equals(cur.getHost(), start.getHost());
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        gInstance = this;
        
        Intent intent = getIntent();
        // Remote OAuth intents are handled entirely by the kit. The activity closes without
        // creating the WebView. onDestroy still posts AM_XLK_WEB_FIN, with sequence number 0
        // because it was never read.
        if(XLPublishLoginKit.GetInstance().AcceptRemoteOAuth(intent)){
        	finish();
        }else{
	        opt_flag = intent.getStringExtra("xlk_intent_flag");
	        // Defaults to 0 when the extra is missing.
	        opt_sequenum = intent.getIntExtra("xlk_intent_id",0);
	        opt_client_id = intent.getStringExtra("xlk_client_id");
	        opt_client_state = intent.getStringExtra("xlk_client_state");
	        xlk_opt_base opt = XLPublishLoginKit.GetInstance().get_opt(opt_sequenum);
	        // An operation canceled before the page opened closes it at once. An operation the kit
	        // cannot find still proceeds.
	        if(null != opt && opt.get_state() == xlk_opt_base.TASKSTATE.TS_CANCELED){
	            this.finish();
	        }else{
		        web = new WebView(this);
		        web.setId(0xEFFF0000);
		        setContentView(web);
		        WebSettings settings = web.getSettings();
		        settings.setJavaScriptEnabled(true);
		        settings.setSupportZoom(true);
		        settings.setBuiltInZoomControls(true);
		        web.setWebChromeClient(new xlk_web_chrome_client());
		        web.setWebViewClient(new WebViewClient(){
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                view.loadUrl(url);
		                return true;
		            }
		        });
		        attach_js_interface(web);
		        String xlk_url;
		        // Precondition: "xlk_intent_flag" must be present, or compareTo throws.
		        // xlk_opt_login sends "xlk_login_req"; any other flag loads the bundled asset
		        // page.
		        if(opt_flag.compareTo("xlk_login_req") == 0){
		            xlk_url = pack_url();
		        }else{
		            xlk_url = "file:///android_asset/xlk_web.html";
		        }
		        opt_start_url = xlk_url;
		        web.loadUrl(opt_start_url);
	        }
        }
        
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared unconditionally so the login operation's cancel never finishes a destroyed
        // activity.
        gInstance = null;
        if(!opt_fin_normal){
        	Bundle bundle = new Bundle();
        	bundle.putInt("xlk_opt_sque", opt_sequenum);
        	bundle.putString("opreation", "xlk_opt_user_login");
        	bundle.putBoolean("opt_fin_flag", opt_fin_normal);
        	// Only builds the Message with the bundle as obj; it is posted through the kit, not
        	// this handler.
        	Message msg = handler.obtainMessage(XLPublishLoginKit.xlk_message_type.AM_XLK_WEB_FIN, bundle);
        	XLPublishLoginKit.GetInstance().post_message(msg);
        }
    }
    final class xlk_js_interface {
        @JavascriptInterface
        public void callback(final String reltjson) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignores the callback if the view is gone or the page has left the start
                    // origin; the activity then stays open.
                    if(null == web || !is_start_origin(web.getUrl())){
                        return;
                    }
                    try {
                        JSONObject jsonRespObj = new JSONObject(reltjson);
                        // getInt throws JSONException if "ret" is missing, which reports
                        // OAUTH_FAILED. The other fields fall back to "" or 0, so
                        // {"ret":0,"token":"t"} gives error 0, token "t", state "" and expires 0.
                        int xlk_login_relt = jsonRespObj.getInt("ret");
                        String xlk_token = jsonRespObj.optString("token");
                        String xlk_state = jsonRespObj.optString("state");
                        long xlk_expire = jsonRespObj.optLong("expires");
                        // Any non-zero "ret" becomes OAUTH_CANCLE; the page's own code is not
                        // passed on.
                        int error_code = (xlk_login_relt == 0) ? 0 : XLKBaseType.ErrorCode.OAUTH_CANCLE;
                        
                        Bundle bundle = new Bundle();
                        bundle.putInt("error_code", error_code);
                        bundle.putString("token", xlk_token);
                        bundle.putString("state", xlk_state);
                        bundle.putLong("expires", xlk_expire);
                        XLPublishLoginKit.GetInstance().notify_operation_result(opt_sequenum, bundle);
                    } catch (JSONException e) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("error_code", XLKBaseType.ErrorCode.OAUTH_FAILED);
                        XLPublishLoginKit.GetInstance().notify_operation_result(opt_sequenum, bundle);
                    }

                    Intent data = new Intent().putExtra("bookname", "123").putExtra("booksale", "456").putExtra("pid", android.os.Process.myPid()).putExtra("ta", getTaskId());
                    setResult(20, data);
                    // Set before finish so onDestroy does not also report the page as abandoned.
                    opt_fin_normal = true;
                    finish();
                }
            });
        }
    }

    final class xlk_web_chrome_client extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Shows the page's alert as a native dialog. It cannot be dismissed except through OK,
            // so result.confirm is always reached and the page's script resumes.
            new AlertDialog.Builder(xlk_web_activity.this)
                    .setTitle("来自页面的提示")
                    .setMessage(message.toString())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            // Returning true tells the WebView the app handled the alert, so no default dialog
            // appears.
            return true;
        }
    }
}

/*
 * Exit screen that loads two web ads and offers an exit button with a checkbox. onCreate derives
 * appNameUrl, which both builds the ad addresses and lets LinkWebViewClient decide which links
 * stay inside the WebViews. The button and the back, home and menu keys all end in checkout, which
 * can open a market search before closing the activity.
 */
package com.selvoro.talking.baum.TalkingJoeOstrich;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.selvoro.marketing.UserInfos;

public class Exit extends Activity
{
	private String appNameUrl;
	private Button [] button = new Button[1];
	private WebView [] webView = new WebView[2];
	private CheckBox checkBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit);

		StringBuilder PARAM_URL = UserInfos.UserParams(this);
		// Lowercases the app name and strips everything but a-z and 0-9, so "Talking Joe 2!"
		// becomes "talkingjoe2", which is used as a host label.
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]","");
		
		button[0] = (Button)findViewById(R.id.ButtonExit);
		webView[0] = (WebView)findViewById(R.id.WebViewAdExit1);
		webView[1] = (WebView)findViewById(R.id.WebViewAdExit2);
		checkBox = (CheckBox)findViewById(R.id.CheckBoxExit);
		
		for(Button b : button) b.setOnClickListener(new myOnClickListener());
		
		for(WebView w : webView){
			w.setWebViewClient(new LinkWebViewClient());
			w.getSettings().setJavaScriptEnabled(true);
			w.setVerticalScrollBarEnabled(false);
			w.setHorizontalScrollBarEnabled(false);
			// The view id selects ad_type ad1 or ad2, and the UserParams query text is appended
			// after the "&".
			switch (w.getId()){
				case R.id.WebViewAdExit1: w.loadUrl("http://"+appNameUrl+".android.adserver.example/android/ad/intro/ad_inside.pl?ad_type=ad1&"+PARAM_URL); break;
				case R.id.WebViewAdExit2: w.loadUrl("http://"+appNameUrl+".android.adserver.example/android/ad/intro/ad_inside.pl?ad_type=ad2&"+PARAM_URL); break;
			}
		}
	}
	
	public class LinkWebViewClient extends WebViewClient {
		// Links outside the app's own ad host are opened externally
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(!url.startsWith("http://"+appNameUrl+"."))
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			else view.loadUrl(url);
			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Hides a failed ad instead of leaving an error page.
			view.setVisibility(View.GONE);
		}
	}
	
	public class myOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.ButtonExit:
					checkout();
					break;
			}   
		}
	}

	public void checkout()
	{
		// When checked, the market search is launched before finish, so one click does both.
		if(checkBox.isChecked()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Publisher\"")));
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if((keyCode == KeyEvent.KEYCODE_BACK)||(keyCode == KeyEvent.KEYCODE_HOME)||(keyCode == KeyEvent.KEYCODE_MENU)) this.checkout();
		// Returns false, so the key event is not consumed and default handling still follows
		// checkout.
		return false;
	}
}

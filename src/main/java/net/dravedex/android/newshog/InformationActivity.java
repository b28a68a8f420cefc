/*
 * Shows an information menu whose buttons and labels launch sharing through two social apps, email
 * sharing, feedback email, app-store rating, and the help tutorial. Each action shows a progress
 * bar and then starts another activity. onPause hides the bar again once the new activity covers
 * this one. The rate button's icon and the intent rateOnMarket builds both depend on
 * Utilities.getMarket(). The help action opens HelpViewActivity and finishes this activity.
 */
package net.dravedex.android.newshog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

public class InformationActivity extends Activity {

	ProgressBar pBarWaiting;
	Context context;
	SharedPreferences sfMiscPrefs;
	SharedPreferences sharedPrefs;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the getScalingOrSpecialDevice and getIsSpecialDevice checks below, which
		// read its result.
		Utilities.checkScalingOrSpecialDevice(getApplication());

		if(Utilities.getScalingOrSpecialDevice()) {
			setContentView(R.layout.information_k);
		} else {
			setContentView(R.layout.information_a);
		}

		sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());

		// The window shows over the lock screen only on devices that are not special and only when
		// the preference is true. The preference defaults to false.
		if (!Utilities.getIsSpecialDevice()){
			boolean enableLockScreen = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false);
			if ( enableLockScreen == true ) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		// Track each activity created, for google analytics
		GASessionManager.incrementActivityCount(getApplication());

		context = this;

		if (!Utilities.isOreoOrUp()) {
			//set the display to potrait view
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// a progressbar for showing that the app is waiting for some actions
		pBarWaiting = (ProgressBar) findViewById(R.id.pbWaiting);
		// Hidden until an action starts. It stays visible until onPause, or until an action finds
		// its target app missing.
		pBarWaiting.setVisibility(View.INVISIBLE);

		ImageButton ibFacebook = (ImageButton) this.findViewById(R.id.ibFacebook);
		ibFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToFaceBook();
			}
		});

		ImageButton ibTwitter = (ImageButton) this.findViewById(R.id.ibTwitter);
		ibTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToTwitter();
			}
		});

		ImageButton ibEmail = (ImageButton) this.findViewById(R.id.ibEmail);
		ibEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToEmail();
			}
		});

		ImageButton ibFeedback = (ImageButton) this.findViewById(R.id.ibFeedback);
		ibFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});

		ImageButton ibRate = (ImageButton) this.findViewById(R.id.ibRate);
		// Only these three markets change the icon. AndroidMarket and any other value keep the
		// layout's default background.
		if(Utilities.getMarket() == Utilities.Market.AmazonMarket) {
			ibRate.setBackgroundResource(R.drawable.amazonappstore);
		}
		if(Utilities.getMarket() == Utilities.Market.BarnesMarket) {
			ibRate.setBackgroundResource(R.drawable.barnesappstore);
		}
		if(Utilities.getMarket() == Utilities.Market.NokiaStore) {
			ibRate.setBackgroundResource(R.drawable.nokiastore);
		}
		ibRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rateOnMarket();
			}
		});

		ImageButton ibHelp = (ImageButton) this.findViewById(R.id.ibHelp);
		ibHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing right after the launch removes this menu, so leaving the tutorial does
				// not come back here.
				InformationActivity.this.startHelpView();
				InformationActivity.this.finish();
			}
		});

		TextView tvFeedback = (TextView) this.findViewById(R.id.tvFeedback);
		// Visible labels are looked up through the menu translation table, using these English
		// strings as keys.
		tvFeedback.setText(Utilities.getMenuTranslation("Feedback"));
		tvFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});

		TextView tvRate = (TextView) this.findViewById(R.id.tvRate);
		tvRate.setText(Utilities.getMenuTranslation("Rate NewsHog"));
		tvRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rateOnMarket();
			}
		});

		TextView tvHelp = (TextView) this.findViewById(R.id.tvHelp);
		tvHelp.setText(Utilities.getMenuTranslation("NewsHog Tutorial"));
		tvHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InformationActivity.this.startHelpView();
				InformationActivity.this.finish();
			}
		});

		TextView tvSpread = (TextView) this.findViewById(R.id.tvSpreadTheWord);
		tvSpread.setText(Utilities.getMenuTranslation("Spread the Word!"));

	}


	@Override
	protected void onPause() {
		// Starting any of the external activities pauses this one. Hiding the bar here means it is
		// not still spinning when the user comes back.
		pBarWaiting.setVisibility(View.INVISIBLE);
		super.onPause();
	}

	/**
	 * do the onDestroy stuff
	 */
	@Override
	protected void onDestroy() {
		// decrement activity count for google analytics
		GASessionManager.decrementActivityCount();

		// This decrement balances the increment made in onCreate.
		super.onDestroy();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * send to FaceBook
	 */
	private void sendToFaceBook() {
		pBarWaiting.setVisibility(View.VISIBLE);

		String packageName = "com.facebook.katana"; //PackageName for FaceBook
		// A null result is taken to mean the app is not installed.
		PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(), packageName);
		if(pInfo != null){
			Intent fbIntent = new Intent(android.content.Intent.ACTION_SEND);
			fbIntent.setType("text/plain");
			// Limiting the send intent to this package sends it straight to that app, with no
			// chooser shown.
			fbIntent.setPackage(packageName);
			fbIntent.putExtra(android.content.Intent.EXTRA_TEXT, "www.app-site.example");
			startActivity(fbIntent);

		} else {
			Toast.makeText(getApplication(),Utilities.getToastTranslation("Facebook App is not installed on your device!"), 
					Toast.LENGTH_SHORT).show();
			// Nothing was launched, so onPause will not run and the bar has to be hidden here.
			pBarWaiting.setVisibility(View.INVISIBLE);			
		}
	}


	/**
	 * send to Twitter
	 */
	private void sendToTwitter() {
		pBarWaiting.setVisibility(View.VISIBLE);

		String packageName = "com.twitter.android"; //PackageName for Twitter
		PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(), packageName);
		// This follows the same installed check and fallback as sendToFaceBook, with longer share
		// text.
		if(pInfo != null){
			Intent trIntent = new Intent(android.content.Intent.ACTION_SEND);
			trIntent.setType("text/plain");
			trIntent.setPackage(packageName);
			trIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Checkout NewsHog, the best news reader for Android: www.app-site.example");
			startActivity(trIntent);

		} else {
			Toast.makeText(getApplication(),Utilities.getToastTranslation("Twitter App is not installed on your device!"), 
					Toast.LENGTH_SHORT).show();
			pBarWaiting.setVisibility(View.INVISIBLE);			
		}
	}

	/**
	 * send via EMail
	 */
	private void sendToEmail() {
		pBarWaiting.setVisibility(View.VISIBLE);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// message/rfc822 is the MIME type of an email message, so the chooser lists apps that
		// handle email.
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Checkout the awesome NewsHog app for Android!");
		String body = 	"Dear Friends," +
				"\nI just started using the NewsHog app on Android, and I really love it, I am sure you " +
				" will love it too! Please give it a try.\nThanks\n" +
				"\nGet NewsHog: www.app-site.example\n";

		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// The chooser lets the user pick the app every time instead of using a saved default.
		startActivity(Intent.createChooser(intent, "Send to:"));
	}

	/**
	 * Send an Email to newshog Feedback
	 */
	private void sendFeedBack() {
		pBarWaiting.setVisibility(View.VISIBLE);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for NewsHog");
		String[] emailId = {"feedback@app-site.example"};
		// EXTRA_EMAIL takes an array of recipient addresses. Here it holds a single feedback
		// address.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailId);
		startActivity(Intent.createChooser(intent, "Send to:"));
	}

	/**
	 * Takes user to NewsHog store in market to allow user to rate the app
	 */
	private void rateOnMarket() {
		pBarWaiting.setVisibility(View.VISIBLE);

		Intent intent = new Intent();

		// Every case except one opens a store page URI taken from a string resource with
		// ACTION_VIEW.
		switch(Utilities.getMarket()) {
		case AndroidMarket: //off to the android market
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.AndroidMarket)));
			break;
		case AmazonMarket:  //off to the amazon shop
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.AmazonMarket)));
			break;			
		case BarnesMarket:  //off to the barnes and noble shop
			// This case uses a custom action and passes the product number as an extra instead of
			// a URI.
			intent.setAction("com.bn.sdk.shop.details");
			intent.putExtra("product_details_ean", getResources().getString(R.string.BarnesEAN));
			break;
		// An unmatched market falls back to the same URI as AndroidMarket.
		default:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.AndroidMarket)));
			break;
		}
		startActivity(intent);
	}
	
	/**
	 * Opens the HelpView activity
	 */
	private void startHelpView() {
		pBarWaiting.setVisibility(View.VISIBLE);

		// An explicit intent naming HelpViewActivity, so no other app can handle it.
		Intent helpIntent = new Intent(getApplication(),HelpViewActivity.class);
		startActivity(helpIntent);
	}
}

/*
 * Opens the store page named by a string resource. IntentHelper's checks choose the Amazon store,
 * an alternate market or Google Play, and each link that is opened is logged as a Market analytics
 * event.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1600227845_5dfd963d42 {
	/**
	 * Each branch gives openUri an app URI and a web URL; the alternate-market branch passes the
	 * same URI for both.
	 */
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		final String sublink = appContext.getResources().getString(R.string.Googleplay_1600227845_5dfd963d42_sublink);
		if (IntentHelper.isAmazonMarket()) {
			String asin = IntentHelper.getAmazonAppId(sublink);
			// An empty ASIN shows a toast instead of opening anything.
			if (asin.length() > 0) {
				String aUri = "amzn://apps/" + asin;
				String wUrl = "http://www.amazon.com/gp/mas/dl/" + asin;
				IntentHelper.openUri(context, aUri, wUrl);
				Analytics.logEvent("Market", aUri, null);
			} else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (IntentHelper.isAlternateMarket()) {
			String gUri = IntentHelper.getAlternateMarketUri(context, sublink);
			// When no alternate URI is returned, nothing is opened or shown.
			if (gUri != null && !gUri.equals("")) {
				IntentHelper.openUri(context, gUri, gUri);
				Analytics.logEvent("Market", gUri, null);
			}
		} else {
			String uri = "market://" + sublink;
			String url = "http://play.google.com/store/";
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				url = "http://play.google.com/store/apps/";
			else if (sublink.startsWith("dev?"))
				url = "https://play.google.com/store/apps/";
			url = url + sublink;
			IntentHelper.openUri(context, uri, url);
			Analytics.logEvent("Market", uri, null);
		}
	}

}

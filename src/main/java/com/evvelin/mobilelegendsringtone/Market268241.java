/*
 * Opens the store entry named by the Market268241_sublink string, picking Amazon, a custom market
 * or the Play store through MarketHelper.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.widget.Toast;

public class Market268241 {

	public void runIntent(Context callingActivity) {
		String url = callingActivity.getApplicationContext().getResources().getString(R.string.Market268241_sublink);
		// The Amazon route needs a package name taken from the sublink, and an empty one shows a
		// toast instead.
		if (MarketHelper.isAmazonMarket()) {
			final String packageName = MarketHelper.extractPackageName(url);
			if (packageName.length() > 0)
				MarketHelper.openMarketLink(callingActivity, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			else
				Toast.makeText(callingActivity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketHelper.isCustomMarket()) {
			// If no custom URL is found, nothing is opened.
			url = MarketHelper.getCustomMarketUrl(callingActivity, url);
			if (url != null && !url.equals(""))
				MarketHelper.openMarketLink(callingActivity, url, url);
		}
		else {
			MarketHelper.openMarketLink(callingActivity, "market://" + url,
					((url.startsWith("details?") || url.startsWith("developer?")) ? new StringBuilder("http://play.google.com/store/apps/") :
							(url.startsWith("dev?") ? new StringBuilder("https://play.google.com/store/apps/") : new StringBuilder("http://play.google.com/store/"))).append(url).toString());
		}
	}
}

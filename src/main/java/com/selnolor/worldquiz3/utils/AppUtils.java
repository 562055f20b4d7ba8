package com.selnolor.worldquiz3.utils;

import android.app.Activity;
import android.content.Intent;

public class AppUtils {

	public static void shareToSocialApps(Activity activity, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}

/*
 * Two activity helpers: one opens the system chooser to share plain text, the other makes a view
 * finish its activity with a fixed result code and no data intent.
 */
package com.selnolor.worldquiz3.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class AppUtils {

	/**
	 * The title is shown above the list of apps that accept ACTION_SEND with text/plain.
	 */
	public static void shareToSocialApps(Activity activity, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/** En tocar el botó, l'activitat es tanca amb el resultat donat */
	public static void closeOnClick(final Activity activity, View button, final int result) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.setResult(result);
				activity.finish();
			}
		});
	}
}

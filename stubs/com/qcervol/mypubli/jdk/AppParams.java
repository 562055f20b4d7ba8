// Stands in for the maker's ad library: app settings and helpers, with no ad network behind them.
package com.qcervol.mypubli.jdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Map;

public class AppParams {
	private final Activity activity;
	private final String packageName;
	private final Map<String, Integer> extres = new HashMap<String, Integer>();

	public AppParams(Activity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}

	public void putExtra(String key, int value) { extres.put(key, value); }
	public int getIntExtra(String key) { Integer v = extres.get(key); return v == null ? 0 : v; }
	public void showVariables() { Toast.makeText(activity, extres.toString(), Toast.LENGTH_LONG).show(); }

	public boolean isDebug() { return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }

	public String getAppVersionName() {
		try { return activity.getPackageManager().getPackageInfo(packageName, 0).versionName; }
		catch (Exception e) { return null; }
	}

	public void openUrl(String url) { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
	public void openPackage(String pkg) { openUrl("market://details?id=" + pkg); }
	public void exit() { activity.finish(); }

	public boolean getShowPolicies() { return true; }
	public boolean getNeedUpgrade() { return false; }
	public boolean getNeedNewPackage() { return false; }
	public String getNewPackage() { return null; }

	public void setDefaultBannerNetwork(int network) {}
	public void setDeveloper(String developer) {}
	public void setSurface(LinearLayout surface) {}
	public void setShowPolicies(int showPolicies) {}
	public void init() {}
	public void initPublicitat() {}
	public void showPopup() {}
	public void destroy() {}
}

// Stands in for the maker's ad library: the callbacks the app implements.
package com.qcervol.mypubli.jdk;

public interface PubliInterface {
	void onHandle(AppParams appParams, String action, String format);
	boolean newPackage(String packageName);
	void rewardedVideoAvailable(int wealth, String packageWidget);
	void onPopupError(int networkId);
	void onRewardedVideo();
	boolean promoteApp(String appPackage);
	boolean needUpgrade();
}

package com.selnolor.worldquiz3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Passa les dades de cada missatge a l'activitat, en el fil principal
 */
public class AppHandler extends Handler {

	private final AppActivity activity;

	public AppHandler(AppActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.refresh(msg.getData());
	}
}

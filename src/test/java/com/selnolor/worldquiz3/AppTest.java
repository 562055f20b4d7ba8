package com.selnolor.worldquiz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cat.lib.geometry.Point;
import cat.lib.timers.TimerEx;

import com.selnolor.worldquiz3.classes.Territori;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a user and its host would: starts MainActivity, waits for the loading thread
 * and the logo, touches views, and plays the surface and timer part of the host for GameView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void cleanCache() {
		delete(new File("sdcard"));
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	protected static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	protected static void hidePolicies() {
		prefs().edit().putBoolean(MainActivity.SETTING_POLICIES, false).commit();
	}

	/** Starts the app and waits until it leaves the logo page. */
	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> find(R.id.tvPercent) == null);
		return activity;
	}

	protected void restart() {
		controller.pause().stop().destroy();
		start();
	}

	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			SystemClock.sleep(5);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T find(int id) {
		return (T) activity.findViewById(id);
	}

	protected void click(int id) {
		find(id).performClick();
		idle();
	}

	/** The texts a user sees on the page. */
	protected String texts() {
		StringBuilder b = new StringBuilder();
		texts(activity.getWindow().getDecorView(), b);
		return b.toString();
	}

	protected static void texts(View view, StringBuilder b) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), b);
	}

	protected static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap in the middle of a view. */
	protected static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		idle();
	}

	/** The game page's view, after the host has drawn its first frame. */
	protected GameView gameView() {
		GameView gameView = (GameView) ((ViewGroup) find(R.id.gameSurface)).getChildAt(0);
		frame(gameView);
		return gameView;
	}

	/** The host draws a frame. */
	protected static void frame(GameView gameView) {
		gameView.draw(new Canvas(Bitmap.createBitmap(gameView.getWidth(), gameView.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	protected static final int[] BUTTONS = {R.id.btnResposta1, R.id.btnResposta2, R.id.btnResposta3, R.id.btnResposta4};
	protected static final int[] TEXTS = {R.id.tvResposta1, R.id.tvResposta2, R.id.tvResposta3, R.id.tvResposta4};

	/** Opens a quiz mode from the main menu through its intro page. */
	protected GameView play(int modeButton) {
		hidePolicies();
		start();
		tap(find(modeButton));
		click(R.id.btnStart);
		return gameView();
	}

	/** The answer button that is right (or wrong) for the question shown. */
	protected View answer(GameView gameView, boolean right) {
		Territori territori = gameView.getTerritori();
		List<String> good = new ArrayList<>(Arrays.asList(territori.getNom(), territori.getCapital()));
		for (String ciutat : territori.getCiutats().split(","))
			good.add(ciutat.trim());
		for (int i = 0; i < 4; i++) {
			String text = ((TextView) find(TEXTS[i])).getText().toString();
			if (!text.isEmpty() && good.contains(text) == right)
				return find(BUTTONS[i]);
		}
		throw new AssertionError("no such answer: " + texts() + good);
	}

	protected static Territori territori(GameView gameView, String code) {
		for (Territori territori : gameView.getTerritoris())
			if (territori != null && code.equals(territori.getCode()))
				return territori;
		throw new AssertionError(code);
	}

	protected static void tapAt(GameView gameView, Point point) {
		touch(gameView, MotionEvent.ACTION_DOWN, (float) point.getX(), (float) point.getY());
		touch(gameView, MotionEvent.ACTION_UP, (float) point.getX(), (float) point.getY());
		idle();
	}

	/** The activity that the app opened for a result, started by the host with the app's intent. */
	protected <T extends Activity> T dialog(Class<T> type) {
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Presses a button of that activity and hands its result back to the app. */
	protected void close(Activity dialog, int button) {
		dialog.findViewById(button).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
	}

	protected void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** A private field of the app's object, read as the host's debugger would. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The host's timer thread ticks the given timer of the view ("timer" frames, "timerSegons" clock). */
	protected static void tick(GameView gameView, String timer, int times) {
		TimerEx timerEx = field(gameView, timer);
		for (int i = 0; i < times; i++)
			gameView.onTimer(timerEx);
		idle();
	}
}

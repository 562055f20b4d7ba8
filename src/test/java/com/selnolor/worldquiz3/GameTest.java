/*
 * Plays each quiz mode through the UI and checks what the user would see: atlas selection and
 * camera, trial scoring and levels, grades in championship and flags, question types by level, the
 * intro page, and a bounding box. Game state is read through GameView getters, or through private
 * fields where there is no getter. Time passes only when the test ticks one of the view's timers.
 * Answers are chosen by comparing the button texts with the shown territory's name, capital and
 * cities.
 */
package com.selnolor.worldquiz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cat.lib.geometry.Point;

import com.selnolor.worldquiz3.classes.Mapa;
import com.selnolor.worldquiz3.classes.Territori;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GameTest extends AppTest {

	String question() {
		return ((TextView) find(R.id.tvPregunta)).getText().toString();
	}

	@Test
	public void atlas_opensOnEngland_tapSelectsACountry_panAndPinchStayOnTheMap() {
		hidePolicies();
		start();
		tap(find(R.id.btnAtles));
		GameView gameView = gameView();
		// The atlas opens with England selected, and its full name includes the parent country.
		assertEquals("England (United Kingdom)", gameView.getTerritori().getNomComplet());
		Mapa mapa = field(gameView, "mapa");

		Territori libya = territori(gameView, "ly");
		// A frame is drawn after the tap and before the flag bitmap is checked.
		tapAt(gameView, mapa.bitmapToScreen(libya.getTerritoriCenter()));
		frame(gameView);
		assertEquals("Libya", gameView.getTerritori().getNomComplet());
		assertEquals("Tripoli", gameView.getTerritori().getCapital());
		assertNotNull(gameView.getTerritori().getFlagBitmap());

		// the camera goes to the selected country
		tick(gameView, "timer", 60);
		Point drawn = mapa.bitmapToScreen(libya.getTerritoriCenter());
		// The tolerance is 8 map pixels converted to screen pixels, plus one. For example, a
		// 480-pixel screen over a 960-pixel zoom window gives 8 * 0.5 + 1 = 5.
		float tolerance = 8f * mapa.screenWidth / mapa.zoomWidth + 1;
		assertEquals(gameView.getWidth() / 2f, drawn.getX(), tolerance);
		assertEquals(gameView.getHeight() / 2f, drawn.getY(), tolerance);

		// a pinch zooms out no further than half the map; a long drag stops at its edge
		for (int i = 0; i < 20; i++)
			pinch(gameView, 300, 100);
		// Twenty pinches from 300 apart down to 100 zoom out until the window is wider than 600,
		// yet at most half the map width and no taller than the map.
		assertTrue(mapa.zoomWidth > 600 && mapa.zoomWidth <= gameView.MAPA_WIDTH / 2);
		assertTrue(mapa.zoomHeight <= gameView.MAPA_HEIGHT);
		// Dragging toward the bottom right pans to the map's top-left corner, where the clamp
		// keeps each centre at half the window, so the window's left and top edges sit at 0.
		touch(gameView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(gameView, MotionEvent.ACTION_MOVE, 310, 460);
		touch(gameView, MotionEvent.ACTION_UP, 310, 460);
		assertEquals(mapa.zoomWidth / 2, mapa.centerX);
		assertEquals(mapa.zoomHeight / 2, mapa.centerY);
		for (int i = 0; i < 20; i++)
			pinch(gameView, 50, 300);
		// Pinching from 50 apart out to 300 zooms in until zoomWidth stops at 50 map pixels.
		assertEquals(50, mapa.zoomWidth);

		// after the pan and the zoom a tap still selects the territory drawn under it
		Territori france = territori(gameView, "fr");
		tick(gameView, "timer", 1);
		// After the pan and the zoom, France's converted centre must still hit France.
		tapAt(gameView, mapa.bitmapToScreen(france.getTerritoriCenter()));
		assertEquals("France", gameView.getTerritori().getNom());
	}

	@Test
	public void trial_clockRightAndWrongAnswersLevels_andGameOverAtZero() {
		GameView gameView = play(R.id.btnTrial);
		// Trial starts with 180 seconds on the clock.
		assertEquals(180, gameView.getTime());
		assertTrue(question().startsWith("1- Which country is highlighted?"));

		View wrong = answer(gameView, false);
		tap(wrong);
		// A wrong tap gives that button the error drawable of its own slot, base_error_a plus its
		// index, and tapping it again keeps the same question.
		assertEquals(R.drawable.base_error_a + indexOf(wrong), shadowOf(wrong.getBackground()).getCreatedFromResId());
		tap(wrong);
		assertTrue(question().startsWith("1- "));
		tap(answer(gameView, true));
		// 2 is the second entry of the trial row of Pregunta.SCORE (4, 2, 1), so two taps on the
		// same wrong button counted as one miss.
		assertEquals(2, gameView.getScore());
		assertTrue(question().startsWith("2- "));

		// briskly, one right answer every two seconds, until the time is up
		int answers = 1;
		while (gameView.getTime() > 0 && shadowOf(activity).peekNextStartedActivityForResult() == null) {
			// Each round spends two clock ticks and then answers right, until the clock reaches
			// zero or the game-over dialog is started.
			tick(gameView, "timerSegons", 2);
			if (gameView.getTime() > 0) {
				tap(answer(gameView, true));
				answers++;
				int level = field(gameView, "dificultat");
				// The level is answers / 20, capped at 4: answer 40 gives level 2, and from answer
				// 80 on it stays at 4.
				assertEquals(Math.min(answers / 20, 4), level);
			}
		}
		// The first question paid 2 and every later one the full 4; for example, 10 answers give 2
		// + 36 = 38.
		assertEquals(2 + 4 * (answers - 1), gameView.getScore());
		Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("Time is up! You scored " + gameView.getScore() + " points.", dialog.getStringExtra("MESSAGE"));

		// one right answer a second runs out of questions at the top level before the time is up
		back();
		tap(find(R.id.btnTrial));
		click(R.id.btnStart);
		gameView = gameView();
		// Answering once a second uses up the top level's questions, so the game ends with time
		// left, at level 4.
		while (shadowOf(activity).peekNextStartedActivityForResult() == null) {
			tick(gameView, "timerSegons", 1);
			tap(answer(gameView, true));
		}
		assertTrue(gameView.getTime() > 0);
		frame(gameView);
		assertEquals(4, (int) field(gameView, "dificultat"));
	}

	@Test
	public void championship_gradeLevelTimeCost_andGameOverAfter50Questions() {
		GameView gameView = play(R.id.btnChampionship);
		for (int i = 0; i < 10; i++)
			tap(answer(gameView, true));
		// Ten first-try answers at 10 points make 100, which gives a grade of 2.0 and moves the
		// game up to level 1.
		assertEquals(2.0, gameView.getNota(), 1e-9);
		assertEquals(1, (int) field(gameView, "dificultat"));
		tick(gameView, "timerSegons", 10);
		// Ten clock seconds charge index 4 of the row (-1) once, taking 100 down to 99.
		assertEquals(99, gameView.getScore());
		for (int i = 0; i < 40; i++)
			tap(answer(gameView, true));
		Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		// 49 questions at 10 points plus the one that lost a point make 499, a grade of 9.98.
		assertEquals("Your grade: 9.98. Excellent! You know the world.", dialog.getStringExtra("MESSAGE"));
	}

	@Test
	public void flags_askTheFlagOfEachCountry_toTheGradeMessage() {
		GameView gameView = play(R.id.btnFlags);
		// One wrong pick on the first flag lowers it to 5 points, so 495 in all gives 9.90.
		tap(answer(gameView, false));
		for (int i = 0; i < 50; i++) {
			assertTrue(question().endsWith("Which country's flag is this?"));
			frame(gameView);
			assertNotNull(gameView.getTerritori().getFlagBitmap());
			tap(answer(gameView, true));
		}
		Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("Your grade: 9.90. Excellent! You know the world.", dialog.getStringExtra("MESSAGE"));
	}

	@Test
	public void questionTypes_widenWithTheLevel_andFallBackWithoutCitiesOrCapitals() {
		GameView gameView = play(R.id.btnChampionship);
		// Emptying every city list means no city question can be asked.
		for (Territori territori : gameView.getTerritoris())
			if (territori != null)
				territori.setCiutats("");
		Set<String> level0 = new HashSet<>(), later = new HashSet<>();
		for (int i = 0; i < 50; i++) {
			(i < 10 ? level0 : later).add(question().contains("capital") ? "capital" : question().contains("city") ? "city" : "name");
			tap(answer(gameView, true));
		}
		// Level 0 asks only for names, and later levels add capitals; city never shows up because
		// the cities are gone.
		assertEquals(Set.of("name"), level0);
		assertEquals(Set.of("name", "capital"), later);

		back();
		tap(find(R.id.btnChampionship));
		click(R.id.btnStart);
		gameView = gameView();
		// With the capitals emptied as well, every question falls back to asking which territory
		// is highlighted.
		for (Territori territori : gameView.getTerritoris())
			if (territori != null)
				territori.setCapital("");
		for (int i = 0; i < 50; i++) {
			assertTrue(question().endsWith(" is highlighted?"));
			tap(answer(gameView, true));
		}
	}

	@Test
	public void introPage_fillsItsFigures_andDontShowAgainSkipsIt() {
		hidePolicies();
		start();
		tap(find(R.id.btnChampionship));
		// The intro texts must appear as consecutive lines of the visible-text dump.
		assertTrue(texts().contains("CHAMPIONSHIP\nAnswer 50 questions about the map, 10 per level.\nYou need a grade of 2 in a level to go up."));
		back();
		tap(find(R.id.btnTrial));
		assertTrue(texts().contains("Answer as many questions as you can in 3 minutes.\nThe level rises every 20 questions."));
		((CheckBox) find(R.id.chkHideAgain)).setChecked(true);
		click(R.id.btnStart);
		assertNotNull(find(R.id.gameSurface));
		// After the restart the checkbox setting still holds: Trial goes straight to the game
		// surface and the intro's text is absent.
		restart();
		tap(find(R.id.btnTrial));
		assertNotNull(find(R.id.gameSurface));
		assertNull(find(R.id.eText1));
	}

	@Test
	public void boundingBox_takesEveryPointIncludingTheFirst() {
		Territori territori = new Territori();
		// Points (10,50), (30,20), (60,40) and (40,70): x runs from 10 to 60, giving width 50 and
		// centre x 35, and y runs from 20 to 70, giving centre y 45. The first point holds the
		// smallest x, so skipping it would change all three values.
		territori.setPointsStr("10,50 30,20 60,40 40,70 ");
		territori.setPointsFromString();
		assertEquals(4, territori.getNumPoints());
		assertEquals(50, territori.getTerritoriWidth());
		assertEquals(35, territori.getTerritoriCenter().getX(), 0);
		assertEquals(45, territori.getTerritoriCenter().getY(), 0);
	}

	/**
	 * Slot of a button among the four answer buttons, or -1 if it is not one of them.
	 */
	int indexOf(View button) {
		for (int i = 0; i < 4; i++)
			if (find(BUTTONS[i]) == button)
				return i;
		return -1;
	}



	/** Two fingers across the middle of the view, from one distance apart to another. */
	static void pinch(View view, float from, float to) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// The second pointer needs an id different from the first, which keeps the default 0.
		properties[1].id = 1;
		// A one-finger DOWN comes first; then the first two-pointer move sets the starting
		// distance and the second sets the final distance, both centred on the view.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		for (float distance : new float[] {from, to}) {
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = (view.getWidth() - distance) / 2;
			coords[1].x = (view.getWidth() + distance) / 2;
			coords[0].y = coords[1].y = view.getHeight() / 2f;
			MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}
}

/*
 * Exercises the map editor through its buttons and touches. editor() sets the debuggable flag
 * before starting so the edit-mode button appears. It then keeps the view's camera, so tests can
 * convert between map points and screen taps. Each edit is checked both in the territory objects
 * and in the JSON and XML files saved to the cache, and one test restarts the app to see those
 * files loaded again.
 */
package com.selnolor.worldquiz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import cat.lib.geometry.Point;

import com.selnolor.worldquiz3.classes.Mapa;
import com.selnolor.worldquiz3.classes.Territori;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EditorTest extends AppTest {

	GameView gameView;
	Mapa mapa;

	void editor() {
		// The flag is set before start(), since the next assertion needs the edit button visible
		// on the main page.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		hidePolicies();
		start();
		assertTrue(find(R.id.btnEditMode).isShown());
		click(R.id.btnEditMode);
		gameView = gameView();
		// This is the view's own camera object, so later conversions follow its pans and zooms.
		mapa = field(gameView, "mapa");
	}

	/**
	 * cleanCache in AppTest deletes "sdcard" before each test, so each test reads only what it
	 * wrote itself.
	 */
	static String cache(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get("sdcard/Android/data/com.selnolor.worldquiz3/cache", file)), "UTF-8");
	}

	/**
	 * Taps the territory's centre converted to screen pixels, and requires that exact object to
	 * become selected.
	 */
	void select(Territori territori) {
		tapAt(gameView, mapa.bitmapToScreen(territori.getTerritoriCenter()));
		assertSame(territori, gameView.getTerritori());
	}

	@Test
	public void newTerritory_infoRoundTrip_andTheNextStartLoadsTheCache() throws Exception {
		editor();
		click(R.id.btnNew);
		tapAt(gameView, new Point(20, 20));
		tapAt(gameView, new Point(60, 20));
		// Two taps are not enough for an outline; cancel here must still leave creation mode.
		click(R.id.btnCancel);
		assertFalse(gameView.isCreatingTerritori());

		click(R.id.btnNew);
		tapAt(gameView, new Point(20, 20));
		tapAt(gameView, new Point(60, 20));
		tapAt(gameView, new Point(40, 60));
		// Three taps followed by OK make a triangle, which becomes the selected territory.
		click(R.id.btnOk);
		Territori island = gameView.getTerritori();
		assertEquals(3, island.getNumPoints());

		click(R.id.btnInfo);
		// The dialog is built from the exact intent the app started. close() then feeds its result
		// back through receiveResult, as the host would.
		TerritoriInfoActivity info = dialog(TerritoriInfoActivity.class);
		((EditText) info.findViewById(R.id.etCode)).setText("ly");
		((EditText) info.findViewById(R.id.etCountryCode)).setText("ly");
		((Spinner) info.findViewById(R.id.spDifficulty)).setSelection(Territori.DIFICULTAT_MOLT_DIFICIL);
		((Spinner) info.findViewById(R.id.spContinent)).setSelection(Territori.CONTINENT_AFRICA_NORD);
		close(info, R.id.btnAccept);
		// Only the codes were typed, yet the name becomes "Libya", so the name follows the code
		// "ly".
		assertEquals("Libya", island.getNom());
		assertEquals(Territori.DIFICULTAT_MOLT_DIFICIL, island.getDificultat());
		// Checks the JSON key order and values, with the outline string written right after
		// dificultat, and the XML name entry.
		assertTrue(cache("territoris.json").contains("\"code\":\"ly\",\"countryCode\":\"ly\",\"continent\":4,\"tipus\":0,\"dificultat\":4,\"pointsStr\":\"" + island.getPointsStr()));
		assertTrue(cache("territoris.xml").contains("<string name=\"ly\">Libya</string>"));

		// After the restart the triangle with code "ly" must be loaded exactly once from the
		// cache.
		restart();
		click(R.id.btnEditMode);
		int islands = 0;
		for (Territori territori : gameView().getTerritoris())
			if (territori != null && island.getPointsStr().equals(territori.getPointsStr()) && "ly".equals(territori.getCode()))
				islands++;
		assertEquals(1, islands);
	}

	@Test
	public void changePoints_longPressDragPlusMinus_okKeeps_cancelRestores() throws Exception {
		editor();
		// Uses the "ly" territory from the app's own data, since the previous test's cache was
		// wiped.
		select(territori(gameView, "ly"));
		click(R.id.btnChange);
		assertTrue(find(R.id.btnAdd).isShown());
		// The third vertex is the third space-separated "x,y" pair of the outline string.
		String[] vertex = gameView.getTerritori().getPointsStr().split(" ")[2].split(",");
		Point screen = mapa.bitmapToScreen(Integer.parseInt(vertex[0]), Integer.parseInt(vertex[1]));

		touch(gameView, MotionEvent.ACTION_DOWN, (float) screen.getX(), (float) screen.getY());
		// Fifty frame-timer ticks with the finger down make a long press, which grabs the vertex
		// under it. The move then drags it 30 pixels to the right.
		tick(gameView, "timer", 50);
		touch(gameView, MotionEvent.ACTION_MOVE, (float) screen.getX() + 30, (float) screen.getY());
		touch(gameView, MotionEvent.ACTION_UP, (float) screen.getX() + 30, (float) screen.getY());
		Territori ly = gameView.getTerritori();
		assertEquals(2, ly.getFocusedPointIndex());
		// The expected vertex is the drop point converted back and rounded to whole map units, as
		// the outline string stores integers.
		Point moved = mapa.screenToIntBitmap(screen.getX() + 30, screen.getY());
		assertEquals((int) moved.getX() + "," + (int) moved.getY(), ly.getPointsStr().split(" ")[2]);

		int points = ly.getNumPoints();
		// One add followed by two subtracts leaves one point fewer than at the start.
		click(R.id.btnAdd);
		assertEquals(points + 1, ly.getNumPoints());
		click(R.id.btnSub);
		click(R.id.btnSub);
		assertEquals(points - 1, ly.getNumPoints());
		click(R.id.btnOk);
		assertFalse(gameView.isEditingTerritori());
		String kept = ly.getPointsStr();
		assertTrue(cache("territoris.json").contains(kept));

		// Cancel after a subtract restores the outline saved at the last OK.
		click(R.id.btnChange);
		click(R.id.btnSub);
		click(R.id.btnCancel);
		assertEquals(kept, gameView.getTerritori().getPointsStr());
	}

	@Test
	public void frontBackCenterColorAndDelete() throws Exception {
		editor();
		Territori ly = territori(gameView, "ly");
		select(ly);
		click(R.id.btnToFront);
		// To-front moves the territory to the last index of the list and to-back moves it to index
		// 0.
		assertEquals(gameView.getTerritoris().length - 1, gameView.searchTerritoriIndex(ly));
		click(R.id.btnToBack);
		assertEquals(0, gameView.searchTerritoriIndex(ly));

		click(R.id.btnCenter);
		// In centre mode, the tapped point becomes the territory centre on OK; a second centre
		// edit that is cancelled leaves it where it was.
		tapAt(gameView, new Point(100, 300));
		click(R.id.btnOk);
		Point center = mapa.screenToBitmap(100, 300);
		assertEquals((int) center.getX(), (int) ly.getTerritoriCenter().getX());
		click(R.id.btnCenter);
		tapAt(gameView, new Point(200, 200));
		click(R.id.btnCancel);
		assertEquals((int) center.getY(), (int) ly.getTerritoriCenter().getY());

		// up to the United Kingdom, whose colour England shares
		touch(gameView, MotionEvent.ACTION_DOWN, 160, 50);
		touch(gameView, MotionEvent.ACTION_MOVE, 160, 375);
		touch(gameView, MotionEvent.ACTION_UP, 160, 375);
		Territori gb = territori(gameView, "gb");
		Territori en = territori(gameView, "en");
		Point scotland = null;
		for (int y = (int) gb.getBottomRight().getY(); scotland == null; y++)
			for (int x = (int) gb.getTopLeft().getX(); x < gb.getBottomRight().getX() && scotland == null; x++)
				if (gb.onTouch(new Point(x, y)) && !en.onTouch(new Point(x, y)))
					scotland = new Point(x + 1, y + 1);
		// The tapped point lies inside gb but outside en, so the United Kingdom itself is selected
		// rather than England.
		tapAt(gameView, mapa.bitmapToScreen(scotland));
		assertSame(gb, gameView.getTerritori());
		int colour = gb.getColor();
		click(R.id.btnColor);
		// Each press steps to the next entry of COLORS and wraps to 0 after the last one; England
		// changes too, because it shares gb's colour.
		assertEquals((colour + 1) % Territori.COLORS.length, gb.getColor());
		assertEquals(gb.getColor(), en.getColor());

		click(R.id.btnDelete);
		// Delete clears the selection and removes gb both from the list (index -1) and from the
		// saved JSON.
		assertNull(gameView.getTerritori());
		assertEquals(-1, gameView.searchTerritoriIndex(gb));
		assertFalse(cache("territoris.json").contains("\"code\":\"gb\""));
	}

	@Test
	public void insertPoint_onAOnePointOutline_leavesItAsItIs() {
		// Model-only check that insertPoint leaves a one-point outline unchanged.
		Territori territori = new Territori();
		territori.setPointsStr("10,50 ");
		territori.setPointsFromString();
		territori.insertPoint(0);
		assertEquals("10,50 ", territori.getPointsStr());
	}
}

/*
 * Robolectric tests of the records pages against a RecordsServer on a free loopback port. @Before
 * starts the server and points the static MainActivity.RECORDS_URL at it, and @After stops it, so
 * every test sees an empty, fresh server. One test plays a trial game to its end, saves the score
 * under a name, and then adds other players' records straight over HTTP. It then checks the
 * ranking, the highlight on the player's own line, and the tabs of the other games. The other test
 * points the URL at a socket that never answers and checks that the page falls back to the empty
 * list in time.
 */
package com.selnolor.worldquiz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.tcpIP.HttpUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import recordsweb.RecordsServer;

public class RecordsTest extends AppTest {

	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the URL is then built from the port that
		// was actually bound.
		server = RecordsServer.start(0);
		MainActivity.RECORDS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/recordsweb2";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void trialBest_nameGiven_recordSentAndMarked_otherScoresAndTabs() {
		GameView gameView = play(R.id.btnTrial);
		for (int i = 0; i < 3; i++)
			tap(answer(gameView, true));
		tick(gameView, "timerSegons", 180);

		QueryActivity gameOver = dialog(QueryActivity.class);
		assertEquals("Time is up! You scored 12 points.", ((TextView) gameOver.findViewById(R.id.tvMessage)).getText().toString());
		close(gameOver, R.id.btnAccept);
		assertNotNull(find(R.id.mainSurface));
		GameScoreActivity score = dialog(GameScoreActivity.class);
		assertEquals("12", ((TextView) score.findViewById(R.id.tvScore)).getText().toString());
		((EditText) score.findViewById(R.id.etName)).setText("Zoe");
		close(score, R.id.btnAccept);
		// Each line of the list reads as the position, the name and the score, each followed by
		// "\n".
		waitFor(() -> texts().contains("#1\nZoe\n12\n"));
		assertMine("Zoe");

		// Ann's 300 outranks Zoe's 12 in the trial list, while Bob's record goes to the
		// Championship game, whose tab shows the 720 as 7.20.
		addRecord("Ann", 300, "WorldQuiz2.Trial.us");
		addRecord("Bob", 720, "WorldQuiz2.Championship.us");
		back();
		assertTrue(texts().contains("Zoe\n"));
		click(R.id.btnRecords);
		waitFor(() -> texts().contains("#1\nAnn\n300\n#2\nZoe\n12\n"));
		assertMine("Zoe");
		click(R.id.btnChampionship);
		waitFor(() -> texts().contains("#1\nBob\n7.20\n"));
		click(R.id.btnFlags);
		waitFor(() -> texts().contains("No records yet."));
	}

	@Test
	public void serverThatNeverAnswers_showsWorkingThenTheEmptyList() throws Exception {
		// The socket is bound but nothing ever reads from it, so the app's request gets no answer;
		// the try block closes the socket at the end.
		try (ServerSocket silent = new ServerSocket(0)) {
			MainActivity.RECORDS_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/recordsweb2";
			hidePolicies();
			start();
			click(R.id.btnRecords);
			waitFor(() -> texts().contains("Working"));
			long begin = System.currentTimeMillis();
			waitFor(() -> texts().contains("No records yet."));
			// The empty list must appear within 7 seconds of "Working", so the app has to give up
			// on the silent server instead of waiting for it.
			assertTrue(System.currentTimeMillis() - begin < 7000);
		}
	}

	void assertMine(String name) {
		ViewGroup lines = find(R.id.recordSurface);
		for (int i = 0; i < lines.getChildCount(); i++) {
			ViewGroup line = (ViewGroup) lines.getChildAt(i);
			// A line counts as marked only when its background is a ColorDrawable in the highlight
			// colour; exactly the lines whose name (second child) equals the given name must be
			// marked.
			boolean marked = line.getBackground() instanceof ColorDrawable && ((ColorDrawable) line.getBackground()).getColor() == Color.argb(0x55, 0x9A, 0xCE, 0xBD);
			assertEquals(name.equals(((TextView) line.getChildAt(1)).getText().toString()), marked);
		}
	}

	/**
	 * Posts an addRecord request the way the app does. sco holds the encoded score and crc the MD5
	 * of the plain score, and the server refuses the record unless the two match. idUser is the
	 * name, so each name becomes a separate player.
	 */
	void addRecord(String name, int score, String game) {
		Map<String, Object> params = new HashMap<>();
		params.put("action", "addRecord");
		params.put("rows", 20);
		params.put("game", game);
		params.put("name", name);
		params.put("sco", CriptUtils.bookCript("" + score, new ErrorEx()));
		params.put("crc", CriptUtils.md5Cript("" + score));
		params.put("idUser", name);
		ErrorEx error = new ErrorEx();
		HttpUtils.disconnect(HttpUtils.requestUrlConnection(MainActivity.RECORDS_URL + "/apis", 1, HttpUtils.encodeParams(params), null, null, 5000, error), error);
		// The stored error stays null only when the request connected and got a status below 400.
		assertEquals(null, error.getError());
	}
}

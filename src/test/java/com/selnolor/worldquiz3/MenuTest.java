/*
 * Robolectric tests that drive MainActivity through its menu pages: loading, the policies page,
 * the vote page on the fourth start, the language combo, the share, Facebook and info buttons, the
 * upgrade and new-package pages, and the back key. Each test uses the helpers inherited from
 * AppTest to tap views and read the texts shown. Outgoing navigation is checked through the intent
 * that the activity's shadow recorded last. Several tests call restart() and then assert that a
 * choice made earlier (hidden policies, the chosen language) still holds.
 */
package com.selnolor.worldquiz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

	@Test
	public void start_showsLoadingThenPoliciesUntilHidden() {
		// Only create() is run here, so the loading page can be checked before start() and
		// resume() begin the work that replaces it.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		assertTrue(((TextView) find(R.id.tvPercent)).getText().toString().startsWith("Loading... ("));
		controller.start().resume().visible();
		// The percent view disappears once loading ends, and the policies page must then be on
		// screen.
		waitFor(() -> find(R.id.tvPercent) == null);
		assertNotNull(find(R.id.chkHidePolicies));

		click(R.id.btnPoliciesUrl);
		assertEquals(MainActivity.POLICIES_URL, shadowOf(activity).getNextStartedActivity().getDataString());

		((CheckBox) find(R.id.chkHidePolicies)).setChecked(true);
		// The hide box is ticked before Start, so the restart below must go straight to the main
		// menu instead of the policies page.
		click(R.id.btnStart);
		assertTrue(texts().contains("World Geography Quiz 3.0"));

		restart();
		assertNotNull(find(R.id.mainSurface));
	}

	/**
	 * The first start() plus three restarts make four starts; the third start must not show the
	 * vote page, and the fourth must.
	 */
	@Test
	public void fourthStart_showsVotePage_acceptOpensStoreListing() {
		hidePolicies();
		start();
		restart();
		restart();
		assertNull(find(R.id.btnAccept));
		restart();
		click(R.id.btnAccept);
		// Accepting the vote opens the store listing for APP_PACKAGE and then returns to the main
		// menu.
		assertEquals("market://details?id=" + MainActivity.APP_PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotNull(find(R.id.mainSurface));
	}

	@Test
	public void language_choiceChangesTextsIconAndIsKept() {
		hidePolicies();
		start();
		assertEquals("Language\n", languageWord());
		click(R.id.btnLanguage);
		ViewGroup options = find(R.id.comboSurface);
		assertEquals(6, options.getChildCount());
		assertTrue(texts().contains("ESPAÑOL\n"));
		// Before any choice, the third of the six rows carries the selected background.
		assertEquals(R.drawable.row_selected_background, shadowOf(options.getChildAt(2).getBackground()).getCreatedFromResId());

		View espanyol = options.getChildAt(1);
		// A touch down followed by a touch up at (5, 5) acts as a tap on the Spanish row, and
		// idle() runs whatever work that tap posted.
		touch(espanyol, MotionEvent.ACTION_DOWN, 5, 5);
		touch(espanyol, MotionEvent.ACTION_UP, 5, 5);
		idle();
		assertTrue(texts().contains("Contrarreloj"));
		assertEquals(R.drawable.language_es, shadowOf(((android.widget.ImageView) find(R.id.btnLanguage)).getDrawable()).getCreatedFromResId());
		assertEquals("Idioma\n", languageWord());

		restart();
		assertTrue(texts().contains("Contrarreloj"));
		// The texts stay in Spanish after restart, yet the record code for game 1 still ends in
		// ".us"; choosing Catalan below changes it to a ".cat" code.
		assertTrue(activity.getCodiRecord(1).endsWith(".us"));

		click(R.id.btnLanguage);
		View catala = ((ViewGroup) find(R.id.comboSurface)).getChildAt(0);
		touch(catala, MotionEvent.ACTION_DOWN, 5, 5);
		touch(catala, MotionEvent.ACTION_UP, 5, 5);
		idle();
		assertEquals("WorldQuiz2.Trial.cat", activity.getCodiRecord(1));
	}

	/** The word shown over the language button's icon. */
	private String languageWord() {
		// The texts under the button's parent are gathered, so the result is the word beside the
		// icon and not the icon; each text ends in "\n".
		StringBuilder b = new StringBuilder();
		texts((View) find(R.id.btnLanguage).getParent(), b);
		return b.toString();
	}

	@Test
	public void share_facebook_andInfo() {
		// The user name is committed to the preferences before start(), so it is already stored
		// when the activity starts.
		prefs().edit().putString(MainActivity.SETTING_USER_NAME, "exampleuser").commit();
		hidePolicies();
		start();
		click(R.id.btnShare);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share button starts a chooser, and the send intent that carries the Google Play text
		// sits inside it as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(MainActivity.GOOGLE_PLAY));

		click(R.id.btnFacebook);
		assertEquals(MainActivity.NOTYX_FACEBOOK, shadowOf(activity).getNextStartedActivity().getDataString());

		click(R.id.tvVersion);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("idioma"));
		// The toasts are cleared first, so a toast found after the info tap must come from that
		// tap.
		ShadowToast.reset();
		assertTrue(find(R.id.btnPubliInfo).isShown());
		click(R.id.btnPubliInfo);
		assertNotNull(ShadowToast.getLatestToast());
	}

	@Test
	public void upgradeAndNewPackagePages() {
		hidePolicies();
		start();
		// refresh() jumps straight to the upgrade page, without a start that would show it.
		activity.refresh(MainActivity.PAGE_NEED_UPGRADE);
		click(R.id.btnAccept);
		assertEquals("market://details?id=" + MainActivity.APP_PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotNull(find(R.id.mainSurface));

		activity.refresh(MainActivity.PAGE_NEW_PACKAGE);
		click(R.id.btnAccept);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		// The new-package page opens a view intent and finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKey_returnsToMainMenuThenExits() {
		hidePolicies();
		start();
		int[] openers = {R.id.btnRecords, R.id.btnLanguage};
		// Each opener must leave the main menu, and back must bring the main menu back.
		for (int opener : openers) {
			click(opener);
			assertNull(find(R.id.mainSurface));
			back();
			assertNotNull(find(R.id.mainSurface));
		}
		tap(find(R.id.btnTrial));
		assertNotNull(find(R.id.eText1));
		// After back from the trial game the Atles button can be tapped, so back returned to the
		// menu.
		back();
		tap(find(R.id.btnAtles));
		assertNotNull(find(R.id.gameSurface));
		back();
		assertNotNull(find(R.id.mainSurface));
		assertFalse(activity.isFinishing());
		// Back on the main menu itself finishes the activity.
		back();
		assertTrue(activity.isFinishing());
	}
}

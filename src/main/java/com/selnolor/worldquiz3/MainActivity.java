/*
 * Runs the whole quiz app from one activity. It swaps layouts into a single surface by page
 * number, wires up each layout's buttons, and hands game play to GameView. refresh(int) is the
 * hub: it inflates a new page through changePage only when the page number changes, then runs the
 * matching refresh method to fill and wire that page's views. Language, launch counter, user id
 * and name, policy flag and per-mode best scores are read from SharedPreferences in onCreate and
 * written back by the save methods. Score lists are fetched on a background thread, which posts
 * messages carrying an "action" key through AppHandler; refresh(Bundle) dispatches on that key.
 * Startup stays on the logo page until both the logo animation and GameView loading have finished,
 * and then initPublicitat chooses the first interactive page.
 */
package com.selnolor.worldquiz3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.worldquiz3.classes.ApiTransport;
import com.selnolor.worldquiz3.classes.Pregunta;
import com.selnolor.worldquiz3.classes.Record;
import com.selnolor.worldquiz3.classes.Territori;
import com.selnolor.worldquiz3.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as the app's AppActivity and as the PubliInterface callback target for the advertising
 * helper held in appParams. Everything, including the game surface, runs inside this one activity.
 * The only other activities are the query dialog, the score-name form and the territory editor,
 * and their results come back through onActivityResult.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface {

	public static final String APP_PACKAGE = "com.selnolor.worldquiz3";
	/**
	 * Store page link for this package. shareToSocialApps substitutes it for the #LINK#
	 * placeholder in the share text.
	 */
	public static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id="+APP_PACKAGE;
	public static final String FILES_FOLDER = "sdcard/Android/data/"+APP_PACKAGE+"/cache";
	public static final String NOTYX_FACEBOOK = "http://www.facebook.com/examplestudio";

	/**
	 * Page ids. changePage maps them to layouts and refresh(int) dispatches on them.
	 * PAGE_NEW_PACKAGE and PAGE_NEED_UPGRADE inflate the same layout and differ only in what their
	 * accept button does.
	 */
	public static final int PAGE_MAIN_MENU = 0;
	public static final int PAGE_GAME = 1;
	public static final int PAGE_COMBOBOX = 2;
	public static final int PAGE_RECORDS = 3;
	public static final int PAGE_POLICIES = 4;
	public static final int PAGE_LOGO = 5;
	public static final int PAGE_GAME_MESSAGE = 6;
	public static final int PAGE_NEW_PACKAGE = 7;
	public static final int PAGE_NEED_UPGRADE = 8;
	public static final int PAGE_VOTE = 9;

	/**
	 * Language indices. They are positions in CODI_IDIOMES and in the language option and icon
	 * arrays built in refreshBottomPanel. The selected index is kept as the appParams extra
	 * "idioma" and persisted under SETTING_IDIOMA.
	 */
	public static final int IDIOMA_CATALA = 0;
	public static final int IDIOMA_ESPANYOL = 1;
	public static final int IDIOMA_ANGLES = 2;
	public static final int IDIOMA_ITALIA = 3;
	public static final int IDIOMA_FRANCES = 4;
	public static final int IDIOMA_ALEMANY = 5;
	public static final int IDIOMA_PORTUGUES = 6;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * REQUEST_GAME_OVER is also used as the request code for the game-over dialog opened through
	 * openComboQuery.
	 */
	public static final int REQUEST_DIFICULTAT = 1;
	public static final int REQUEST_GAME_SCORE = 3;
	public static final int REQUEST_TERRITORI = 9;
	public static final int REQUEST_GAME_OVER = 10;

	/**
	 * Result codes compared with the incoming resultCode. RETURN_NONE makes onActivityResult
	 * ignore the result entirely, whatever the request was.
	 */
	public static final int RETURN_ACCEPT = 1;
	public static final int RETURN_CANCEL = 0;
	public static final int RETURN_NONE = -1;

	public static final int RECORD_DONT_SAVE = 0;
	public static final int RECORD_SAVE = 1;

	public static final int TERRITORI_DONT_SAVE = 0;
	public static final int TERRITORI_SAVE = 1;

	/**
	 * Leaderboard names indexed by game mode. getCodiRecord appends the current country code, so
	 * index 1 with country "es" produces "WorldQuiz2.Trial.es".
	 */
	public static final String[] CODI_RECORD = {"WorldQuiz2.Atlas", "WorldQuiz2.Trial", "WorldQuiz2.Championship", "WorldQuiz2.Flags", "WorldQuiz2.Monuments"};

	public static final String SETTING_IDIOMA = "com.selnolor.worldquiz3.idioma";
	public static final String SETTING_CONTADOR_PARTIDES = "com.selnolor.worldquiz3.partides";
	public static final String SETTING_GOOGLE_PLAY_VOTED = "com.selnolor.worldquiz3.votat2";
	public static final String SETTING_ID_USER = "com.selnolor.worldquiz3.idUser";
	public static final String SETTING_USER_NAME = "com.selnolor.worldquiz3.userName";
	public static final String SETTING_POLICIES = "com.selnolor.worldquiz3.policies";
	/**
	 * Preference keys for the user's best score in each mode, stored as Gson JSON of a Record.
	 * They are indexed exactly like CODI_RECORD and myRecords.
	 */
	public static final String[] SETTING_MY_RECORD = {"com.selnolor.worldquiz3.record.atlas", "com.selnolor.worldquiz3.record.trial", "com.selnolor.worldquiz3.record.championShip", "com.selnolor.worldquiz3.record.flags", "com.selnolor.worldquiz3.record.monuments"};
	/**
	 * Per-mode flags for skipping the pre-game message page. The load loop in onCreate and
	 * saveHideGameMessages both start at index 1, so slot 0 is only ever set in memory.
	 */
	public static final String[] SETTING_HIDE_MESSAGE = {"com.selnolor.worldquiz3.hideMessageAtlas", "com.selnolor.worldquiz3.hideMessageTrial", "com.selnolor.worldquiz3.hideMessageChampionShip", "com.selnolor.worldquiz3.hideMessageFlags", "com.selnolor.worldquiz3.hideMessageMonuments"};

	/**
	 * Base address of the score server. It can be overridden through the "worldquiz3.records"
	 * system property, and onGetRecords appends the "apis" folder to it.
	 */
	public static String RECORDS_URL = System.getProperty("worldquiz3.records", "http://www.examplestudio.example/recordsweb2");
	public static final String POLICIES_URL = "https://examplestudio.example/publicitat2/privatePolicyNoAds.xml";

	private final String ADMOB_BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private final String ADMOB_POPUP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
	private final String STARTAPP_ID = "STARTAPP_APP_ID";

	/**
	 * Two-letter language codes indexed by the IDIOMA constants. changeIdioma lowercases the
	 * selected entry to build the Locale, and onCreate uses the array length to reject a stored
	 * index that is out of range.
	 */
	public final String[] CODI_IDIOMES = {"CA", "ES", "EN", "IT", "FR", "DE", "PT"};
	public final String[] CODI_DIFICULTAT = {"MF", "FA", "MI", "DI", "MD", "EX"};

	/**
	 * Logo animation states. refreshLogo moves from WAITING_START to ZOMING when it starts the
	 * animation, and the animation end moves it to COMPLITED. initPublicitat does nothing until
	 * COMPLITED has been reached.
	 */
	public final int LOGO_WAITING_START = 0;
	public final int LOGO_ZOMING = 1;
	public final int LOGO_COMPLITED = 2;

	private LinearLayout surface = null;
	private LinearLayout publiSurface = null;
	/**
	 * Self-reference so that anonymous listeners and the background thread can reach the activity.
	 */
	private MainActivity activity = null;
	private GameView gameView = null;
	private AppHandler handler = null;
	private SharedPreferences settings = null;
	private Gson json = null;
	private AppParams appParams = null;
	/**
	 * Starts at WAITING_START so that the first refreshLogo call launches the animation exactly
	 * once.
	 */
	private int logoNotyxStatus = LOGO_WAITING_START;
	/**
	 * True between onResume and onPause; isInFront reports it.
	 */
	private boolean appFocused = false;

	/**
	 * Starts at -1, which matches no page, so the first refresh(int) call always inflates a layout
	 * through changePage.
	 */
	private int page = -1;

	private int partides = 0;
	private boolean googlePlayVoted = false;
	private String name = null;
	private String idUser = null;
	private String userName = null;
	/**
	 * Per-mode flags, indexed by game mode, that say whether to start play directly or show the
	 * explanation page first.
	 */
	private boolean[] hideGameMessage = null;

	/**
	 * Lookup table of pixel sizes for 0 to MAX_SIZES-1 dp, filled once by initSizes. getPixels
	 * computes values outside that range directly.
	 */
	public int[] sizeInPx = null;
	private float SCALE = 0;
	private final int MAX_SIZES = 200;

	/**
	 * Latest leaderboard rows, written by the onGetRecords thread and drawn by refreshRecords.
	 * After each fetch this is a possibly empty array, never null.
	 */
	private Record[] records = null;
	/**
	 * Record the server returned for the submitted score, or null. refreshRecords falls back to
	 * the stored best of the current mode when this is null.
	 */
	private Record currentRecord = null;
	/**
	 * The user's best score per game mode, indexed like SETTING_MY_RECORD. Each slot is filled in
	 * onCreate and later updated and persisted by onGetRecords.
	 */
	private Record[] myRecords = null;
	/**
	 * Session id from the last score-server response. It is sent back on the next request so the
	 * server sees one session.
	 */
	private String sessionIdRecords = null;
	/**
	 * True while a fetch is in progress. refreshRecords shows the progress view instead of the
	 * list while it is set.
	 */
	private boolean recordsWorking = false;
	/**
	 * Mode whose leaderboard is shown and submitted. It is changed by the records tabs, the score
	 * form result and finishGame.
	 */
	private int currentGameMode = GameView.MODE_TRIAL;

	/**
	 * Coordinates of the ACTION_DOWN on a combo option. They are set to -1 once the gesture has
	 * moved too far or ended, which blocks a later ACTION_UP from selecting.
	 */
	private int comboPosX = 0;
	private int comboPosY = 0;
	/**
	 * Name of the setting the combo page edits. It is used both as the appParams extra key that is
	 * read and written and to decide whether a language change is needed.
	 */
	private String comboTema = null;
	private String comboTitle = null;
	private String[] comboOptions = null;
	private int[] comboIcons = null;

	private Locale smartphoneLocale = null;
	/**
	 * Country used for leaderboard names and the records title. The Buf copies keep the device
	 * values so they can be restored after leaving Catalan.
	 */
	private String countryCode = null;
	private String countryName = null;
	private String countryCodeBuf = null;
	private String countryNameBuf = null;

	/**
	 * showPolicies is persisted and cleared only from the policies page. showVote is decided fresh
	 * on each launch.
	 */
	private boolean showPolicies = false;
	private boolean showVote = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView adds content, otherwise
		// Android refuses the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		this.activity = this;

		float scale = getResources().getDisplayMetrics().density;
		initSizes(scale);

		// This Gson instance serialises only fields marked @Expose. It is used both for the
		// server's ApiTransport replies and for the Record JSON kept in preferences.
		this.json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		// Captures the device locale before changeIdioma replaces the process default, so
		// onDestroy can put it back.
		this.smartphoneLocale = getResources().getConfiguration().locale;
		String smartphoneLanguage = StringUtils.toLowerCase(this.smartphoneLocale.getLanguage());
		this.countryCode = StringUtils.toLowerCase(this.smartphoneLocale.getCountry());
		this.countryName = this.smartphoneLocale.getDisplayCountry();
		// An empty country falls back to "all" and "World", so leaderboard names always carry some
		// suffix.
		if (StringUtils.isEmpty(this.countryCode))
			this.countryCode = "all";
		if (StringUtils.isEmpty(this.countryName))
			this.countryName = "World";
		this.countryCodeBuf = this.countryCode;
		this.countryNameBuf = this.countryName;

		// Maps the device language to a default index. Any language not listed stays English, and
		// this default is used only when no language has been saved yet.
		int idiomaDefecte = IDIOMA_ANGLES;
		if (smartphoneLanguage.equals("es")) {
			idiomaDefecte = IDIOMA_ESPANYOL;
		} else if (smartphoneLanguage.equals("ca")) {
			idiomaDefecte = IDIOMA_CATALA;
		} else if (smartphoneLanguage.equals("it")) {
			idiomaDefecte = IDIOMA_ITALIA;
		} else if (smartphoneLanguage.equals("pt")) {
			idiomaDefecte = IDIOMA_PORTUGUES;
		} else if (smartphoneLanguage.equals("fr")) {
			idiomaDefecte = IDIOMA_FRANCES;
		} else if (smartphoneLanguage.equals("de")) {
			idiomaDefecte = IDIOMA_ALEMANY;
		} else if (smartphoneLanguage.equals("en")) {
			idiomaDefecte = IDIOMA_ANGLES;
		}
		
		// Llegeix l'idioma i la configuració de la última execució
		settings = getPreferences(MODE_PRIVATE);
		int idioma = settings.getInt(SETTING_IDIOMA, idiomaDefecte);
		// A saved index past the end of CODI_IDIOMES would break the array lookups in changeIdioma
		// and saveConfig, so it is replaced by the device default.
		if (idioma >= this.CODI_IDIOMES.length)
			idioma = idiomaDefecte;
		
		this.partides = settings.getInt(SETTING_CONTADOR_PARTIDES, 0);
		this.idUser = settings.getString(SETTING_ID_USER, null);
		this.userName = settings.getString(SETTING_USER_NAME, null);
		this.googlePlayVoted = settings.getBoolean(SETTING_GOOGLE_PLAY_VOTED, false);
		// Defaults to true, so the policies page appears on launch until the user ticks its hide
		// box.
		this.showPolicies = settings.getBoolean(SETTING_POLICIES, true);

		this.hideGameMessage = new boolean[SETTING_HIDE_MESSAGE.length];
		for (int i=1; i<this.hideGameMessage.length; i++){
			this.hideGameMessage[i] = settings.getBoolean(SETTING_HIDE_MESSAGE[i], false);
		}
		// The learning (map) mode never shows the explanation page, whatever is stored, because
		// refreshMainButton checks this flag before starting play.
		this.hideGameMessage[GameView.MODE_LEARNING] = true; // per no mostar mai el missatge del mapa

		surface = (LinearLayout)findViewById(R.id.surface);
		publiSurface = (LinearLayout)findViewById(R.id.publiSurface);
		this.handler = new AppHandler(this);

		// The advertising helper draws into publiSurface. Its "idioma" extra then becomes the
		// single source of the current language, which changeIdioma, saveConfig and the combo page
		// all read, so it must be stored before changeIdioma runs.
		this.appParams = new AppParams(this, getPackageName());
		this.appParams.setDefaultBannerNetwork(0);
		this.appParams.setDeveloper("Example Games");
		this.appParams.setSurface(publiSurface);
		this.appParams.setShowPolicies(0);
		this.appParams.init();
		this.appParams.putExtra("idioma", idioma);

		// A random id is generated on the first launch and persisted by the saveConfig call at the
		// end of onCreate. It is sent with submitted scores and used to highlight the user's own
		// leaderboard row.
		if (StringUtils.isEmpty(this.idUser))
			this.idUser = UUID.randomUUID().toString();

		this.currentGameMode = GameView.MODE_TRIAL;
		this.myRecords = new Record[SETTING_MY_RECORD.length];
		for (int i=0; i<myRecords.length; i++){
			// initMyRecord always returns a Record, even for a missing or unreadable value, so
			// each slot can take the user id and name straight away.
			this.myRecords[i] = initMyRecord(settings.getString(SETTING_MY_RECORD[i], null));
			this.myRecords[i].setIdUser(this.idUser);
			this.myRecords[i].setNom(this.userName);
		}

		// Runs before GameView exists, so the locale is applied before GameView is constructed and
		// the territory rename step inside changeIdioma is skipped.
		changeIdioma();

		this.gameView = new GameView(this.activity);

		// The page is -1 at this point, so this inflates the logo layout and starts the logo
		// animation.
		refresh(PAGE_LOGO);

		// Asks for a rating on launches whose stored counter ends in 3, until the user has voted.
		// For example, a stored count of 13 gives 13 % 10 = 3, so showVote is set and 14 is saved.
		if (!this.googlePlayVoted && (this.partides % 10) == 3)
			this.showVote = true;
		this.partides++;
		saveConfig();
	}

	/**
	 * Builds the dp-to-pixel table once, rounding to the nearest pixel. At density 2.75, 10 dp
	 * gives 27.5 + 0.5 = 28 px. A second call only updates SCALE.
	 */
	private void initSizes(Float scale) {
		this.SCALE = scale;
		if (this.sizeInPx == null) {
			this.sizeInPx = new int[this.MAX_SIZES];
			for (int i=0; i<this.MAX_SIZES; i++) {
				this.sizeInPx[i] = (int) (i * scale + 0.5f);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.appFocused = true;
		if (this.page == PAGE_GAME) {
			if (this.gameView != null)
				this.gameView.refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.appFocused = false;
	}

	@Override
	public void onDestroy() {
		// changeIdioma changed the process-wide default Locale, so the device locale is restored
		// before the activity goes away.
		changeIdioma(this.smartphoneLocale);
		this.appParams.destroy();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onGameOver() {
		this.gameView.stopGame();
		if (this.gameView.isTrialGameMode()) {
			String score = NumberToString.toNumber(this.gameView.getScore(), 0);

			openComboQuery(REQUEST_GAME_OVER, getResources().getString(R.string.gameOverTitle),
					StringUtils.substString(getResources().getString(R.string.gameOver_nota_trial), "#SCORE#", score, (byte) 1),
					null, true, false);
		} else {
			double percentatge = this.gameView.getScore();
			percentatge *= 10;
			percentatge /= this.gameView.getMaxPossibleScore();
			if (Double.isNaN(percentatge))
				percentatge = 0.0;
			if (percentatge < 0)
				percentatge = 0.0;

			String nota = NumberToString.toNumber(percentatge, 2);

			String missatge = null;
			if (percentatge >= 9) {
				missatge = getResources().getString(R.string.gameOver_nota_9);
			} else if (percentatge >= 7.5) {
				missatge = getResources().getString(R.string.gameOver_nota_75);
			} else if (percentatge >= 6) {
				missatge = getResources().getString(R.string.gameOver_nota_6);
			} else if (percentatge >= 5) {
				missatge = getResources().getString(R.string.gameOver_nota_5);
			} else if (percentatge >= 4) {
				missatge = getResources().getString(R.string.gameOver_nota_4);
			} else if (percentatge >= 3) {
				missatge = getResources().getString(R.string.gameOver_nota_3);
			} else {
				missatge = getResources().getString(R.string.gameOver_nota_0);
			}

			openComboQuery(REQUEST_GAME_OVER, getResources().getString(R.string.gameOverTitle),
					StringUtils.substString(missatge, "#SCORE#", nota, (byte) 1),
					null, true, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.page == PAGE_MAIN_MENU) {
				finish();
			} else if (this.page == PAGE_GAME) {
				this.gameView.stopGame();
				this.appParams.showPopup();
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_RECORDS) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_LOGO && this.gameView.isInitialitzated()) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_COMBOBOX) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_GAME_MESSAGE) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_VOTE) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_NEED_UPGRADE) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_POLICIES) {
				refresh(PAGE_MAIN_MENU);
			} else if (this.page == PAGE_NEW_PACKAGE) {
				this.appParams.exit();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void finish() {
		saveConfig();
		this.gameView.dispose();
		this.gameView = null;
		super.finish();
	}

	@Override
	public void onHandle(AppParams appParams, String action, String format) {

		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("action", action);
		if (StringUtils.isNotEmpty(format))
			b.putString("value", format);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RETURN_NONE) {
			if (requestCode == REQUEST_TERRITORI) { // Retorn de la pantalla d'informació del territori
				if (resultCode == RETURN_ACCEPT) { // Retorna de la página d'editar territori
					// Comprova les possibles accions
					String code = data.getStringExtra("CODE");
					String countryCode = data.getStringExtra("COUNTRY_CODE");
					int tipus = data.getIntExtra("TIPUS", 0);
					// -1 is the default when INDEX is missing, and the bounds check below then
					// skips the update.
					int index = data.getIntExtra("INDEX", -1);
					int dificultat = data.getIntExtra("DIFFICULTY", 0);
					int continent = data.getIntExtra("CONTINENT", 0);

					if (this.gameView != null) {

						Territori[] territoris = this.gameView.getTerritoris();
						// Writes the edited fields back into the GameView array in place,
						// recomputes the territory name for the current language, and saves the
						// whole territory list.
						if (index >= 0 && index < territoris.length) {
							territoris[index].setCode(code);
							territoris[index].setCountryCode(countryCode);
							territoris[index].setTipus(tipus);
							territoris[index].setDificultat(dificultat);
							territoris[index].setContinent(continent);
							this.gameView.initNomTerritoriByLang(territoris[index]);
							this.gameView.saveTerritoris();
						}
					}
					refresh();
				}
			} else if (requestCode == REQUEST_GAME_OVER) {
				// Any non-NONE answer to the game-over dialog ends the game, including Cancel.
				finishGame();
			} else if (requestCode == REQUEST_GAME_SCORE) {
				// Acció aceptar del quadre de nom
				if (resultCode == RETURN_ACCEPT) {
					String name = data.getStringExtra("NAME");
					int punts = data.getIntExtra("SCORE", 0);
					this.currentGameMode = data.getIntExtra("GAME_MODE", GameView.MODE_TRIAL);
					// A non-empty name is stored as the user name in every mode's record and
					// persisted. An empty name is submitted as "noname" but not kept.
					if (StringUtils.isNotEmpty(name)) {
						this.userName = name;
						for (int i=0; i<myRecords.length; i++){
							this.myRecords[i].setNom(this.userName);
						}
						saveConfig();
					} else {
						name = "noname";
					}
					// A negative score means there is nothing to submit.
					if (punts >= 0) {
						onGetRecords("addRecord", name, punts, this.currentGameMode);
					}
				}
			}
		}
	}

	/**
	 * Leaderboard name for a mode in the current country. For example, after switching to Catalan,
	 * changeIdioma sets countryCode to "cat", so mode index 0 gives "WorldQuiz2.Atlas.cat".
	 */
	public String getCodiRecord(int gameMode) {
		return CODI_RECORD[gameMode] + "." + this.countryCode;
	}

	/**
	 * Fetches or submits scores on a new thread. When punts is negative, only the board is
	 * requested. Otherwise the score is sent encoded, together with an MD5 check value and the
	 * user id. The thread clears records and currentRecord, posts REFRESH so that the progress
	 * view appears, sends a POST with a 5-second timeout, parses the reply into ApiTransport, and
	 * finally posts NEW_RECORD or REFRESH. The only step it skips is that final message, when the
	 * user is not on the records page and no new record came back.
	 */
	public void onGetRecords(final String action, final String name, final int punts, final int gameMode) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set before the first REFRESH message, so refreshRecords draws the progress view
				// rather than the stale list.
				recordsWorking = true;
				records = null;
				currentRecord = null;

				// Indica que s'estan recuperant els records
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("action", "REFRESH");
				msg.setData(b);
				handler.sendMessage(msg);

				ErrorEx error = new ErrorEx();
				String responseString = null;
				ApiTransport apiTransport = null;

				String url = FileUtils.concatFolder(RECORDS_URL, "apis");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("action", action);
				// Asks for 20 rows. refreshRecord labels any position from 20 on as "+20".
				params.put("rows", 20);
				params.put("game", getCodiRecord(gameMode));

				if (name != null)
					params.put("name", name);
				if (punts >= 0) {
					String scoreResponse = NumberToString.toString(punts);
					params.put("sco", CriptUtils.bookCript(scoreResponse, error));
					params.put("crc", CriptUtils.md5Cript(scoreResponse));
					params.put("idUser", idUser);
				}

				String paramsRequest = HttpUtils.encodeParams(params);
				HttpURLConnection connexion = HttpUtils.requestUrlConnection(url, 1, paramsRequest, null, sessionIdRecords, 5 * 1000, error);
				String sessionId = HttpUtils.getSessionId(connexion);
				// A new session id is kept only when the response carried one; otherwise the
				// previous one stays.
				if (!StringUtils.isEmpty(sessionId))
					sessionIdRecords = sessionId;

				InputStream responseStream = HttpUtils.getInputStream(connexion, url, error);
				// The body is read only when a stream came back and no earlier step has recorded
				// an error in the shared ErrorEx.
				if (responseStream != null && error.getError() == null) {
					responseString = StreamUtils.inputStreamToString(responseStream, "utf-8", error);
				}

				HttpUtils.disconnect(connexion, error);
				// Transforma el JSON en un objecte
				if (responseString != null) {
					// Every parse failure, whatever its type, is recorded as the same JSON_ERROR.
					// That leaves apiTransport null, so no records are taken from the reply.
					try {
						apiTransport = json.fromJson(responseString, ApiTransport.class);

					} catch(JsonSyntaxException cause) {
						error.setError(
								"JSON_ERROR",
								"DESCRIPTION: Error de serialització",
								"CODE: SYNTAX_ERROR",
								"EXCEPTION: " + cause.getMessage());

					} catch(JsonIOException cause) {
						error.setError(
								"JSON_ERROR",
								"DESCRIPTION: Error de serialització",
								"CODE: SYNTAX_ERROR",
								"EXCEPTION: " + cause.getMessage());

					} catch(IllegalArgumentException cause) {
						error.setError(
								"JSON_ERROR",
								"DESCRIPTION: Error de serialització",
								"CODE: SYNTAX_ERROR",
								"EXCEPTION: " + cause.getMessage());

					} catch(Exception cause) {
						error.setError(
								"JSON_ERROR",
								"DESCRIPTION: Error de serialització",
								"CODE: SYNTAX_ERROR",
								"EXCEPTION: " + cause.getMessage());
					}
				}

				if (error.getError() == null && apiTransport != null) {

					// Recuperem la llista de records i el nou record s'hagi produit
					records = apiTransport.getRecords();
					currentRecord = apiTransport.getRecord();

					// Actualitzem el record del usuari per aquest joc
					if (currentRecord != null) {
						// The stored best is replaced when the server's score is equal or higher,
						// and it is persisted immediately from this thread.
						if (myRecords[gameMode] == null || currentRecord.getPunts() >= myRecords[gameMode].getPunts()) {
							myRecords[gameMode].setPunts(currentRecord.getPunts());
							saveRecord(gameMode);
						}
					}
				}

				// Replaces a failed or empty reply with an empty array, so refreshRecords shows
				// the "empty list" line instead of nothing.
				if (records == null) {
					records = new Record[]{};
				}

				// Indica que ja no s'estan recuperant els records
				recordsWorking = false;

				// Si està en la página de records o hi ha un nou record, actualitza la llista de records
				if (page == PAGE_RECORDS || currentRecord != null) {
					msg = handler.obtainMessage();
					b = new Bundle();
					if (currentRecord != null) {
						b.putString("action", "NEW_RECORD");
					} else {
						b.putString("action", "REFRESH");
					}
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	/**
	 * Opens QueryActivity with the given texts and button visibility. Its result returns to
	 * onActivityResult with the action as the request code.
	 */
	private void openComboQuery(int action, String caption, String message, String submessage, boolean yesOption, boolean noOption) {

		Intent intent = new Intent(activity, QueryActivity.class);
		intent.putExtra("CAPTION", caption);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("SUBMESSAGE", submessage);
		intent.putExtra("SHOW_ACCEPT", yesOption);
		intent.putExtra("SHOW_CANCEL", noOption);

		startActivityForResult(intent, action);
	}

	/**
	 * Turns a stored JSON string back into a Record. A null or unparsable value yields a fresh
	 * empty Record, so callers never get null.
	 */
	private Record initMyRecord(String texte) {
		Record record = null;
		// Llegeix el record desat dins el setting
		if (texte != null) {
			try {
				record = json.fromJson(texte, Record.class);
			} catch(Exception cause) {
				record = null;
			}
		}
		return record != null ? record : new Record();
	}

	/**
	 * Leaves the game page first, then stops the game. Trial, championship and flags count as
	 * scored modes. Trial uses the raw score, and championship and flags use the mark times 100,
	 * so a mark of 7.45 becomes 745. Only a positive result above the stored best is submitted:
	 * first through the name form if no user name is known yet, otherwise straight to the server.
	 * In every other case a popup ad is shown instead.
	 */
	public void finishGame() {
		refresh(PAGE_MAIN_MENU);
		this.gameView.stop();
		if (this.gameView.isChampionshipGameMode() || this.gameView.isTrialGameMode() || this.gameView.isFlagsGameMode()) {
			int punts = this.gameView.getScore();
			if (this.gameView.isChampionshipGameMode() || this.gameView.isFlagsGameMode() || this.gameView.isMonumentsGameMode())
				punts = (int) (this.gameView.getNota() * 100);
			currentGameMode = this.gameView.getGameMode();
			// Si ha fet un nou record, si no mostra publicitats
			if (punts > this.myRecords[currentGameMode].getPunts() && punts > 0) {
				// Si no té informat el nom, demana'l i guarda el record, si ja en té envia el record
				if (StringUtils.isEmpty(this.userName))
					openGameScoreActivity(punts, currentGameMode);
				else
					onGetRecords("addRecord", this.myRecords[currentGameMode].getNom(), punts, currentGameMode);
			} else {
				this.appParams.showPopup();
			}
		} else {
			this.appParams.showPopup();
		}
	}

	/**
	 * Sets the process default Locale and pushes it into the base context's resources, so that
	 * later getString calls and layout inflation use that language.
	 */
	private void changeIdioma(Locale locale) {
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Applies the language stored in appParams. Choosing Catalan also switches the leaderboard
	 * country to "cat"/"Catalunya". Leaving Catalan restores the device country kept in the Buf
	 * fields, so a device in Spain goes back from "cat" to "es".
	 */
	private void changeIdioma() {
		int idioma = this.appParams.getIntExtra("idioma");
		String codi = StringUtils.toLowerCase(CODI_IDIOMES[idioma]);
		if (idioma == MainActivity.IDIOMA_CATALA){
			this.countryCode = "cat";
			this.countryName = "Catalunya";
		}
		else if (StringUtils.equals(this.countryCode, "cat", true)) {
			this.countryCode = this.countryCodeBuf;
			this.countryName = this.countryNameBuf;
		}
		changeIdioma(new Locale(codi));

		// The new language is persisted at once.
		saveConfig();

		// Aquest codi es perque quan es canvia l'idioma no s'actualitza el nom dels territoris del test, per
		// aixó es procet a actualitzar manualment els territoris.
		if (this.gameView != null && this.gameView.isInitialitzated()) {
			this.gameView.initNomTerritorisByLang();
		}
	}

	/**
	 * Writes every general setting in one synchronous commit. The language comes from appParams
	 * rather than from a field.
	 */
	private void saveConfig() {
		SharedPreferences.Editor settingsEditor = this.settings.edit();
		settingsEditor.putInt(SETTING_IDIOMA, this.appParams.getIntExtra("idioma"));
		settingsEditor.putInt(SETTING_CONTADOR_PARTIDES, this.partides);
		settingsEditor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, this.googlePlayVoted);
		settingsEditor.putString(SETTING_ID_USER, this.idUser);
		settingsEditor.putString(SETTING_USER_NAME, this.userName);
		settingsEditor.putBoolean(SETTING_POLICIES, this.showPolicies);
		settingsEditor.commit();
	}

	/**
	 * Writes only the policies flag, without touching the other settings.
	 */
	private void saveConfigPolicies() {
		SharedPreferences.Editor settingsEditor = this.settings.edit();
		settingsEditor.putBoolean(SETTING_POLICIES, this.showPolicies);
		settingsEditor.commit();
	}

	/**
	 * Persists one mode's best score as JSON. A serialisation failure stores null, and putString
	 * with null removes the key, so the next launch starts that mode from an empty Record.
	 */
	private void saveRecord(int gameMode) {

		Record record = myRecords[gameMode];
		String texte = null;
		if (record != null) {
			try {
				texte = activity.getJson().toJson(record);
			} catch(Exception cause) {
				texte = null;
			}
		}
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putString(SETTING_MY_RECORD[gameMode], texte);
		settingsEditor.commit();
	}

	/**
	 * Persists the hide flags from index 1 upwards, matching the load loop in onCreate.
	 */
	private void saveHideGameMessages() {
		SharedPreferences.Editor settingsEditor = settings.edit();
		for (int i=1; i<this.hideGameMessage.length; i++){
			settingsEditor.putBoolean(SETTING_HIDE_MESSAGE[i], this.hideGameMessage[i]);
		}
		settingsEditor.commit();
	}

	/**
	 * Records the new page and replaces the surface's content with that page's layout. An unknown
	 * id leaves the surface empty.
	 */
	public void changePage(int newPage) {

		int layoutId = -1;

		this.page = newPage;

		// Carrega la página que s'utilitzi en cada moment
		if (newPage == PAGE_MAIN_MENU) {
			layoutId = R.layout.page_main_menu;
		} else if (newPage == PAGE_LOGO) {
			layoutId = R.layout.page_logo;
		} else if (newPage == PAGE_GAME) {
			layoutId = R.layout.page_game;
		} else if (newPage == PAGE_RECORDS) {
			layoutId = R.layout.page_records;
		} else if (newPage == PAGE_COMBOBOX) {
			layoutId = R.layout.page_combobox;
		} else if (newPage == PAGE_GAME_MESSAGE) {
			layoutId = R.layout.page_game_message;
		} else if (newPage == PAGE_NEW_PACKAGE) {
			layoutId = R.layout.page_new_version;
		} else if (newPage == PAGE_NEED_UPGRADE) {
			layoutId = R.layout.page_new_version;
		} else if (newPage == PAGE_POLICIES) {
			layoutId = R.layout.page_policies;
		} else if (newPage == PAGE_VOTE) {
			layoutId = R.layout.page_vote;
		}

		// Elimina els controls de la surfaceGame abans de recrear el layout
		LinearLayout surfaceGame = ((LinearLayout)findViewById(R.id.gameSurface));
		if (surfaceGame != null) {
			surfaceGame.removeAllViews();
		}

		this.surface.removeAllViews();
		if (layoutId != -1) {
			// Inflates through a context built from the current resource configuration, so the
			// layout's strings follow the locale set by changeIdioma.
			Configuration configuration = new Configuration(this.activity.getResources().getConfiguration());
			Context configurationContext = activity.createConfigurationContext(configuration);
			LayoutInflater inflater = LayoutInflater.from(configurationContext);
			inflater.inflate(layoutId, this.surface, true);
		}
	}

	private void openUrl(String url) {
		if (url != null) {
			String newUrl = url;
			if (!StringUtils.copy(url, 4).equalsIgnoreCase("http")) {
				newUrl = "http://" + url;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(newUrl));
			startActivity(intent);
		}
	}

	/**
	 * Opens the name form, pre-filled with the stored name, for a new best score. The form returns
	 * NAME, SCORE and GAME_MODE under REQUEST_GAME_SCORE. Nothing happens when GameView is null.
	 */
	public void openGameScoreActivity(int punts, int gameMode) {

		Intent intent = new Intent(activity, GameScoreActivity.class);
		if (this.gameView != null) {
			intent.putExtra("SCORE", punts);
			intent.putExtra("NAME", this.myRecords[gameMode].getNom());
			intent.putExtra("GAME_MODE", this.gameView.getGameMode());
			activity.startActivityForResult(intent, REQUEST_GAME_SCORE);
		}
	}

	private void shareToSocialApps() {
		String caption = getResources().getString(R.string.share);
		// Fills the #LINK# and #APP_NAME# placeholders of the localised share text before handing
		// it to the share chooser.
		caption = StringUtils.substString(caption, "#LINK#", GOOGLE_PLAY, (byte) 1, 0, true);
		String applicationName = this.getResources().getString(R.string.app_name);
		caption = StringUtils.substString(caption, "#APP_NAME#", applicationName, (byte) 1, 0, true);

		AppUtils.shareToSocialApps(this, getResources().getString(R.string.app_name), caption);
	}

	/**
	 * Chooses the first page after the logo, but only once the animation has completed. The order
	 * is: forced upgrade, then a new package, then policies (when both the local flag and
	 * appParams ask for it), then the vote request, and finally the main menu.
	 */
	private void initPublicitat() {
		if (this.logoNotyxStatus == LOGO_COMPLITED) {
			// Inicialitza l'IU de la publicitat
			this.appParams.initPublicitat();

			// Pantallas de publicitat
			if (this.appParams.getNeedUpgrade()) {
				refresh(PAGE_NEED_UPGRADE);
			} else if (this.appParams.getNeedNewPackage()) {
				refresh(PAGE_NEW_PACKAGE);
			} else {
				if (this.showPolicies && this.appParams.getShowPolicies()) {
					refresh(PAGE_POLICIES);
				} else if (this.showVote) {
					refresh(PAGE_VOTE);
				} else {
					refresh(PAGE_MAIN_MENU);
				}
			}
		}
	}

	/**
	 * Looks up a string resource by name, returning null when no string has that name.
	 */
	public String getStringResource(String textId) {

		String string = null;
		int id = this.activity.getResources().getIdentifier(textId, "string", activity.getPackageName());
		if (id != 0) {
			string = this.activity.getResources().getString(id);
		}
		return string;
	}

	/**
	 * Uses the table for 0 to 199 dp and computes anything else directly with the same rounding.
	 * For example, 250 dp at density 2 gives 500 px.
	 */
	public int getPixels(int dp) {
		int pixels;
		if (dp >= 0 && dp < this.MAX_SIZES) {
			pixels = this.sizeInPx[dp];
		} else {
			pixels = (int) (dp * this.SCALE + 0.5f);
		}
		return pixels;
	}

	/**
	 * Re-inflates the shared bottom bar on each refresh of the menu, records and combo pages. Each
	 * button is wired only if it exists in the current layout.
	 */
	private void refreshBottomPanel() {

		LinearLayout bottomSurface = (LinearLayout)findViewById(R.id.bottom_surface);
		if (bottomSurface != null) {
			bottomSurface.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
			inflater.inflate(R.layout.bottom_panel, bottomSurface, true);

			// Botó per entrar en el mode d'edició del mapa
			ImageView btnEditMode = (ImageView)findViewById(R.id.btnEditMode);
			LinearLayout editModeLayout = (LinearLayout)findViewById(R.id.editModeLayout);
			if (btnEditMode != null && editModeLayout != null){
				// The map-editing entry is shown only when appParams reports debug mode. It opens
				// the learning mode in edit mode at the easiest difficulty.
				if (this.appParams.isDebug())
					editModeLayout.setVisibility(View.VISIBLE);
				else
					editModeLayout.setVisibility(View.GONE);
				btnEditMode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						gameView.setEditMode(true);
						gameView.setGameMode(GameView.MODE_LEARNING, Territori.DIFICULTAT_MOLT_FACIL);
						refresh(PAGE_GAME);
					}
				});
			}

			// Botó dels records
			ImageView btnRecords = (ImageView)findViewById(R.id.btnRecords);
			if (btnRecords != null) {
				btnRecords.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (gameView != null) {
							// Opening the records page shows the board of the mode just played
							// when that mode has a leaderboard. Otherwise it keeps the last mode
							// shown.
							if (gameView.isTrialGameMode() || gameView.isChampionshipGameMode() || gameView.isFlagsGameMode()) {
								currentGameMode = gameView.getGameMode();
							}
						}
						onGetRecords("getRecords", null, -1, currentGameMode);
						refresh(PAGE_RECORDS);
					}
				});
			}

			// Botó de cambio de idioma
			ImageView btnLanguage = (ImageView)findViewById(R.id.btnLanguage);
			if (btnLanguage != null) {
				// Inicialitza la icona de l'idioma seleccionat
				int[] icona = new int[]{
					R.drawable.language_ca,
					R.drawable.language_es,
					R.drawable.language_en,
					R.drawable.language_it,
					R.drawable.language_fr,
					0,
					R.drawable.language_pt,
					0
				};
				btnLanguage.setImageResource(icona[this.appParams.getIntExtra("idioma")]);

				btnLanguage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Null entries are skipped by refreshComboBox. Because the array is not
						// compacted, a tapped row's index still equals the language index.
						String[] text = new String[]{
							StringUtils.toUpperCase(getResources().getString(R.string.idioma_catala)),	// Català
							StringUtils.toUpperCase(getResources().getString(R.string.idioma_espanyol)),// Castellano
							StringUtils.toUpperCase(getResources().getString(R.string.idioma_english)),	// English
							StringUtils.toUpperCase(getResources().getString(R.string.idioma_italiano)),// Italiano
							StringUtils.toUpperCase(getResources().getString(R.string.idioma_français)),// Français
							null,																		// Deutsch
							StringUtils.toUpperCase(getResources().getString(R.string.idioma_portugues)),// Português
							null
						};
						int[] icona = new int[]{
							R.drawable.language_ca,
							R.drawable.language_es,
							R.drawable.language_en,
							R.drawable.language_it,
							R.drawable.language_fr,
							0,
							R.drawable.language_pt,
							0
						};

						// The combo page is driven entirely by these fields, and the "idioma"
						// theme makes it read and write the appParams language extra.
						comboTema = "idioma";
						comboOptions = text;
						comboIcons = icona;
						comboTitle = getResources().getString(R.string.idioma);
						refresh(PAGE_COMBOBOX);
					}
				});
			}

			// Botó per a compartir l'App a les xarxas socials
			ImageView btnShare = (ImageView)findViewById(R.id.btnShare);
			if (btnShare != null) {
				btnShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						shareToSocialApps();
					}
				});
			}

			// Botó per a obrir la pàgina de Facebook
			ImageView btnFacebook = (ImageView)findViewById(R.id.btnFacebook);
			if (btnFacebook != null) {
				btnFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openUrl(NOTYX_FACEBOOK);
					}
				});
			}

			// Botó per a mostrar les dades de control de la publicitat
			ImageView btnPubliInfo = (ImageView)findViewById(R.id.btnPubliInfo);
			LinearLayout publiInfoLayout = (LinearLayout)findViewById(R.id.publiInfoLayout);
			if (btnPubliInfo != null && publiInfoLayout != null){
				// The advertising diagnostics button is hidden unless the stored user name equals
				// one fixed value, ignoring case.
				publiInfoLayout.setVisibility(View.GONE);
				if (this.userName != null && this.userName.equalsIgnoreCase("exampleuser"))
					publiInfoLayout.setVisibility(View.VISIBLE);
				btnPubliInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						appParams.showVariables();
					}
				});
			}
		}
	}

	/**
	 * Gives a main-menu tile its pressed look and starts a mode when the finger lifts inside the
	 * tile. The mode starts directly when its message is hidden; otherwise the explanation page
	 * opens and starts play from its button. Returning true consumes every event, so no click
	 * listener is needed.
	 */
	public void refreshMainButton(LinearLayout btnMainGame, final ImageView icon, final int gameMode, final int actionGame, final int icon1, final int icon2) {

		if (btnMainGame != null && icon != null) {
			btnMainGame.setBackgroundResource(0);
			btnMainGame.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent) {
					float x = motionEvent.getX();
					float y = motionEvent.getY();
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						icon.setImageResource(icon2);
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						// A release outside the tile's bounds does nothing, which lets the user
						// cancel a press by sliding off.
						if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
							gameView.setEditMode(false);
							gameView.setGameMode(gameMode, Territori.DIFICULTAT_MOLT_FACIL);
							if (hideGameMessage[gameMode]) {
								gameView.startGame();
								refresh(PAGE_GAME);
							} else {
								refresh(PAGE_GAME_MESSAGE);
							}
						}
					} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
						if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
							icon.setImageResource(icon2);
						} else {
							icon.setImageResource(icon1);
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Appends one leaderboard row. Rows without a user id, or whose score is above 500 in trial
	 * mode or 1000 in other modes, are skipped. Each newly found view has its id reset to 0 so
	 * that the next row's findViewById finds the freshly inflated copy rather than the first one.
	 */
	private void refreshRecord(LinearLayout recordSurface, Record recordData, int posicio) {
		int punts = 500;

		if (this.currentGameMode != GameView.MODE_TRIAL)
			punts = 1000;

		if (recordData != null && recordData.getIdUser() != null && recordData.getPunts() <= punts) {

			LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
			inflater.inflate(R.layout.record_line, recordSurface, true);

			LinearLayout lineSurface = (LinearLayout)this.findViewById(R.id.lineSurface);
			if (lineSurface != null) {
				// The user's own row gets a translucent highlight, and other even positions get
				// the striped background.
				if (recordData.getIdUser().equals(idUser)) {
					lineSurface.setBackgroundColor(Color.argb(0x55, 0x9A, 0xCE, 0xBD));
				} else if ((posicio % 2) == 0) {
					lineSurface.setBackgroundResource(R.drawable.row_background);
				}
				lineSurface.setId(0);
			}

			TextView textView = (TextView)this.findViewById(R.id.idRecord);
			if (textView != null) {
				// Positions are shown 1-based, so 0 becomes "#1", and any position from 20 on
				// reads "+20".
				if (posicio >= 20)
					textView.setText("+"+20);
				else
					textView.setText("#"+NumberToString.toString(posicio+1));
				textView.setId(0);
			}

			textView = (TextView)this.findViewById(R.id.nomRecord);
			if (textView != null) {
				textView.setText(recordData.getNom());
				textView.setId(0);
			}

			textView = (TextView)this.findViewById(R.id.scoreRecord);
			if (textView != null) {
				double puntsRecord = recordData.getPunts();
				String valor = NumberToString.toNumber(puntsRecord, 0);
				// These modes store the mark times 100, so 745 is shown with two decimals as 7.45.
				if (this.currentGameMode == GameView.MODE_CHAMPIONSHIP || this.currentGameMode == GameView.MODE_FLAGS || this.currentGameMode == GameView.MODE_MONUMENTS) {
					valor = NumberToString.toNumber((puntsRecord / 100.0), 2);
				}
				textView.setText(valor);
				textView.setId(0);
			}
		}
	}

	/**
	 * Draws the records page. Each mode tab switches currentGameMode, starts a new fetch and
	 * redraws, which shows the progress view while the fetch runs. Once rows are present, the
	 * user's record is appended after the list if its position lies beyond the list.
	 */
	private void refreshRecords() {

		refreshBottomPanel();

		TextView textView = (TextView)findViewById(R.id.recordsTitle);
		if (textView != null) {
			textView.setText(getResources().getString(R.string.recordsTitle)+" ("+this.countryName+")");
		}

		LinearLayout btnChampionship = (LinearLayout)findViewById(R.id.btnChampionship);
		LinearLayout btnFlags = (LinearLayout)findViewById(R.id.btnFlags);
		LinearLayout btnTrial = (LinearLayout)findViewById(R.id.btnTrial);
		ImageView imgChampionship = (ImageView)findViewById(R.id.imgChampionship);
		ImageView imgFlags = (ImageView)findViewById(R.id.imgFlags);
		ImageView imgTrial = (ImageView)findViewById(R.id.imgTrial);
		if (btnTrial != null && imgTrial != null) {
			if (this.currentGameMode == GameView.MODE_TRIAL) {
				imgTrial.setBackgroundResource(R.drawable.btn_contrareloj_02);
			} else {
				imgTrial.setBackgroundResource(R.drawable.btn_contrareloj_01);
			}
			btnTrial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					currentGameMode = GameView.MODE_TRIAL;
					onGetRecords("getRecords", null, -1, currentGameMode);
					refresh();
				}
			});
		}
		if (btnChampionship != null && imgChampionship != null) {
			if (this.currentGameMode == GameView.MODE_CHAMPIONSHIP) {
				imgChampionship.setBackgroundResource(R.drawable.btn_competic_02);
			} else {
				imgChampionship.setBackgroundResource(R.drawable.btn_competic_01);
			}
			btnChampionship.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					currentGameMode = GameView.MODE_CHAMPIONSHIP;
					onGetRecords("getRecords", null, -1, currentGameMode);
					refresh();
				}
			});
		}
		if (btnFlags != null && imgFlags != null) {
			if (this.currentGameMode == GameView.MODE_FLAGS) {
				imgFlags.setBackgroundResource(R.drawable.btn_banderas_02);
			} else {
				imgFlags.setBackgroundResource(R.drawable.btn_banderas_01);
			}
			btnFlags.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					currentGameMode = GameView.MODE_FLAGS;
					onGetRecords("getRecords", null, -1, currentGameMode);
					refresh();
				}
			});
		}

		Record[] recordList = this.records;

		LinearLayout recordSurface = (LinearLayout)findViewById(R.id.recordSurface);
		LinearLayout progressSurface = (LinearLayout)findViewById(R.id.progressSurface);

		if (recordSurface != null && progressSurface != null) {
			if (this.recordsWorking) {
				progressSurface.setVisibility(View.VISIBLE);
				recordSurface.setVisibility(View.GONE);
			} else {
				progressSurface.setVisibility(View.GONE);
				recordSurface.setVisibility(View.VISIBLE);

				recordSurface.removeAllViews();
				if (recordList != null && recordList.length != 0) {
					for (int i=0; i<recordList.length; i++) {
						refreshRecord(recordSurface, recordList[i], i);
					}
					if (this.currentRecord == null)
						this.currentRecord = this.myRecords[this.currentGameMode];

					if (this.currentRecord!=null) {
						int nPosicio = this.currentRecord.getPosicio();
						// For example, with 20 rows shown and the user at position 35, one more
						// row is drawn with index 34, which refreshRecord labels "+20".
						if (nPosicio > recordList.length) {
							refreshRecord(recordSurface, this.currentRecord, this.currentRecord.getPosicio()-1);
						}
					}
				} else {
					LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
					inflater.inflate(R.layout.record_line, recordSurface, true);

					textView = (TextView)this.findViewById(R.id.nomRecord);
					if (textView != null) {
						textView.setText(getResources().getString(R.string.recordListEmpty));
						textView.setId(0);
					}

				}
			}
		}
	}

	/**
	 * Lists the non-null combo options and highlights the one whose index equals the appParams
	 * extra named by comboTema. As in refreshRecord, each inflated view's id is reset to 0 so that
	 * the next option's lookups find the new copy.
	 */
	private void refreshComboBox() {

		refreshBottomPanel();

		// Títol de l'opció
		TextView textView = (TextView)findViewById(R.id.eTitle);
		if (textView != null) {
			textView.setText(StringUtils.toUpperCase(this.comboTitle));
		}

		// Llegeix el ID de l'opcó seleccionada
		int idOpcioSeleccionada = this.appParams.getIntExtra(this.comboTema);

		// Carrega totes les opcions
		LinearLayout layoutOptions = (LinearLayout)findViewById(R.id.comboSurface);
		if (layoutOptions != null) {

			layoutOptions.removeAllViews();

			for (int i=0; i<comboOptions.length; i++) {
				if (comboOptions[i] != null) {
					LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
					inflater.inflate(R.layout.combobox_option, layoutOptions, true);

					ImageView icon = (ImageView)findViewById(R.id.layoutOptionIcon);
					if (icon != null) {
						if (this.comboIcons != null) {
							if (this.comboIcons[i] != 0) {
								icon.setImageResource(this.comboIcons[i]);
							} else {
								icon.setImageDrawable(null);
							}
							icon.setVisibility(View.VISIBLE);
						} else {
							icon.setVisibility(View.GONE);
						}
						icon.setId(0);
					}
					textView = (TextView)findViewById(R.id.layoutOptionText);
					if (textView != null) {
						textView.setText(this.comboOptions[i]);
						textView.setId(0);
					}

					LinearLayout layoutOption = (LinearLayout)findViewById(R.id.layoutOption);
					if (layoutOption != null) {

						if (i == idOpcioSeleccionada)
							layoutOption.setBackgroundResource(R.drawable.row_selected_background);

						// The empty click listener makes the row clickable, so it takes the whole
						// gesture even though the touch listener returns false. Without it, the
						// row would not be sent the ACTION_UP that applies the choice.
						layoutOption.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});

						final int index = i;
						final int indexSeleccionat = idOpcioSeleccionada;
						layoutOption.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(final View v, MotionEvent event) {

								final int action = event.getAction();
								final int x = (int)event.getX();
								final int y = (int)event.getY();

								if (action == MotionEvent.ACTION_DOWN) {
									v.setBackgroundResource(R.drawable.row_selected_background);
									comboPosX = x;
									comboPosY = y;
								} else if (action == MotionEvent.ACTION_UP) {
									if (index == indexSeleccionat)
										v.setBackgroundResource(R.drawable.row_selected_background);
									else
										v.setBackgroundResource(R.drawable.row_background);

									// A tap counts only if the finger lifted within 40 px of where
									// it went down on both axes. For example, down at (100,50) and
									// up at (130,60) selects; up at (100,95) does not.
									final int MARGE = 40;
									if (Math.abs(x-comboPosX) < MARGE && Math.abs(y-comboPosY) < MARGE  && comboPosX!=-1 && comboPosY!=-1) {
										// Accions depenent del tema i l'opció
										if (comboTema.equalsIgnoreCase("idioma")) {
											// Choosing a language also reapplies the locale and
											// country through changeIdioma. Any other theme only
											// stores the index. Both then return to the main menu.
											appParams.putExtra(comboTema, index);
											changeIdioma();
										} else {
											// Canvia l'info del tema i actualitza l'estat dels botons
											appParams.putExtra(comboTema, index);
										}
										refresh(PAGE_MAIN_MENU);
									}
									// Posa les posicions sense validesa
									comboPosX = -1;
									comboPosY = -1;
								} else if (action == MotionEvent.ACTION_MOVE) {
									// Moving 40 px or more cancels the tap by restoring the row's
									// look and invalidating the stored start point.
									final int MARGE = 40;
									if (Math.abs(x-comboPosX) >= MARGE || Math.abs(y-comboPosY) >= MARGE) {
										if (index == indexSeleccionat)
											v.setBackgroundResource(R.drawable.row_selected_background);
										else
											v.setBackgroundResource(R.drawable.row_background);
										// Posa les posicions sense validesa
										comboPosX = -1;
										comboPosY = -1;
									}
								} else {
									if (index == indexSeleccionat)
										v.setBackgroundResource(R.drawable.row_selected_background);
									else
										v.setBackgroundResource(R.drawable.row_background);
								}
								return false;
							}
						});
						layoutOption.setId(0);
					}
				}
			}
		}
	}

	/**
	 * Fills the main menu: it shows or hides the user name, sizes the four mode icons, and wires
	 * each tile to its game mode. Tapping the version label shows the advertising helper's
	 * variables.
	 */
	private void refreshMainMenu() {

		refreshBottomPanel();

		TextView tvUserName = (TextView)findViewById(R.id.user_name);
		if (tvUserName != null) {
			if (StringUtils.isNotEmpty(this.userName)) {
				tvUserName.setVisibility(View.VISIBLE);
				tvUserName.setText(this.userName);
			} else {
				tvUserName.setVisibility(View.GONE);
			}
		}

		LinearLayout mainSurface = (LinearLayout)findViewById(R.id.mainSurface);
		if (mainSurface != null) {

			Display display = getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			// Altura dels botons: el 20% de la pantalla
			int altura = (int)(screenHeight * 0.20);

			// Border dels botons
			int border = 0;

			// Icones dels botons principals
			ImageView imgAtles = (ImageView)findViewById(R.id.imgAtles);
			ImageView imgTrial = (ImageView)findViewById(R.id.imgTrial);
			ImageView imgChampionship = (ImageView)findViewById(R.id.imgChampionship);
			ImageView imgFlags = (ImageView)findViewById(R.id.imgFlags);

			// Botons principals
			LinearLayout btnAtlas = (LinearLayout)findViewById(R.id.btnAtles);
			LinearLayout btnTrial = (LinearLayout)findViewById(R.id.btnTrial);
			LinearLayout btnChampionship = (LinearLayout)findViewById(R.id.btnChampionship);
			LinearLayout btnFlags = (LinearLayout)findViewById(R.id.btnFlags);

			if (imgAtles != null && imgTrial != null && imgChampionship != null && imgFlags != null) {
				if (btnAtlas != null && btnTrial != null && btnChampionship != null && btnFlags != null) {

					imgAtles.getLayoutParams().height = altura - (border*2);
					imgTrial.getLayoutParams().height = altura - (border*2);
					imgChampionship.getLayoutParams().height = altura - (border*2);
					imgFlags.getLayoutParams().height = altura - (border*2);

					refreshMainButton(btnAtlas, imgAtles, GameView.MODE_LEARNING, 0, R.drawable.icon_atlas_01, R.drawable.icon_atlas_02);
					refreshMainButton(btnTrial, imgTrial, GameView.MODE_TRIAL, 0, R.drawable.icon_contrareloj_01, R.drawable.icon_contrareloj_02);
					refreshMainButton(btnChampionship, imgChampionship, GameView.MODE_CHAMPIONSHIP, 0, R.drawable.icon_competic_01, R.drawable.icon_competic_02);
					refreshMainButton(btnFlags, imgFlags, GameView.MODE_FLAGS, 0, R.drawable.icon_banderas_01, R.drawable.icon_banderas_02);
				}
			}
		}

		final TextView textView = (TextView)findViewById(R.id.tvVersion);
		textView.setText(this.getResources().getString(R.string.app_name)+" "+this.appParams.getAppVersionName());

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appParams.showVariables();
			}
		});
	}

	/**
	 * On the first call, starts a 1.5 second zoom of the logo from its centre. Each call updates
	 * the loading percentage. Whichever finishes last, the animation or GameView loading, triggers
	 * initPublicitat, either from the animation end or from the check at the bottom.
	 */
	private void refreshLogo() {

		if (this.logoNotyxStatus == LOGO_WAITING_START) {
			ImageView logoNotyx = (ImageView)findViewById(R.id.imLogoNotyx);

			Animation scale = new ScaleAnimation(
					0f, 1f, // Start and end values for the X axis scaling
					0f, 1f, // Start and end values for the Y axis scaling
					Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
					Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling

			scale.setDuration(1500);
			scale.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						// Keeps the fully zoomed logo on screen for 0.8 s before the status
						// becomes complete.
						Thread.sleep(800);
					} catch (InterruptedException cause) {
					}
					logoNotyxStatus = LOGO_COMPLITED;
					if (gameView.isInitialitzated())
						initPublicitat();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			AnimationSet scaleAnimation = new AnimationSet(true);
			scaleAnimation.setFillEnabled(true);
			scaleAnimation.addAnimation(scale);

			if (logoNotyx != null)
				logoNotyx.startAnimation(scaleAnimation);
			this.logoNotyxStatus = LOGO_ZOMING;
		}

		TextView textView = (TextView)findViewById(R.id.tvPercent);
		if (textView != null) {
			String percent = NumberToString.toNumber(this.gameView.getPercent(), 2);
			textView.setText("Loading... ("+percent+" %)");
		}

		// Si ja s'ha inicialitzat el joc i el logo del notyx ja ha acabat
		// de realitzar la animació, crida a initPublicitat
		if (this.gameView.isInitialitzated() && this.logoNotyxStatus == LOGO_COMPLITED) {
			initPublicitat();
		}
	}

	/**
	 * Shrinks text one step at a time until it fits the given width. The starting size comes from
	 * the view's tag, or from maxSize when there is no usable tag, and it stops at 5. For example,
	 * text measuring 240 px at size 30 in a 200 px width is retried at 29, 28 and so on until it
	 * fits.
	 */
	public void setText(TextView textView, String text, int maxSize, int width) {
		if (textView != null) {

			// Llegeix del TAG el tamany del text configurat pel sistema
			int textSize = StringToNumber.intValue((String) textView.getTag(), maxSize);

			// Pinzell
			Paint paint = new Paint();

			paint.setTextSize(getPixels(textSize));
			float textoAmplada = paint.measureText(text);

			// Redueix la mida del text fins que càpiga en l'amplada
			while (textoAmplada > width && textSize > 5) {
				textSize--;
				paint.setTextSize(getPixels(textSize));
				textoAmplada = paint.measureText(text);
			}

			// The plain int overload of setTextSize takes scaled pixels, while the measuring above
			// used getPixels values.
			textView.setTextSize(textSize);
			textView.setText(text);
		}
	}

	/**
	 * Sizes one answer button and wires it. numResposta picks the drawable set for slot 0 to 3. A
	 * correct release inside the button adds the score and moves to the next question. A wrong
	 * release turns the button red and removes its listener, so it cannot be chosen again. A
	 * button with no answer text gets the disabled look and no listener.
	 */
	public void refreshRespostaButton(final int numResposta, final Pregunta pregunta, final LinearLayout button, final int indexResposta, int buttonWidth, int buttonHeight, boolean enabled) {

		final int[] styleNormal = new int[]{R.drawable.base_opcion_a, R.drawable.base_opcion_b, R.drawable.base_opcion_c, R.drawable.base_opcion_d};
		int[] styleDisabled = new int[]{R.drawable.base_disabled_a, R.drawable.base_disabled_b, R.drawable.base_disabled_c, R.drawable.base_disabled_d};
		final int[] stylePressed = new int[]{R.drawable.base_pressed_a, R.drawable.base_pressed_b, R.drawable.base_pressed_c, R.drawable.base_pressed_d};
		final int[] styleError = new int[]{R.drawable.base_error_a, R.drawable.base_error_b, R.drawable.base_error_c, R.drawable.base_error_d};

		if (button != null) {
			button.getLayoutParams().width = buttonWidth;
			button.getLayoutParams().height = buttonHeight;

			if (enabled) {
				button.setBackgroundResource(styleNormal[numResposta]);
				button.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent motionEvent) {
						float x = motionEvent.getX();
						float y = motionEvent.getY();
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							button.setBackgroundResource(stylePressed[numResposta]);

						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
								if (pregunta.isCorrecte(indexResposta)) {
									button.setBackgroundResource(styleNormal[numResposta]);
									gameView.addScore(pregunta);
									gameView.nextPregunta();
								} else {
									button.setBackgroundResource(styleError[numResposta]);
									button.setOnTouchListener(null);
								}
							}
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
								button.setBackgroundResource(stylePressed[numResposta]);
							} else {
								button.setBackgroundResource(styleNormal[numResposta]);

							}
						}
						return true;
					}
				});
			} else {
				button.setBackgroundResource(styleDisabled[numResposta]);
				button.setOnTouchListener(null);
			}
		}
	}

	/**
	 * Lays out the question and its four answers from the surface width, or hides the answer area
	 * when there is no question. With a 1080 px surface at density 3, each button is (1080 − 6) /
	 * 2 = 537 px wide and 537 × 39 / 185 = 113 px high, the question box is 1080 × 92 / 400 = 248
	 * px high, and the question text is 62 px.
	 */
	public void refreshPregunta(Pregunta pregunta) {

		LinearLayout respostesSurface = (LinearLayout)findViewById(R.id.respostesSurface);
		if (pregunta != null && respostesSurface != null) {

			respostesSurface.setVisibility(View.VISIBLE);

			LinearLayout btnResposta1 = (LinearLayout)findViewById(R.id.btnResposta1);
			LinearLayout btnResposta2 = (LinearLayout)findViewById(R.id.btnResposta2);
			LinearLayout btnResposta3 = (LinearLayout)findViewById(R.id.btnResposta3);
			LinearLayout btnResposta4 = (LinearLayout)findViewById(R.id.btnResposta4);

			int width1 = surface.getWidth();
			int width2 = (surface.getWidth() - getPixels(2)) / 2;
			int height = width2 * 39 / 185;
			int topObject = width1 * 92 / 400;
			int textSize = topObject / 4;
			int textWidth;

			// Calcula les amplades
			if (btnResposta1 != null) {
				textWidth = width2 - btnResposta1.getPaddingLeft() - btnResposta1.getPaddingRight();
			} else {
				textWidth = width2;
			}

			// Actualitza els botons
			refreshRespostaButton(0, pregunta, btnResposta1, 0, width2, height, StringUtils.isNotEmpty(pregunta.getResposta(0)));
			refreshRespostaButton(1, pregunta, btnResposta2, 1, width2, height, StringUtils.isNotEmpty(pregunta.getResposta(1)));
			refreshRespostaButton(2, pregunta, btnResposta3, 2, width2, height, StringUtils.isNotEmpty(pregunta.getResposta(2)));
			refreshRespostaButton(3, pregunta, btnResposta4, 3, width2, height, StringUtils.isNotEmpty(pregunta.getResposta(3)));

			LinearLayout btnPregunta = (LinearLayout)findViewById(R.id.btnPregunta);
			if (btnPregunta != null) {
				btnPregunta.getLayoutParams().width = width1;
				btnPregunta.getLayoutParams().height = topObject;
			}

			TextView tvPregunta = (TextView)findViewById(R.id.tvPregunta);
			TextView tvResposta1 = (TextView)findViewById(R.id.tvResposta1);
			TextView tvResposta2 = (TextView)findViewById(R.id.tvResposta2);
			TextView tvResposta3 = (TextView)findViewById(R.id.tvResposta3);
			TextView tvResposta4 = (TextView)findViewById(R.id.tvResposta4);

			if (tvPregunta != null) {
				tvPregunta.getLayoutParams().height = topObject;
				tvPregunta.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tvPregunta.setText(pregunta.getPregunta());
				// Tapping the question text passes focus back to GameView.
				tvPregunta.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						gameView.focus();
					}
				});
			}

			// Answer texts start at 30 and shrink to fit the button width minus its padding.
			setText(tvResposta1, pregunta.getResposta(0), 30, textWidth);
			setText(tvResposta2, pregunta.getResposta(1), 30, textWidth);
			setText(tvResposta3, pregunta.getResposta(2), 30, textWidth);
			setText(tvResposta4, pregunta.getResposta(3), 30, textWidth);
		} else if (respostesSurface != null) {
			respostesSurface.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepares the game page. It hides the answer area until a question arrives, then shows the
	 * map-editing buttons according to GameView's state: creating, moving a centre, editing
	 * points, or idle with or without a selected territory. Listeners are reassigned on every
	 * refresh. GameView is added to the game surface only when the page was just inflated, since
	 * changePage detached it.
	 */
	private void refreshGame(boolean reload) {

		LinearLayout respostesSurface = (LinearLayout)findViewById(R.id.respostesSurface);
		if (respostesSurface != null) {
			respostesSurface.setVisibility(View.GONE);
		}

		LinearLayout editButtons = (LinearLayout)findViewById(R.id.editButtons);
		if (editButtons != null) {
			editButtons.setVisibility(View.VISIBLE);
		}

		final Button btnInfo = (Button)findViewById(R.id.btnInfo);
		final Button btnNew = (Button)findViewById(R.id.btnNew);
		final Button btnDelete = (Button)findViewById(R.id.btnDelete);
		final Button btnOk = (Button)findViewById(R.id.btnOk);
		final Button btnCancel = (Button)findViewById(R.id.btnCancel);
		final Button btnChange = (Button)findViewById(R.id.btnChange);
		final Button btnAdd = (Button)findViewById(R.id.btnAdd);
		final Button btnSub = (Button)findViewById(R.id.btnSub);
		final Button btnToBack = (Button)findViewById(R.id.btnToBack);
		final Button btnToFront = (Button)findViewById(R.id.btnToFront);
		final Button btnCenter = (Button)findViewById(R.id.btnCenter);
		final Button btnColor = (Button)findViewById(R.id.btnColor);

		boolean editMode = gameView.isEditMode();

		if (btnInfo != null && btnNew != null && btnOk != null && btnCancel != null) {
			// Outside edit mode, every editing button is hidden and no listeners are attached.
			if (editMode == false){
				btnInfo.setVisibility(View.GONE);
				btnNew.setVisibility(View.GONE);
				btnOk.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnChange.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnSub.setVisibility(View.GONE);
				btnToFront.setVisibility(View.GONE);
				btnToBack.setVisibility(View.GONE);
				btnCenter.setVisibility(View.GONE);
				btnColor.setVisibility(View.GONE);
			}
			else {
				btnNew.setVisibility(View.VISIBLE);

				if (gameView.isCreatingTerritori()){
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnColor.setVisibility(View.GONE);
				}
				else if (gameView.isEditingCenter()){
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.GONE);
					btnSub.setVisibility(View.GONE);
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnColor.setVisibility(View.GONE);
				}
				else if (gameView.isEditingTerritori()){
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.VISIBLE);
					btnSub.setVisibility(View.VISIBLE);
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnColor.setVisibility(View.GONE);
				}
				else {
					btnOk.setVisibility(View.GONE);
					btnCancel.setVisibility(View.GONE);
					btnAdd.setVisibility(View.GONE);
					btnSub.setVisibility(View.GONE);
					btnNew.setVisibility(View.VISIBLE);

					if (gameView.isFocusedTerritori()){
						btnInfo.setVisibility(View.VISIBLE);
						btnChange.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.VISIBLE);
						btnToFront.setVisibility(View.VISIBLE);
						btnToBack.setVisibility(View.VISIBLE);
						btnCenter.setVisibility(View.VISIBLE);
						if (gameView.canChangeColor())
							btnColor.setVisibility(View.VISIBLE);
						else
							btnColor.setVisibility(View.GONE);
					}
					else {
						btnInfo.setVisibility(View.GONE);
						btnChange.setVisibility(View.GONE);
						btnDelete.setVisibility(View.GONE);
						btnToFront.setVisibility(View.GONE);
						btnToBack.setVisibility(View.GONE);
						btnCenter.setVisibility(View.GONE);
						btnColor.setVisibility(View.GONE);
					}
				}

				btnInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Territori territori = gameView.getTerritori();
						if (territori != null) {
							// Opens the territory editor with the selected territory's data. The
							// INDEX extra comes back in the result and tells onActivityResult
							// which array entry to update.
							Intent intent = new Intent(activity, TerritoriInfoActivity.class);
							intent.putExtra("INDEX", gameView.searchTerritoriIndex(territori));
							intent.putExtra("CODE", territori.getCode());
							intent.putExtra("COUNTRY_CODE", territori.getCountryCode());
							intent.putExtra("NAME", territori.getNom());
							intent.putExtra("TIPUS", territori.getTipus());
							intent.putExtra("COUNTRY", territori.getPais());
							intent.putExtra("CAPITAL", territori.getCapital());
							intent.putExtra("CIUTATS", territori.getCiutats());
							intent.putExtra("DIFFICULTY", territori.getDificultat());
							intent.putExtra("CONTINENT", territori.getContinent());
							intent.putExtra("COLOR", territori.getColor());
							activity.startActivityForResult(intent, REQUEST_TERRITORI);
						}
					}
				});

				btnNew.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.newTerritori();
						refresh();

					}
				});

				btnChange.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.editTerritori();
						refresh();

					}
				});

				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletion is saved to storage immediately. New and changed shapes are
						// saved only through the OK button.
						gameView.deleteTerritori();
						gameView.saveTerritoris();

						refresh();

					}
				});

				btnAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.insertPoint();

					}
				});

				btnSub.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.deleteFocusedPoint();

					}
				});

				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						gameView.saveTerritori();
						refresh();

					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel undoes whichever of the three edit states is active, checking
						// creation first.
						if (gameView.isCreatingTerritori()){
							gameView.cancelNewTerritori();
						}
						else if (gameView.isEditingTerritori()){
							gameView.cancelEditTerritori();
						}
						else if (gameView.isEditingCenter()){
							gameView.cancelEditCenter();
						}

						refresh();

					}
				});

				btnToFront.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.moveToFront();

						refresh();
					}
				});

				btnToBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.moveToBack();

						refresh();
					}
				});

				btnCenter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.changeCenter();

						refresh();
					}
				});

				btnColor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameView.changeColor();

						refresh();
					}
				});
			}
		}

		if (reload == true) {
			LinearLayout gameSurface = (LinearLayout)findViewById(R.id.gameSurface);
			if (gameSurface != null) {
				gameSurface.addView(gameView);
			}
		}
	}

	/**
	 * Fills the explanation page for the selected mode. It replaces the question count, level
	 * size, minute and minimum-mark placeholders in both messages; minutes come from integer
	 * division of the start time by 60, so 330 gives 5. In monuments mode the button only returns
	 * to the menu and the "don't show again" box is hidden.
	 */
	private void refreshGameMessage() {

		String titol = null;
		String message1 = null;
		String message2 = null;
		String botonStart = null;
		int icona = 0;

		if (this.gameView != null) {
			if (this.gameView.isTrialGameMode()) {
				titol = getResources().getString(R.string.modeTrial);
				message1 = getResources().getString(R.string.messageTrial1);
				message2 = getResources().getString(R.string.messageTrial2);
				botonStart = getResources().getString(R.string.start);
				icona = R.drawable.btn_contrareloj_01;

			} else if (this.gameView.isChampionshipGameMode()) {
				titol = getResources().getString(R.string.modeChampionship);
				message1 = getResources().getString(R.string.messageChampionship1);
				message2 = getResources().getString(R.string.messageChampionship2);
				botonStart = getResources().getString(R.string.start);
				icona = R.drawable.btn_competic_01;

			} else if (this.gameView.isFlagsGameMode()) {
				titol = getResources().getString(R.string.modeFlags);
				message1 = getResources().getString(R.string.messageFlags1);
				message2 = getResources().getString(R.string.messageFlags2);
				botonStart = getResources().getString(R.string.start);
				icona = R.drawable.btn_banderas_01;

			} else if (this.gameView.isMonumentsGameMode()) {
				titol = getResources().getString(R.string.modeMonuments);
				message1 = getResources().getString(R.string.messageMonuments1);
				message2 = getResources().getString(R.string.messageMonuments2);
				botonStart = getResources().getString(R.string.back);
				icona = R.drawable.btn_monumentos_01;

			}

			message2 = StringUtils.substString(message2, "#TOTAL_PREGUNTES#", NumberToString.toString(this.gameView.getNumTotalPreguntes()));
			message2 = StringUtils.substString(message2, "#NUM_PREGUNTES#", NumberToString.toString(this.gameView.getNumPreguntesNivell()));
			message2 = StringUtils.substString(message2, "#NUM_MINUTES#", NumberToString.toString(this.gameView.getStartTime() / 60));
			message2 = StringUtils.substString(message2, "#MIN_NOTA#", NumberToString.toString(this.gameView.getMinNota()));

			message1 = StringUtils.substString(message1, "#TOTAL_PREGUNTES#", NumberToString.toString(this.gameView.getNumTotalPreguntes()));
			message1 = StringUtils.substString(message1, "#NUM_PREGUNTES#", NumberToString.toString(this.gameView.getNumPreguntesNivell()));
			message1 = StringUtils.substString(message1, "#NUM_MINUTES#", NumberToString.toString(this.gameView.getStartTime() / 60));
			message1 = StringUtils.substString(message1, "#MIN_NOTA#", NumberToString.toString(this.gameView.getMinNota()));

			TextView textView = (TextView)findViewById(R.id.eTitle);
			if (textView != null) {
				textView.setText(StringUtils.toUpperCase(titol));
			}

			textView = (TextView)findViewById(R.id.eText1);
			if (textView != null) {
				textView.setText(message1);
			}

			textView = (TextView)findViewById(R.id.eText2);
			if (textView != null) {
				textView.setText(message2);
			}

			textView = (TextView)findViewById(R.id.eStart);
			if (textView != null) {
				textView.setText(botonStart);
			}

			ImageView imageView = (ImageView)findViewById(R.id.icon);
			if (imageView != null) {
				imageView.setImageResource(icona);
			}

			LinearLayout chkHideAgainLayout = (LinearLayout)findViewById(R.id.checkBoxLayout);
			if (chkHideAgainLayout != null) {
				if (this.gameView.isMonumentsGameMode()) {
					chkHideAgainLayout.setVisibility(View.GONE);
				} else {
					chkHideAgainLayout.setVisibility(View.VISIBLE);
				}
			}
			final CheckBox chkHideAgain = (CheckBox)findViewById(R.id.chkHideAgain);

			LinearLayout btnStart = (LinearLayout)findViewById(R.id.btnStart);
			if (btnStart != null) {
				btnStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!gameView.isMonumentsGameMode()) {
							// A ticked box hides this mode's page from now on and is persisted
							// before play starts.
							if (chkHideAgain != null && chkHideAgain.isChecked()) {
								// Desa si s'ha de volver a mostrar o no en un propera partida
								hideGameMessage[gameView.getGameMode()] = true;
								saveHideGameMessages();
							}
							// Inicia la partida
							gameView.startGame();
							refresh(PAGE_GAME);
						} else {
							// Retorna al menú principal
							refresh(PAGE_MAIN_MENU);
						}
					}
				});
			}
		}
	}

	/**
	 * Wires the accept button to open the package named by appParams and then close this app.
	 */
	public void refreshNewPackage() {

		// Quan pressioni el boto d'acceptar obre el nou package i tanca l'execució d'aquesta
		final LinearLayout btnAccept = (LinearLayout)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appParams.openPackage(appParams.getNewPackage());
				finish();
			}
		});
	}

	/**
	 * Wires the accept button to open this app's own package through appParams and go back to the
	 * main menu.
	 */
	public void refreshNewVersion() {

		// Quan pressioni el boto d'acceptar obre la nova versió i torna al menú principal
		final LinearLayout btnAccept = (LinearLayout)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appParams.openPackage(APP_PACKAGE);
				refresh(PAGE_MAIN_MENU);
			}
		});
	}

	/**
	 * Same action as the upgrade page: open this app's own package and return to the menu.
	 */
	public void refreshVote() {

		// Quan pressioni el boto d'acceptar obre la fitxa de l'app i torna al menú principal
		final LinearLayout btnAccept = (LinearLayout)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appParams.openPackage(APP_PACKAGE);
				refresh(PAGE_MAIN_MENU);
			}
		});
	}

	/**
	 * Wires the policies link and the continue button. Ticking the box clears showPolicies and
	 * persists only that flag before going to the menu.
	 */
	public void refreshPolicies() {

		// Botó per continuar al menú principal
		final LinearLayout btnStart = (LinearLayout)findViewById(R.id.btnStart);
		final CheckBox chkHidePolicies = (CheckBox)findViewById(R.id.chkHidePolicies);
		final TextView btnPoliciesUrl = (TextView)findViewById(R.id.btnPoliciesUrl);

		btnPoliciesUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appParams.openUrl(POLICIES_URL);
			}
		});

		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (chkHidePolicies.isChecked()) {
					showPolicies = false;
					saveConfigPolicies();
				}
				refresh(PAGE_MAIN_MENU);
			}
		});
	}

	/**
	 * Inflates a layout only when the page differs from the current one, then always refreshes its
	 * contents. That way a redraw of the same page, for example after a fetch, keeps its views.
	 * The game page also receives whether it was just inflated, so GameView is attached only once.
	 */
	public void refresh(int newPage) {
		boolean reload = page!=newPage;

		if (reload) { // Quan canvia de página ho fa amb el mètode changePage
			this.changePage(newPage);
		}

		if (newPage == PAGE_MAIN_MENU) {
			refreshMainMenu();
		} else if (newPage == PAGE_GAME) {
			refreshGame(reload);
		} else if (newPage == PAGE_LOGO) {
			refreshLogo();
		} else if (newPage == PAGE_RECORDS) {
			refreshRecords();
		} else if (newPage == PAGE_COMBOBOX) {
			refreshComboBox();
		} else if (newPage == PAGE_GAME_MESSAGE) {
			refreshGameMessage();
		} else if (newPage == PAGE_NEW_PACKAGE) {
			refreshNewPackage();
		} else if (newPage == PAGE_NEED_UPGRADE) {
			refreshNewVersion();
		} else if (newPage == PAGE_POLICIES) {
			refreshPolicies();
		} else if (newPage == PAGE_VOTE) {
			refreshVote();
		}
	}

	public void refresh() {
		refresh(this.page);
	}

	@Override
	public void refresh(Bundle bundle) {
		String action = null;

		if (bundle != null) {
			action = bundle.getString("action");
		}
		if (action != null) {
			if (action.equals("REFRESH")) {
				refresh();
			} else if (action.equals("NEW_RECORD")) {
				refresh(PAGE_RECORDS);
			} else if (action.equals("REFRESH_PREGUNTA")) {
				refreshPregunta(this.gameView.getPregunta());
			} else if (action.equals("INIT_PUBLICITAT")) {
				initPublicitat();
			} else if (action.equals("FINISH")) {
				finish();
			}
		}
	}

	/**
	 * Returns "en" whatever the device country is.
	 */
	public String getCountry() {
		return "en";
	}

	public Gson getJson() {
		return this.json;
	}

	public boolean isInFront() {
		return this.appFocused;
	}

	/**
	 * Returns false and has no other effect.
	 */
	public boolean upgradeAvailable() {
		return false;
	}

	/**
	 * Each of the PubliInterface callbacks below either returns false or does nothing.
	 */
	@Override
	public boolean newPackage(String packageName) {
		return false;
	}

	@Override
	public void rewardedVideoAvailable(int wealth, String packageWidget) {
	}

	@Override
	public void onPopupError(int networkId) {
	}

	@Override
	public void onRewardedVideo() {
	}

	@Override
	public boolean promoteApp(String appPackage) {
		return false;
	}

	@Override
	public boolean needUpgrade() {
		return false;
	}
}

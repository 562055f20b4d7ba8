/*
 * Runs a map quiz on a SurfaceView. A background thread loads the territories from a saved JSON
 * file or the bundled asset, a worker thread draws them into an off-screen buffer, and refresh
 * copies the latest buffer onto the locked surface canvas along with the score, time and
 * difficulty overlays. Two TimerEx instances drive everything: a 1-second clock for game time and
 * the level-up flash, and a 10 ms tick for the highlight pulse, the stepwise focus animation,
 * long-press detection and buffer rebuilds. A game needs setGameMode, then startGame; the next
 * onDraw asks the first question through nextPregunta, which takes a territory from the shuffled
 * pool and builds a four-answer Pregunta with getRespostes. Touches pan, pinch-zoom and select
 * territories, and in edit mode they build or reshape polygons that saveTerritoris writes back as
 * JSON and as an XML string resource file.
 */
package com.selnolor.worldquiz3;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.files.TextFile;
import cat.lib.geometry.Point;
import cat.lib.sort.SortUtils;
import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringUtils;

import com.selnolor.worldquiz3.classes.Mapa;
import com.selnolor.worldquiz3.classes.Pregunta;
import com.selnolor.worldquiz3.classes.Territori;
import com.selnolor.worldquiz3.classes.TipusTerritori;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Serves as its own surface callback and as the listener for both timers; onTimer tells the two
 * timers apart by comparing references.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Timezable
{     
	/**
	 * The mode constants are indices into NUM_PREGUNTES, START_TIME, MIN_NOTA, GAME_MODE_RESOURCE
	 * and the rows of Pregunta.SCORE, so any new mode needs a matching entry in each of them.
	 */
	public static final int MODE_LEARNING   = 0;
	public static final int MODE_TRIAL      = 1;
	public static final int MODE_CHAMPIONSHIP = 2;    
	public static final int MODE_FLAGS      = 3;
	public static final int MODE_MONUMENTS  = 4;
	
	public static final int MAX_TERRITORIS	= 1000;
	
	/**
	 * Questions per level for each mode; a whole game lasts five times this many questions
	 * (getNumTotalPreguntes), for example 10 × 5 = 50 in championship.
	 */
	public static final int   NUM_PREGUNTES[] 		= {0, 20, 10, 10, 10};
	/**
	 * Trial counts this many seconds down to zero; the other quiz modes start at 0 and count up.
	 */
	public static final int   START_TIME[]    		= {0,180,  0,  0,  0};
	/**
	 * In championship, flags and monuments the level goes up once getNota reaches MIN_NOTA ×
	 * (dificultat + 1), for example 2 at level 0 and 4 at level 1.
	 */
	public static final int   MIN_NOTA[]      		= {0,  0,  2,  2,  2};
	
	/**
	 * alfa moves by this step on every animation frame and bounces between 68 and 204.
	 */
	private final int INC_ALFA		   = 4;
	/**
	 * Period in ms of the fast timer, also added to miliseconds on every tick.
	 */
	private final int TIMER_SPEED      = 10;
	private final int FRAMES_SEG       = 20;
	/**
	 * An animation frame runs once miliseconds exceeds this value: with 10 ms ticks that happens
	 * on the 6th tick (60 > 50), about every 60 ms.
	 */
	private final int FRAMES_MILISECONDS = 50;
	/**
	 * Number of fast ticks a finger must rest before it counts as a long press, about 500 ms at 10
	 * ms per tick.
	 */
	private final int LONG_CLICK_TIMER   = 50;
	/**
	 * Smallest allowed zoomWidth in screen pixels; edit mode allows the smaller MIN_EDIT_ZOOM so
	 * vertices can be placed precisely.
	 */
	private final int MIN_ZOOM		   = 50;
	private final int MIN_EDIT_ZOOM	   = 25;
	
	
	public static boolean preferencesChanged = false;
	
	
	/**
	 * Map size in density-independent units; validaCoordenades and resize multiply it by
	 * mapa.densitat to get pixel bounds.
	 */
	public int MAPA_WIDTH    = 2048;
	public int MAPA_HEIGHT	 = 1271;
	
//Variables
	//Recursos strings	
	public int[] DIFICULTAT_RESOURCE = {R.string.dificultatVeryEasy, R.string.dificultatEasy,
		                              R.string.dificultatNormal, R.string.dificultatDifficult,
		                              R.string.dificultatExtrem};
	
	public int[] GAME_MODE_RESOURCE = {R.string.modeLearning, R.string.modeTrial, R.string.modeChampionship, R.string.modeFlags};
	
	/**
	 * Colour of the difficulty label for each level, indexed by dificultat and shading from black
	 * towards red.
	 */
	public int[] COLOR = {Color.rgb(   0,   0,   0), Color.rgb( 68,  5,   0), Color.rgb(136, 16,   0), Color.rgb(204,  32, 0), Color.rgb(255,  51, 0)};	
				
	//Varaibles		
	private SurfaceHolder holder;

	/**
	 * Fast animation tick; timerSegons is the 1-second game clock. start and stop are called from
	 * the surface callbacks.
	 */
	private TimerEx timer         = null;
	private TimerEx timerSegons   = null;
	
	/**
	 * Fixed-size slot array in which null entries are free slots for new territories. Array order
	 * is drawing order, so later entries are drawn on top and detectTerritori finds them first.
	 */
	protected Territori territoris[] = null;
	/**
	 * One bucket per territory type, holding only askable territories; getRespostes draws wrong
	 * answers from these.
	 */
	protected TipusTerritori tipusTerritoris[] = null;
	
	/**
	 * Territory that is currently selected or being asked about; its flag bitmap is recycled
	 * whenever another one replaces it.
	 */
	private Territori territori = null;
	/**
	 * Territories drawn as highlighted: the selected one plus its subterritories, filled in by
	 * getSubTerritoris.
	 */
	private Vector<Territori>focusedTerritoris = null;
	
	/**
	 * Shuffled pool for the current level, consumed in order through indexPregunta.
	 */
	private Vector<Territori> preguntes = null;
	/**
	 * Codes that have already been asked; initPreguntes leaves them out whenever the pool is
	 * rebuilt.
	 */
	private Vector<String> territorisPreguntats = null;	
	
	/**
	 * Polygon being drawn point by point before saveTerritori moves it into a free slot.
	 */
	private Territori territoriEdit	= null;
	/**
	 * Clone taken by editTerritori so that cancelEditTerritori can put back the unedited
	 * territory.
	 */
	private Territori territoriBuf      = null;
	/**
	 * Non-null while the centre of a territory is being edited: it holds the old centre, and a tap
	 * moves the centre instead of selecting.
	 */
	private Point centerBuf         = null;
	
	/**
	 * Seconds left in trial and seconds elapsed in the other quiz modes; timePregunta counts the
	 * seconds spent on the current question.
	 */
	private int   time  			= 0;
	private int   timePregunta 		= 0;
	/**
	 * Number of null slots in territoris, shown in the edit-mode header; newTerritori refuses to
	 * start when it is zero.
	 */
	private int   numTerritorisDisponibles	= 0;
	/**
	 * Set by initSize on the first sized draw; until then the animation tick and touch handling do
	 * nothing.
	 */
	private boolean    canvasCreated   = false;
	/**
	 * Asks the next fast tick to rebuild the off-screen buffer.
	 */
	public boolean     needRefresh		= false;
	/**
	 * While true, refresh and onDraw skip drawing.
	 */
	public boolean     working			= false;
	/**
	 * Set by the loader thread once territoris is ready; refreshBuffer will not render before
	 * that.
	 */
	private boolean    initialitzed     = false;
	private boolean    editMode			= false;
	/**
	 * Tells the next onDraw to ask the first question or, in learning mode, to pick the starting
	 * territory.
	 */
	private boolean    newGame			= false;
	/**
	 * Gates nextPregunta and the game clock, so nothing advances until startGame.
	 */
	private boolean    playing			= false;    //Marca la diferencia entre creación del pregunta y ejecución
	private int    dificultat       = 0;
	/**
	 * Next position in preguntes; after it is advanced it is also the question number shown in the
	 * question text.
	 */
	private int    indexPregunta    = 0;
	private int    score             = 0;
	private int	   maxPossibleScore = 0;
	private int    numRespostesOk   = 0;
	private int	   numPreguntes		= 0;
	
	/**
	 * canvas is the locked surface canvas. tempCanvas (bitmapTemp) holds the last finished frame
	 * that drawMapa blits, and bufferCanvas (bufferBitmap) is where the worker thread draws.
	 */
	private Canvas canvas    	    = null;
	private Canvas tempCanvas 		= null;
	private Canvas bufferCanvas 	= null;
	private Mapa   		mapa 		= null;
	private Pregunta pregunta 		= null;
	
	//Variable para el control de pulsaciones
	private float startTouchX  	    = 0;
	private float startTouchY       = 0;
	private float startCenterX		= 0;
	private float startCenterY		= 0;
	/**
	 * Finger spacing at the previous pinch event; 0 means no pinch has been measured yet.
	 */
	private float startDistance		= 0;
	private boolean touchZooming	= false;	
	private boolean touchMoving		= false;
	private boolean movingPoint		= false;
	private boolean manualCoords    = false;
	/**
	 * Fast ticks left until a long press fires; -1 means disarmed.
	 */
	private int     longClickCount  = -1;
	
	/**
	 * Loading progress from 0 to 100, reported to the activity with REFRESH messages.
	 */
	private float percent		   = 0;
	/**
	 * Start at the opposite extremes so that the first measured render time replaces both.
	 */
	private long minRefreshTime    = Long.MAX_VALUE;
	private long maxRefreshTime    = Long.MIN_VALUE;
	private String log			   = null;
	/**
	 * Steps left in the focus animation and the per-step change of centre and zoom that focus
	 * computed.
	 */
	private int numSteps 		   = 0;
	private int incrX 			   = 0;
	private int incrY 			   = 0;
	private int incrZoom 		   = 0;
	private int gameMode		   = MODE_LEARNING;	
	
	private Random random          = null;
	/**
	 * Pulse value for the highlight, read through getAlfa.
	 */
	private   int  alfa            = 50;
	private   int  incAlfa         = INC_ALFA;
	private   int  miliseconds = 0;
	private int	   numFrames	   = 0;
	private int    framesSeg	   = 0;
	/**
	 * Number of running refreshBuffer workers; refreshBuffer starts a new one only when this is
	 * zero.
	 */
	private volatile int numThreads	   = 0;
	/**
	 * Seconds left for the level-up flash; its parity picks which background bitmap
	 * drawDificultat2 uses.
	 */
	private int    dificultatFlashCounter = 0;
	
	//Variables bitmaps
	private Bitmap bitmapMapa			= null;
	private Bitmap bitmapTemp			= null;
	private Bitmap bufferBitmap			= null;
	private Bitmap bitmapButtonTransparent = null;
	/**
	 * Mode icons in order: trial, championship, flags, monuments, matching the indices used in
	 * drawMapa.
	 */
	private Bitmap bitmapIcons[]   	    = null;
	private Bitmap bitmapBaseTime        = null;
	private Bitmap bitmapBaseScore       = null;
	private Bitmap bitmapBaseDificultat1 = null;
	private Bitmap bitmapBaseDificultat2 = null;
	
	/**
	 * Whole-screen destination rectangle for the edit-mode background, rebuilt on every resize.
	 */
	private Rect   rectScreen           = null;
	
	private final MainActivity activity;
	
//Constructor
public GameView(MainActivity activity)
{
	super(activity);
	this.activity = activity;
	
	random = new Random();
		
	mapa = new Mapa();
	
	// Density is needed before any coordinate work, since map bounds and focus targets are scaled
	// by it.
	mapa.densitat = getResources().getDisplayMetrics().density;	
	
	// The type buckets must exist before the loader thread starts, because that thread adds each
	// askable territory to its bucket.
	initTipusTerritoris();
	
	// Starts the loader thread and returns at once; territoris may still be null for a while, and
	// initialitzed marks when it is ready.
	initTerritoris();
	
	//Inicializem bitmaps que s'utilitzen
	bitmapButtonTransparent = BitmapFactory.decodeResource(getResources(), R.drawable.boto_transparent);
	bitmapBaseTime          = BitmapFactory.decodeResource(getResources(), R.drawable.base_time);
	bitmapBaseScore         = BitmapFactory.decodeResource(getResources(), R.drawable.base_score);
	bitmapBaseDificultat1   = BitmapFactory.decodeResource(getResources(), R.drawable.base_dificultat1);
	bitmapBaseDificultat2   = BitmapFactory.decodeResource(getResources(), R.drawable.base_dificultat2);
	
	bitmapIcons = new Bitmap[4];
	bitmapIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_contrareloj_03);
	bitmapIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_competic_03);
	bitmapIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_banderas_03);
	bitmapIcons[3] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_monumentos_03);	
	
	timer = new TimerEx();
	timerSegons	= new TimerEx();
	
	// Registering the callback is what makes surfaceCreated start the timers and surfaceDestroyed
	// stop them.
	getHolder().addCallback(this);
}

@Override 
public void onTimer(TimerEx timerEvent)
{
	if (timerEvent == timerSegons)
	{
		if (playing == true)
		{
			if (gameMode == MODE_LEARNING)
			{
				//Nada
			}
			else if (gameMode == MODE_TRIAL)
			{
				// Trial counts down and ends the game at the moment it reaches zero.
				if (--time == 0) {
					activity.onGameOver();
				}
			}
			else if (gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
			{
				time++;
				
				// Every 10 seconds on one question adds the mode's fifth Pregunta.SCORE value, so
				// 30 seconds on a question applies it three times.
				timePregunta++;
				if (timePregunta % 10 == 0)
				{
					score = score+Pregunta.SCORE[gameMode][4];
				}
			}
			
			// The level-up flash only counts down while a game is being played.
			if (dificultatFlashCounter > 0)
			{
				dificultatFlashCounter--;
			}
		}
	}
	else if (canvasCreated == true)
	{	
		// Frame gate: about every 60 ms, and only while a territory is selected, so the pulse and
		// the focus animation pause when nothing is selected.
		miliseconds += TIMER_SPEED;
		if (miliseconds > FRAMES_MILISECONDS && territori != null)
		{	
			miliseconds = 0;		
			
			alfa = alfa + incAlfa;		
			
			
			// Reverses direction at the ends, for example 200 + 4 = 204 switches the step to -4.
			if (alfa <= 17*4) incAlfa = INC_ALFA;
			if (alfa >= 17*12) incAlfa = -INC_ALFA;
			
			// Each frame moves one of the 8 focus steps; validaCoordenades clamps after every step
			// so the animation cannot leave the map.
			if (numSteps > 0)
			{
				numSteps--;
				
				mapa.centerX  = mapa.centerX + incrX;
				mapa.centerY  = mapa.centerY + incrY;
				mapa.zoomWidth = mapa.zoomWidth + incrZoom;
				validaCoordenades();			
			}
			
			needRefresh = true;
		}
		
		// The long press only counts down while the selected territory is being edited; when it
		// fires, the vertex nearest the touch-down point becomes the one that ACTION_MOVE drags.
		if (longClickCount != -1)
		{
			if (isEditingTerritori() == true)
			{
				longClickCount--;
				if (longClickCount == 0)
				{
					longClickCount = -1;
					
					int punt = territori.detectPuntMesProper(mapa.screenToBitmap((int)startTouchX, (int)startTouchY));
					if (punt != -1)
					{
						movingPoint = true;					
						territori.setFocusedPoint(punt);			
					}
					
					needRefresh = true;
				}
			}
		}
		// Rebuild requests are passed to refreshBuffer, which ignores them while a worker is
		// already running.
		if (needRefresh == true)
		{
			refreshBuffer();
		}
	}
}

public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
{
	// Reallocates the buffers at the new surface size before drawing.
	resize();	
	
	refresh();
}

public void surfaceCreated(SurfaceHolder surfaceHolder) 
{		
	// Starts both timers before the first draw.
	start();
	
	refresh();
}

public void surfaceDestroyed(SurfaceHolder surfaceHolder) 
{	
	// Only the timers stop; the bitmaps stay until dispose.
	stop();
}

protected void onDraw(Canvas canvas)
{
	if (canvas != null)
	{
		// A screenWidth of -1 is taken to mean the map has not been sized yet, so the first draw
		// calls initSize, which also sets canvasCreated.
		if (mapa.screenWidth == -1)
		{
			initSize();
		}	
		
		if (working == false)
		{
			drawMapa(canvas);
			
			if (newGame == true && editMode == false)
			{
				// On the first draw of a new game, quiz modes ask their first question;
				// nextPregunta does nothing unless startGame has already run.
				if (gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
				{
					nextPregunta();
				}
				else if (gameMode == MODE_LEARNING)
				{				
					if (territori != null)
					{
						territori.recycleFlag();
					}
				
					// Learning mode opens on the territory whose code matches the activity's
					// country and falls back to the "en" code when there is none.
					territori = searchTerritoriByCode(activity.getCountry());
					if (territori == null)
					{
						territori = searchTerritoriByCode("en");
					}
					focus();
				}
				
				newGame = false;
			}
			
			// Trial and championship refocus on every draw. isCentered only checks that the last
			// computed increments were zero, so focus is recalculated until less than 8 pixels
			// remain on both axes (integer division by 8 steps gives 0), unless a touch has set
			// manualCoords.
			if (gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP)
			{
				if (isCentered() == false && manualCoords == false)
				{
					focus();
				}
			}
		}
	}
}

@Override
public boolean onTouchEvent(MotionEvent event)
{
	int action = event.getAction();  	   
    // Masking removes the pointer index bits so the plain action codes can be compared.
    action = action & MotionEvent.ACTION_MASK; 
    int pointerCount = event.getPointerCount();
    float x;
    float y;
    
    if (canvasCreated == true)
    {
        //La util per coordenadas
    	manualCoords = true;
        x = event.getX();
        y = event.getY();
        
        if (action == MotionEvent.ACTION_DOWN)
        {
        	startTouchX = (int)event.getX();
        	startTouchY = (int)event.getY();    
        	
        	startCenterX = mapa.centerX;
        	startCenterY = mapa.centerY;  
        	startDistance = 0;
        	
        	//No vol dir res hasta que lo desactive touchUp !!!
        	touchMoving  = false;
        	movingPoint  = false;
        	
        	// Setting numSteps to 0 cancels a running focus animation so the finger takes control
        	// at once.
        	numSteps = 0;
        	
        	longClickCount = LONG_CLICK_TIMER;
        }
        else if (action == MotionEvent.ACTION_UP)
        {
        	// A tap with no pan or pinch is handled by priority: add a vertex to the new polygon,
        	// otherwise (if the selection is not being edited) set the pending centre, otherwise
        	// in learning mode select the territory under the finger.
        	if (touchMoving == false && touchZooming == false)
        	{        		
        		if (territoriEdit != null)
        		{
        			territoriEdit.addPoint(mapa.screenToIntBitmap(x, y));
        		}
        		else if (territori == null || territori.isEditing() == false)
        		{
        			if (territori != null && centerBuf != null)
        			{ 
        				territori.setCenter(mapa.screenToBitmap(x, y));
        			} 
        			else if (gameMode == MODE_LEARNING)
        			{
        				if (territori != null)
        				{
        					territori.recycleFlag();
        				}
        				
        				territori = detectTerritori(mapa.screenToBitmap(x, y));
        				activity.refresh();
        				focus(territori, false);
        			}
        		}        		
            	
            	if (territori != null)
            	{
            		log = territori.getNomComplet();
            	}        		
        	}
			touchMoving  = false;
        	touchZooming = false;
        	movingPoint  = false;
        	needRefresh = true;      
        	longClickCount = -1;
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
        	if (pointerCount == 1)
        	{        		
        		// A vertex picked by a long press follows the finger.
        		if (movingPoint == true)
        		{
        			territori.movePoint(mapa.screenToIntBitmap(x, y));
        		}
        		else
        		{
            		//Solo move si lo mueves un poquito más
            		float distanciaX = startTouchX-x;
            		float distanciaY = startTouchY-y;
            		// Panning starts only after the finger moves more than 8 dp, for example 16 px
            		// at density 2. The new centre is the starting centre plus the finger offset
            		// scaled by zoomWidth/screenWidth, so with zoomWidth 1000 and screenWidth 500
            		// a 50 px drag left moves the centre 100 px right.
            		if (distanciaX > 8*mapa.densitat || distanciaX < -8*mapa.densitat || distanciaY > 8*mapa.densitat || distanciaY < -8*mapa.densitat)
            		{
            			touchMoving      = true;
            			longClickCount   = -1;
            			// The first move after a pinch is dropped, because startTouchX/Y still
            			// refer to the original touch-down and applying it would make the map
            			// jump.
            			if (touchZooming == false)
            			{
            				mapa.centerX = (int)(startCenterX + distanciaX * mapa.zoomWidth / mapa.screenWidth);  
            				mapa.centerY = (int)(startCenterY + distanciaY * mapa.zoomHeight / mapa.screenHeight);
            				validaCoordenades();
            			}
            			else
            			{
            				//El primer evento moviendo despues de soltar el zoom se lo cepillo !!!
            				touchZooming = false;
            			}
            		}
        		}
        	}
        	else if (pointerCount == 2)
        	{
        		touchZooming     = true;
        		longClickCount   = -1;
        		// The first pinch event only records the spacing, so its delta is zero. Spreading
        		// the fingers increases the distance and lowers zoomWidth, which zooms in.
        		int distance = getDistance(event);
        		if(startDistance == 0)
        		{
        			startDistance = distance;
        		}         		
        		
        		int add = (int)mapa.screenToBitmap(distance-startDistance);
        		mapa.zoomWidth -=  add;
        		// zoomWidth is kept even so that zoomWidth/2 is exact on both sides of the centre.
        		if (mapa.zoomWidth % 2 != 0) 
        		{
        			mapa.zoomWidth++;
        		}
        		
        		validaCoordenades();
        		
        		// The spacing is rebased on every event, so the zoom is applied incrementally.
        		startDistance = distance;
        	}
        		
        	
        	needRefresh = true;
        }
    } 		
	
	return true;
}

public void nextPregunta()
{   
	if (playing == true)
	{
		int respostaIndex = 0;
		// The level before this step, compared later to decide whether the pool must be rebuilt.
		int dificultatOld = dificultat;  
		
		
		timePregunta = 0;
		numPreguntes++;
		
		// Trial goes up a level after NUM_PREGUNTES questions from the current pool. At the top
		// level dificultatOld is set to -1 so the pool is rebuilt at the same level, and the game
		// ends only when the clock runs out.
		if (gameMode == MODE_TRIAL && indexPregunta >= NUM_PREGUNTES[gameMode])
		{		
			if (dificultat < Territori.DIFICULTAT_MOLT_DIFICIL)
			{		
				dificultat++;
				dificultatFlashCounter = 5;
			}
			else
			{
				//El game over de gamecontroller es el timeOUT
				dificultatOld = -1;
			}
		}		
		else if (gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
		{
			// In championship, flags and monuments the game ends after five times NUM_PREGUNTES
			// questions, for example on the 51st call when the level size is 10; otherwise a high
			// enough nota raises the level and restarts numRespostesOk.
			double nota = getNota();
			
			if (numPreguntes > NUM_PREGUNTES[gameMode]*5)
			{
				activity.onGameOver();
			}
			else if (nota >= MIN_NOTA[gameMode]*(dificultat+1))
			{
				numRespostesOk = 0;
				
				if (dificultat < Territori.DIFICULTAT_MOLT_DIFICIL)
				{
					dificultat++;
					dificultatFlashCounter = 7;
				}
			}			
		}
		// initPreguntes also resets indexPregunta to 0.
		if (dificultatOld != dificultat)
		{
			initPreguntes(dificultat);
		}
		
		// Once the current pool is used up, the pool for the next level is loaded, or the top level's
		// pool again. It also takes unasked territories from the easier levels.
		if (preguntes != null && indexPregunta >= preguntes.size())
		{
			initPreguntes(dificultat < Territori.DIFICULTAT_MOLT_DIFICIL ? ++dificultat : dificultat);
		}
		
		pregunta = null;
		Territori territoriNou = null;
		// The pool may be empty or used up even after a rebuild, in which case the else branch
		// ends the game.
		if (preguntes != null && preguntes.size() > indexPregunta)
		{
			territoriNou = preguntes.get(indexPregunta);
			
			indexPregunta++;
			if (indexPregunta > preguntes.size())
			{
				indexPregunta = 0;
			}	    		
			
			//Tipus pregunta
			pregunta  = new Pregunta();		
			
			// Flags mode always uses type 3. Otherwise level 0 allows only type 0, level 1 types 0
			// and 1, and higher levels types 0 to 2. A city type is drawn again from 0 and 1 when
			// the territory has no cities, and a capital type falls back to 0 when there is no
			// capital.
			if (gameMode == MODE_FLAGS)
			{
				pregunta.setTipusPregunta(3);
			}
			else
			{
				if (dificultat <= 0)
				{
					pregunta.setTipusPregunta(0);
				}
				else if (dificultat <= 1)
				{
					pregunta.setTipusPregunta(random.nextInt(2)); //0->1
				}
				else
				{
					pregunta.setTipusPregunta(random.nextInt(3)); //0->2
				}
				
				if (pregunta.isTipusNomCiutat() == true && StringUtils.isEmpty(territoriNou.getCiutats()))
				{
					pregunta.setTipusPregunta(random.nextInt(2)); //0->1
				}				
				if (pregunta.isTipusNomCapital() == true && StringUtils.isEmpty(territoriNou.getCapital()))
				{
					pregunta.setTipusPregunta(0);
				}
			}
			
			if (territoriNou != null)
			{
				// The correct territory comes back with correcte set to true and the distractors
				// with it set to false; setResposta reads that flag below.
				Vector<Territori> respostes = getRespostes(territoriNou, pregunta);
				String textPregunta = "";
				int tipusTerritori = territoriNou.getTipus();
				
				
				//Creamos el texto segun respuestas
				if (pregunta.isTipusNomPais() == true)
				{
					String tipusTerritoriStr       = null;
					String tipusPreguntaTerritori = null;
					
					if (tipusTerritori >= 0 && tipusTerritori < tipusTerritoris.length)
					{
						tipusTerritoriStr         = StringUtils.toLowerCase(activity.getResources().getString(Territori.TIPUS_NAMES[tipusTerritori]));
						tipusPreguntaTerritori = activity.getResources().getString(Territori.PREGUNTA_TIPUS_NAMES[tipusTerritori]);
					}
					textPregunta = indexPregunta + "- " + tipusPreguntaTerritori;    		
					textPregunta = StringUtils.substString(textPregunta, "#TIPUS_TERRITORI#", tipusTerritoriStr);
				}
				else if (pregunta.isTipusNomCapital() == true)
				{
					textPregunta = indexPregunta + "- " + activity.getResources().getString(R.string.pregunta2);
					textPregunta = StringUtils.substString(textPregunta, "#NOM_PAIS#", StringUtils.firstCharToUpperCase(territoriNou.getNom()));
				}
				else if (pregunta.isTipusNomCiutat() == true)
				{
					textPregunta = indexPregunta + "- " + activity.getResources().getString(R.string.pregunta3);
					textPregunta = StringUtils.substString(textPregunta, "#NOM_PAIS#", StringUtils.firstCharToUpperCase(territoriNou.getNom()));
				}
				else if (pregunta.isTipusBandera()  == true)
				{
					textPregunta = indexPregunta + "- " + activity.getResources().getString(R.string.pregunta4);
				}
				else
				{
					textPregunta = "error";
				}	    	
				
				pregunta.setPregunta(territoriNou, textPregunta);
				
				for (Enumeration<Territori> e = respostes.elements(); e.hasMoreElements();) 
				{
					Territori territori = e.nextElement();
					
					//Por defecto preguntamos por nombre
					String textResposta = "";	    		
					if (pregunta.isTipusNomPais() == true)
					{    			
						textResposta = territori.getNom(); 
					}
					else if (pregunta.isTipusNomCapital() == true)
					{
						// For capital questions only the correct answer shows the real capital;
						// every distractor shows one of its own cities.
						textResposta = territori.correcte == true ? territori.getCapital() : territori.getCiutatRandom(); 
					}
					else if (pregunta.isTipusNomCiutat() == true)
					{
						textResposta = territori.getCiutatRandom(); 
					}
					else if (pregunta.isTipusBandera() == true)
					{
						textResposta = territori.getNom(); //La bandera se asigna al entrar en onDraw
					}    		
					
					pregunta.setResposta(territori, textResposta, respostaIndex, territori.correcte);
					respostaIndex++;	    		
				}	    		
				
				//Añadimos a la lista de territoris utilizados
				territorisPreguntats.add(territoriNou.getCode());
			}
		}
		else
		{
			activity.onGameOver();
		}
		
		// The previous territory's flag bitmap is freed before it stops being the current one.
		if (territori != null)
		{
			territori.recycleFlag();
		}		
		territori = territoriNou;
		
		// Flags and monuments do not show the map, so there is nothing to zoom to.
		if (territori != null && gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS)
		{
			focus();
		}
		
		//El objetivo del manejador es forzar al Cliente a onhandler 
		activity.onHandle(null, "REFRESH_PREGUNTA", null);
    }	
}

/**
 * Clamps zoom and centre to the map's pixel bounds, derives zoomHeight from the screen proportion,
 * and returns true when the centre had to be moved.
 */
private boolean validaCoordenades()
{
	boolean result = false;
	
	int mapaWidthPixels;
	int mapaHeightPixels;
	int zoomWidthMax;
	int zoomWidthMin;
	
	mapaWidthPixels  = (int)(MAPA_WIDTH * mapa.densitat);
	mapaHeightPixels = (int)(MAPA_HEIGHT * mapa.densitat);
	
	// At most half the map width is visible, for example 2048 px when density 2 makes the map 4096
	// px wide.
	zoomWidthMax = mapaWidthPixels / 2;
	if (mapa.zoomWidth > zoomWidthMax)
	{
		mapa.zoomWidth = zoomWidthMax;
	}
	
	//Si estamos en modo edició permitimos ZoomOut mayores !!!
	if (editMode == true)
	{
		zoomWidthMin = MIN_EDIT_ZOOM;
	}
	else
	{
		zoomWidthMin = MIN_ZOOM;
	}
	
	if (mapa.zoomWidth < zoomWidthMin)
	{
		mapa.zoomWidth = zoomWidthMin;
	}
	
	// The centre checks use the zoomHeight from before this call; it is only derived from the new
	// width further down.
	if (mapa.centerX - mapa.zoomWidth/2 < 0)
	{
		mapa.centerX = mapa.zoomWidth/2;
		result = true;
	}
	if (mapa.centerY - mapa.zoomHeight/2 < 0)
	{
		mapa.centerY = mapa.zoomHeight/2;
		result = true;
	}
	if (mapa.centerX + mapa.zoomWidth/2 > mapaWidthPixels)
	{
		mapa.centerX = mapaWidthPixels - mapa.zoomWidth/2;
		result = true;
	}
	if (mapa.centerY + mapa.zoomHeight/2 > mapaHeightPixels)
	{
		mapa.centerY = mapaHeightPixels - mapa.zoomHeight/2;
		result = true;
	}		
				
	// When the derived height is taller than the map, as in portrait (proporcio 0.5, width 2048
	// gives height 4096 > 2542), the height is capped, the width shrinks to match (1271), and a
	// second pass re-clamps the centre with the smaller box.
	mapa.zoomHeight = (int)(mapa.zoomWidth / mapa.proporcio);
	if (mapa.zoomHeight > mapaHeightPixels)
	{
		mapa.zoomHeight= mapaHeightPixels;
		mapa.zoomWidth = (int)(mapa.zoomHeight * mapa.proporcio);
		result = validaCoordenades();
	}
	
	return result;
}

/**
 * Shifts the later entries down one slot and puts the selected territory last, so it is drawn on
 * top and detectTerritori hits it first.
 */
public void moveToFront()
{
	int pos = searchTerritoriIndex(territori);
	if (pos != -1)
	{
		for ( ; pos < territoris.length - 1; pos++)
		{
			territoris[pos] = territoris[pos+1];
		}
		territoris[territoris.length-1] = territori;
	}
}

/**
 * Shifts the earlier entries up one slot and puts the selected territory first, so every other
 * territory is drawn over it.
 */
public void moveToBack()
{
	int pos = searchTerritoriIndex(territori);
	if (pos != -1)
	{
		for ( ; pos > 0; pos--)
		{
			territoris[pos] = territoris[pos-1];
		}
		territoris[0] = territori;
	}
}

/**
 * Saves the current centre, which switches taps to centre placement until saveTerritori or
 * cancelEditCenter.
 */
public void changeCenter()
{
	if (territori != null)
	{
		centerBuf = territori.getTerritoriCenter();
	}
}

/**
 * initColorTerritoris then copies the new colour to every subterritory whose country code points
 * here, and the result is saved straight away.
 */
public void changeColor()
{
	if (territori != null)
	{
		territori.nextColor();
		initColorTerritoris();
		saveTerritori();
	}
}

/**
 * Returns the first null slot or -1 when the array is full or still unloaded.
 */
private int getTerritoriLliure()
{
	int posLliure = -1;
	
	if (territoris != null)
	{		
		int i=0;
		while (posLliure == -1 && i < territoris.length)
		{
			if (territoris[i] == null)
			{
				posLliure = i;
			}
			i++;
		}
	}	
	
	return posLliure;
}

/**
 * Case-insensitive match returning the first hit in array order; a null code gives null.
 */
private Territori searchTerritoriByCode(String code)
{
	int i = 0;
	Territori territori = null;
	
	if (code == null)
	{
		return null;
	}
	
	//Se puede dar el caso de que busquemos vacios
	while (territori == null && i < territoris.length)
	{
		Territori temp = territoris[i];
		
		if (temp != null && code.equalsIgnoreCase(temp.getCode()) == true)
		{
			territori = temp;
		}
		
		i++;
	}
	
	return territori;
}

/**
 * Same search, but territories marked as not askable are skipped, so a country whose own entry is
 * not askable is not found.
 */
private Territori searchTerritoriPreguntableByCode(String code)
{
	int i = 0;
	Territori territori = null;
	
	if (code == null)
	{
		return null;
	}
	
	//Se puede dar el caso de que busquemos vacios
	while (territori == null && i < territoris.length)
	{
		Territori temp = territoris[i];
		
		if (temp != null && code.equalsIgnoreCase(temp.getCode()) == true && temp.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE)
		{
			territori = temp;
		}
		
		i++;
	}
	
	return territori;
}

/**
 * The list must not be empty, because Random.nextInt(0) throws. Each pass makes up to 101 random
 * picks, accepting an askable territory with difficulty up to dificultatMax + 2; each failed pass
 * raises the limit by one and stops, returning null, once it reaches DIFICULTAT_NO_PREGUNTABLE.
 * For example, level 1 first accepts difficulties up to 3.
 */
private Territori searchRandomTerritori(Vector<Territori> preguntes, int dificultatMax)
{
	Territori territori = null;
	
	territori = preguntes.get(random.nextInt(preguntes.size()));
	do
	{			
		int iter = 0;
		do
		{
			if (territori != null && territori.getDificultat() <= dificultatMax+2 && territori.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE)
			{
				return territori;
			}
			territori = preguntes.get(random.nextInt(preguntes.size()));
		}
		while (++iter <= 100);
	}
	while (++dificultatMax != Territori.DIFICULTAT_NO_PREGUNTABLE);			
	
	return null;
}

/**
 * Scans from the end so that the topmost drawn territory wins when shapes overlap.
 */
private Territori detectTerritori(Point point)
{
	Territori territori = null;
	
	//Recorrem des del territori de més amunt
	if (territoris != null)
	{
		for (int i = territoris.length-1; territori == null && i >= 0; i--)
		{
			Territori temp = territoris[i];
			if (temp != null && temp.onTouch(point) == true)
			{
				territori = temp;
			}
		}	
	}
	
	return territori;
}

/**
 * Collects the territory itself (same code) and every entry whose country code equals its code.
 * With sameCountry it also adds siblings that share its country code. Each entry is added at most
 * once, and the territory alone is returned when nothing matches.
 */
private Vector<Territori> getSubTerritoris(Territori territori, boolean sameCountry)
{	
	if (territori != null)
	{
		Vector<Territori> subTerritoris = new Vector<Territori>();
		
		for (int i = 0; i < territoris.length; i++)
		{
			Territori temp = territoris[i];
			if (temp != null)
			{				
				if (sameCountry == true && StringUtils.isNotEmpty(territori.getCountryCode()) && territori.getCountryCode().equalsIgnoreCase(temp.getCountryCode()))
				{					
					subTerritoris.add(temp);
				}
				else if (StringUtils.isNotEmpty(territori.getCode()) && territori.getCode().equalsIgnoreCase(temp.getCode()))
				{					
					subTerritoris.add(temp);
				}			
				else if (StringUtils.isNotEmpty(territori.getCode()) && territori.getCode().equalsIgnoreCase(temp.getCountryCode()))
				{					
					subTerritoris.add(temp);
				}			
			}
		}
		
		if (subTerritoris.isEmpty())
		{
			subTerritoris.add(territori);
		}
		
		return subTerritoris;
	}
	else
	{
		return null;
	}
}

/**
 * Builds up to four answers with the correct territory first and then shuffles them. i counts
 * failed draws in a row and resets after each accepted answer, so the search gives up after 5000
 * failures in a row and may return fewer than four.
 */
private Vector<Territori> getRespostes(Territori territori, Pregunta pregunta)
{
	int tipusTerritori  = 0;
	
	TipusTerritori categoriaTerritori = null;
	Vector<Territori> respostes = null;
	
	
	if (territori != null)
	{
		tipusTerritori  = territori.getTipus();
		
		// States and territories take distractors from the country bucket so that they compete
		// with full countries.
		if (tipusTerritori == Territori.TIPUS_ESTAT || tipusTerritori == Territori.TIPUS_TERRITORI) //Son tipus de país 
		{
			tipusTerritori = Territori.TIPUS_PAIS;
		}
		
		if (tipusTerritori >= 0 && tipusTerritori < tipusTerritoris.length) 
		{
			categoriaTerritori =  tipusTerritoris[tipusTerritori];
		}		
		
		Territori respostaTerritori   = null;
		
		Vector<String> respostesCapitals = new Vector<String>();
		
		respostes = new Vector<Territori>();
		territori.correcte = true;
		respostes.add(territori);
		respostesCapitals.add(territori.getCapital());
		
		int i = 0;
		int localeContador = 1;
		
		if (categoriaTerritori != null)
		{
			do
			{
				Vector<Territori> territoris = categoriaTerritori.getTerritoris();			
				
				Territori temp = searchRandomTerritori(territoris, dificultat);
				
				i++;			
				if (temp != null)
				{
					//Miramos que no q no lo tengamos
					boolean insertaRespostaTerritori = true;		
					// Until 100 failures in a row or three same-continent answers (counting the
					// correct one), candidates from another known continent are rejected; a
					// continent of -1 is always allowed.
					if (respostes.contains(temp) || (i < 100  && localeContador < 4 && temp.getContinent() != -1 && temp.getContinent() != territori.getContinent()))
					{
						insertaRespostaTerritori = false;
					}
					else if (pregunta.isTipusNomCapital() == true && respostesCapitals.contains(temp.getCapital()))
					{
						insertaRespostaTerritori = false;
					}
					
					// Capital and city questions need a distractor with a capital, and a capital
					// may not repeat among the answers, so two options cannot show the same text.
					if (pregunta.isTipusNomCapital() == true && StringUtils.isEmpty(temp.getCapital()))
					{
						insertaRespostaTerritori = false;
					}
					if (pregunta.isTipusNomCiutat() == true && StringUtils.isEmpty(temp.getCapital()))
					{
						insertaRespostaTerritori = false;
					}
					
					if (insertaRespostaTerritori == true)
					{						
						if (temp.getContinent() == territori.getContinent())
						{
							localeContador++;
						}
						
						respostaTerritori = temp;
						respostaTerritori.correcte = false;					
						
						respostes.add(respostaTerritori);
						respostesCapitals.add(respostaTerritori.getCapital());
						i = 0;
					}
				}    
			}
			while (respostes.size() < 4 && i <= 5000);		
		}
		
		respostesCapitals.clear();
		SortUtils.shuffle(respostes);
	}	
	
	return respostes;
}

public void newTerritori()
{
	// A new polygon can only be started when a free slot exists for saveTerritori to use.
	if (numTerritorisDisponibles > 0)
	{
		territoriEdit = new Territori(this);	
		territoriEdit.setColor(random.nextInt(Territori.COLORS.length));
	}
}

public void editTerritori()
{
	// Snapshot taken before editing so that cancelEditTerritori can restore it.
	territoriBuf = territori.clone();
	if (territori != null) territori.edit();
}

/**
 * Clears the selected territory's slot so that getTerritoriLliure can reuse it, and counts the
 * slot as free again.
 */
public void deleteTerritori()
{
	int posicio = searchTerritoriIndex(territori);
	if (posicio != -1)
	{
		territoris[posicio]	= null;
	}
	
	if (territori != null)
	{
		territori.recycleFlag();
	}		
	territori = null;		
	
	numTerritorisDisponibles++;
}

/**
 * Puts the pre-edit clone back into the same slot that the edited object occupied.
 */
public void cancelEditTerritori()
{	
	int posicio = searchTerritoriIndex(territori);
	if (posicio != -1)
	{
		if (territori != null)
		{
			territori.recycleFlag();
		}		
		territori = territoriBuf;
		territoris[posicio] = territori;
		territoriBuf = null;
	}
}

/**
 * Requires a preceding changeCenter, whose saved centre is restored here.
 */
public void cancelEditCenter()
{
	territori.setCenter(centerBuf);
	centerBuf = null;
}

/**
 * Compares references, not codes; a null argument finds the first empty slot.
 */
public int searchTerritoriIndex(Territori territori)
{
	int i = 0;
	int posicio = -1;
	while (posicio == -1 && i < territoris.length)
	{
		if (territoris[i] == territori)
		{
			posicio = i;
		}
		i++;
	}
	
	return posicio;
}

public void saveTerritori()
{
	int posLliure;
	if (centerBuf != null) 
	{
		centerBuf = null;
	}
	// A new polygon is kept only once it has at least 3 points and a free slot exists. It gets an
	// empty name, the country type and becomes the selection; otherwise territoriEdit stays as it
	// is.
	if (territoriEdit != null && territoriEdit.getNumPoints() >= 3)
	{
		posLliure = getTerritoriLliure();
		if (posLliure != -1)
		{
			territoriEdit.setNom("");
			territoriEdit.setPais("");
			territoriEdit.setTipus(Territori.TIPUS_PAIS);
			
			territoris[posLliure] = territoriEdit;			
			
			territoriEdit = null;
			territori = territoris[posLliure];
			
			numTerritorisDisponibles--;
		}	
	}
	if (territori != null)
	{
		territori.setEditing(false);
	}		
	
	// Every save rewrites both the JSON and the XML file for the whole array.
	saveTerritoris();		

	needRefresh = true;	
}

public boolean isEditingTerritori()
{
	if (territori == null)
	{
		return false;
	}
	else
	{
		return territori.isEditing();
	}
}

/**
 * Only askable territories may change colour, because non-askable ones take their colour from
 * their country in initColorTerritoris.
 */
public boolean canChangeColor()
{
	if (territori != null && territori.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE)
	{
		return true;
	}
	else
	{
		return false;
	}
}

public void insertPoint()
{
	if (territori != null)
	{
		territori.insertPoint(territori.getFocusedPointIndex());
	}
}

public void deleteFocusedPoint()
{
	if (territori != null)
	{
		territori.deletePoint(territori.getFocusedPointIndex());
		needRefresh = true;	
	}
}


/**
 * Euclidean distance between the first two pointers, truncated to int; 0 with a single pointer.
 */
private int getDistance(MotionEvent event)
{
	int result = 0;
	int pointerCount = event.getPointerCount();
	
	if (pointerCount > 1)
	{
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		result = (int)Math.sqrt(dx * dx + dy * dy);
	}
	
	return result;
}

private int dpToPixels(int dp)
{	   
	return activity.getPixels(dp);
}

private void resize()
{
	mapa.screenWidth   = getWidth();
	mapa.screenHeight  = getHeight();
	// The proportion links zoomHeight to zoomWidth everywhere else, so it must be updated before
	// any zoom is derived.
	mapa.proporcio     = (float)mapa.screenWidth / mapa.screenHeight;
	
	
	// The first sizing shows the map at 1:1 screen pixels centred on the map; later resizes keep
	// the current view.
	if (canvasCreated == false)
	{
		mapa.zoomWidth   = mapa.screenWidth; 			
		mapa.zoomHeight   = (int)(mapa.zoomWidth / mapa.proporcio);				
		
		mapa.centerX = (int)((MAPA_WIDTH * mapa.densitat) / 2.0f);
		mapa.centerY = (int)((MAPA_HEIGHT * mapa.densitat) / 2.0f);				
	}	
	
	rectScreen =  new Rect(0, 0, mapa.screenWidth, mapa.screenHeight);
	
	// Both buffers match the screen size; refreshBuffer then renders into the new buffer straight
	// away.
	bitmapTemp = Bitmap.createBitmap(mapa.screenWidth, mapa.screenHeight, Bitmap.Config.ARGB_8888);
	tempCanvas = new Canvas(bitmapTemp);
	
	bufferBitmap = Bitmap.createBitmap(mapa.screenWidth, mapa.screenHeight, Bitmap.Config.ARGB_8888);
	bufferCanvas = new Canvas(bufferBitmap);
	refreshBuffer();
}

/**
 * Sets canvasCreated only after resize, so the timer and touch handling see allocated buffers.
 */
private void initSize()
{
	resize();
	needRefresh = true;	
	canvasCreated = true;	
}

/**
 * Recycles every bitmap and drops the territory data, so the view cannot draw or play after this
 * call.
 */
public void dispose()
{
	if (territoris != null)
	{
		for (int i = 0; i < territoris.length; i++)
		{
			Territori territori = territoris[i];
			if (territori != null)
			{
				territoris[i].dispose();
			}
			territoris[i] = null;
		}
	}	
	territoris = null;
	
	if (tipusTerritoris != null)
	{
		for (int i = 0; i < tipusTerritoris.length; i++)
		{
			tipusTerritoris[i] = null;
		}	
	}	
	tipusTerritoris = null;
	
	if (bitmapMapa != null && bitmapMapa.isRecycled() == false)
	{
		bitmapMapa.recycle();
	}
	if (bitmapTemp != null && bitmapTemp.isRecycled() == false)
	{
		bitmapTemp.recycle();
	}
	if (bufferBitmap != null && bufferBitmap.isRecycled() == false)
	{
		bufferBitmap.recycle();
	}	
	
	if (bitmapBaseScore != null && bitmapBaseScore.isRecycled() == false)
	{
		bitmapBaseScore.recycle();
	}
	if (bitmapBaseTime != null && bitmapBaseTime.isRecycled() == false)
	{
		bitmapBaseTime.recycle();
	}
	if (bitmapBaseDificultat1 != null && bitmapBaseDificultat1.isRecycled() == false)
	{
		bitmapBaseDificultat1.recycle();
	}
	if (bitmapBaseDificultat2 != null && bitmapBaseDificultat2.isRecycled() == false)
	{
		bitmapBaseDificultat2.recycle();
	}		
	
	if (bitmapButtonTransparent != null && bitmapButtonTransparent.isRecycled() == false)
	{
		bitmapButtonTransparent.recycle();
	}	
	
	if (bitmapIcons != null)
	{
		for (int i = 0; i < bitmapIcons.length; i++)
		{
			if (bitmapIcons[i] != null && bitmapIcons[i].isRecycled() == false)
			{
				bitmapIcons[i].recycle();
			}			
		}	
	}	
	
	if (territori != null)
	{
		territori.recycleFlag();
	}		
	
	territori = null;
	
	territoriEdit = null;
	territoriBuf = null;
	
	if (focusedTerritoris != null)
	{
		focusedTerritoris.clear();
	}		
	if (preguntes != null)
	{
		preguntes.clear();
	}		
	if (territorisPreguntats != null)
	{
		territorisPreguntats.clear();
	}		
}


public void saveTerritoris()
{	
	String fileName = null;
	
	
	String resultat;		
	//File to Cache			
	
	FileUtils.createFolder(MainActivity.FILES_FOLDER, true, false, new ErrorEx());
	
	ErrorEx   error = new ErrorEx();
	TextFile file  = new TextFile();
	
	resultat = null;
	try
	{				
		// Serialises the whole slot array with the activity's Gson instance; initTerritoris reads
		// this file back on the next start.
		resultat = activity.getJson().toJson(territoris);
	}
	catch (Exception e)
	{
		error.setError("JSON_ERROR", "DESCRIPTION: Error al serializar el resultado con JSon");
	}  
	
	fileName = FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.json");
	file.rewrite(fileName, error);	 
	if (error.getError() == null)
	{
		file.write(resultat);
		file.close(error);
	}
	
	
	// The XML copy uses the key names that initNomTerritoriByLang looks up as string resources.
	resultat = generateXml();			
	fileName = FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.xml");
	file.rewrite(fileName, error);	
	if (error.getError() == null)
	{
		file.write(resultat);
		file.close(error);
	}		
}

/**
 * Emits one string resource per distinct code, keeping the first territory with that code. The
 * name falls back to getPais when empty, capital and cities are added under the suffixes _capital
 * and _cities, and all values are HTML-escaped.
 */
private String generateXml()
{
	HashMap<String, Territori> hashMap = null;
	
	Territori territori = null;
	String    territoriCode = null;
	hashMap = new HashMap<String, Territori>();
	
	String nom = null;
	String capital = null;
	String ciutats = null;
	
	StringBuilder cadena = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
	
	for (int i = 0; i < territoris.length; i++)
	{			
		territori = territoris[i];
		if (territori != null)
		{
			territoriCode = territori.getCode();
			if (StringUtils.isNotEmpty(territoriCode) && hashMap.containsKey(territoriCode) == false)
			{
				hashMap.put(territoriCode, territori);
				
				nom = territori.getNom();
				capital  = territori.getCapital();
				ciutats = territori.getCiutats();					
				
				if (StringUtils.isEmpty(nom))
				{
					nom = territori.getPais();
				}
				
				cadena.append("    <string name=\"" + territoriCode + "\">" + TextUtils.htmlEncode(nom) + "</string>\n");
				if (StringUtils.isNotEmpty(capital))
				{
					cadena.append("    <string name=\"" + territoriCode + "_capital" + "\">" + TextUtils.htmlEncode(capital) + "</string>\n");
				}
				if (StringUtils.isNotEmpty(ciutats))
				{
					cadena.append("    <string name=\"" + territoriCode + "_cities" + "\">" + TextUtils.htmlEncode(ciutats) + "</string>\n");
				}			
			}				
		}			
		
	}
	
	cadena.append("</resources>\n");
	
	return cadena.toString();
}

private void initPreguntes(int dificultat)
{	
	if (territorisPreguntats == null)
	{
		territorisPreguntats = new Vector<String>();
	}
	
	if (preguntes == null)
	{
		preguntes = new Vector<Territori>();
	}
	else
	{
		preguntes.clear();
	}
	
	for (int i = 0; i < territoris.length; i++)
	{
		boolean territoriNoPreguntat = true;
		Territori territori = territoris[i];
		
		if (territori != null)
		{			
			// The pool includes every askable territory at or below the level, so easier
			// territories stay in the mix at higher levels.
			if (territori.getDificultat() <= dificultat && territori.getDificultat() < Territori.DIFICULTAT_NO_PREGUNTABLE)
			{			
				//Excloem els territoris que ja s'han preguntat
				if (territorisPreguntats.contains(territori.getCode()) == true)
				{
					territoriNoPreguntat = false;
				}
				
				// In flags mode, territories without a flag are left out because their question
				// would have nothing to show.
				if (gameMode == MODE_FLAGS)
				{
					if (territori.haveFlag() == false)
					{
						territoriNoPreguntat = false;
					}
				}
				
				if (territoriNoPreguntat == true)					
				{
					preguntes.add(territori);
				}					
			}		
		}		
	}
	
	// The shuffle fixes the question order, and resetting the index starts the new pool from its
	// beginning.
	SortUtils.shuffle(preguntes);
	indexPregunta = 0;	
}

/**
 * Scales the score to 0–10, where 10 means the top score on every question of a full game (five
 * levels). With 50 questions, the top score on 25 of them gives 5. Learning mode divides 0 by 0,
 * and the NaN is turned into 0.
 */
public double getNota()
{
	double result = score;
	double num;
	
	num = NUM_PREGUNTES[gameMode] * 5 * Pregunta.SCORE[gameMode][0];
	
	result = result * 10 / num;
	
	if (Double.isNaN(result)) result = 0;
	if (result < 0) result = 0; 
	
	return result;
}

public int getNumTotalPreguntes()
{
	return 5 * NUM_PREGUNTES[gameMode];
}

public int getNumPreguntesNivell()
{
	return NUM_PREGUNTES[gameMode];
}

public int getStartTime()
{
	return START_TIME[gameMode];
}

public int getMinNota()
{
	return MIN_NOTA[gameMode];
}

/**
 * Resets all game state and, for quiz modes, builds the first pool; newGame makes the next onDraw
 * ask the first question, provided startGame has been called by then.
 */
public void setGameMode(int gameMode, int dificultat)
{
	this.gameMode   = gameMode;
	this.dificultat = dificultat;
	this.time 	    = START_TIME[gameMode];
	
	this.numRespostesOk = 0;
	this.numPreguntes = 0;
	
	if (preguntes != null) preguntes.clear();
	if (territorisPreguntats != null) territorisPreguntats.clear();
	if (territori != null) territori.recycleFlag();
	
	preguntes               = null;
	territori       		= null;
	territorisPreguntats 	= null;	
	
	if (focusedTerritoris != null) focusedTerritoris.clear();
	
	newGame = true;
	score = 0;
	maxPossibleScore = 0;
	
	if (gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
	{
		initPreguntes(dificultat);	
	}
}

private void setPercent(float percent)
{
	this.percent = percent;
	
	activity.onHandle(null, "REFRESH", null);
}

/**
 * Notifies the activity only when the integer part changes, which limits REFRESH messages during
 * the many small steps of the loader.
 */
private void addPercent(float percent)
{
	float percentAux = this.percent;
	
	this.percent += percent;
	
	if ((int)percentAux != (int)this.percent)
	{
		activity.onHandle(null, "REFRESH", null);		
	}
}

/**
 * A first-try answer adds 1 to numRespostesOk and a later try subtracts 1; the maximum grows by
 * the mode's top score for every answered question.
 */
public void addScore(Pregunta pregunta)
{
	if (pregunta.isPrimerIntent() == true)
	{
		numRespostesOk += 1;
	}
	else
	{
		numRespostesOk -= 1;
	}
	
	maxPossibleScore += Pregunta.SCORE[gameMode][0];
	score = score + pregunta.getScore(gameMode);
}

public void focus()
{
	focus(territori, false);
}

/**
 * Sets the highlight and, outside edit mode, plans an 8-step glide. The target zoom is 1.5 times
 * the territory width (at least 50) scaled by density, for example width 100 at density 2 gives
 * 300 px, and from zoomWidth 1060 that is (300 − 1060)/8 = −95 per step. Centre increments are
 * computed the same way.
 */
private void focus(Territori territori, boolean sameCountry)
{
	manualCoords = false;
	if (territori != null)
	{
		focusedTerritoris = getSubTerritoris(territori, sameCountry);
		if (editMode == false)
		{
			numSteps = 8;
			
			incrX    = 0;
			incrY    = 0;
			incrZoom = 0;
			
			Point territoriCenter = territori.getTerritoriCenter();
			
			//Zoom
			incrZoom = (int)(territori.getTerritoriWidth() * 1.5);	        
			if (incrZoom < 50)
			{
				incrZoom = 50;
			}					
			incrZoom = (int)((incrZoom * mapa.densitat - mapa.zoomWidth) / numSteps);
			
			
			//X
			incrX =  (int)((territoriCenter.getX() * mapa.densitat) - mapa.centerX);
			incrX = incrX / numSteps;
			
			//Y
			incrY =  (int)((territoriCenter.getY() * mapa.densitat) - mapa.centerY);
			incrY = incrY / numSteps;
		}
	}	
}

/**
 * Ignores positions outside the array; an empty slot clears the selection without starting a
 * focus.
 */
private void focus(int position, boolean sameCountry)
{
	if (position >= 0 && position < territoris.length)
	{
		if (territori != null)
		{
			territori.recycleFlag();
		}		
		
		territori = territoris[position];
		
		if (territori != null)
		{
			focus(territori, sameCountry);
		}
	}
}

private void focus(Territori territori)
{
	focus(territori, true);
}

/**
 * Light grey background with dashed lines every tenth of the screen width, visible wherever the
 * map buffer does not cover.
 */
private void drawGrid(Canvas canvas)
{
	int incr;		
	
	canvas.drawColor(Color.LTGRAY);		
	
	incr = mapa.screenWidth / 10;		
	
	// define the paint to be used
	Paint paint = new Paint();
	paint.setColor(Color.DKGRAY);
	paint.setStyle(Paint.Style.STROKE);               
	paint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 5));
	
	for (int i = incr; i < mapa.screenWidth; i += incr)
	{
		canvas.drawLine(i, 0, i, mapa.screenHeight, paint);
	}
	for (int i = incr; i < mapa.screenHeight; i += incr)
	{
		canvas.drawLine(0, i, mapa.screenWidth, i, paint);
	}
}



 // ---------------------------------------------------------------------------------------------------------------

public synchronized void refresh()
{    	
   // Synchronized and called both from UI callbacks and at the end of each worker thread; the
   // finally block posts the canvas even when drawing throws.
   if (working == false)
   {
	   holder = getHolder();
	   
	   if (holder != null)
	   {	        
		   try
		   { 
	           canvas = holder.lockCanvas();
	           if (canvas != null)
	           {
	               synchronized (holder)
	               {
	               	onDraw(canvas);
	               }
	           }
		   } 		   
		   finally
		   { 
	           if (canvas != null)
	           {
	              holder.unlockCanvasAndPost(canvas);
	           }
		   } 
	   }    
   }
}
// ---------------------------------------------------------------------------------------------------------------


private void drawDificultat2(Canvas canvas, String texto, String textoCabecera, int color)
{		
	Paint paint;
	
	int height = dpToPixels(25);	
	int textSize = (int)(height * 0.7);
	
	paint = new Paint();
	paint.setTextSize(textSize);
	paint.setAntiAlias(true);
	paint.setAlpha(255);
	paint.setStrokeWidth(2);
	paint.setTypeface(Typeface.DEFAULT);
	paint.setStyle(Paint.Style.FILL);
	paint.setColor(color);
	paint.setShadowLayer(4, 4, 4, Color.rgb(204, 204, 204));
	paint.setDither(true);          
	
	// During the level-up flash the header text is shown before the level name.
	if (dificultatFlashCounter != 0)
	{
		texto = textoCabecera + " " + texto;
	}
	
	
	int x   = getWidth() / 2; 
	int xLength = (int) paint.measureText(texto);
	// The background extends 20% of the text width on each side, for example 200 px of text gives
	// a 280 px box.
	int lateralLength = (int)(xLength * 0.20);
	int halfLenghtLateral = (xLength + lateralLength + lateralLength) / 2;
	int y   = getHeight() - height;
	
	// The flash counter drops once per second, so the two backgrounds alternate every second and
	// the first one stays once the flash ends.
	if (dificultatFlashCounter % 2 == 0)
	{
		canvas.drawBitmap(bitmapBaseDificultat1, new Rect(0, 0, bitmapBaseDificultat1.getWidth(), bitmapBaseDificultat1.getHeight()), new Rect(x-halfLenghtLateral, y, x+halfLenghtLateral, y+height), null);
	}
	else
	{
		canvas.drawBitmap(bitmapBaseDificultat2, new Rect(0, 0, bitmapBaseDificultat2.getWidth(), bitmapBaseDificultat2.getHeight()), new Rect(x-halfLenghtLateral, y, x+halfLenghtLateral, y+height), null);
	}
	
	canvas.drawText(texto, x-xLength/2, y+textSize+2, paint);
}

private void drawScore2(Canvas canvas, Bitmap bitmapIcon, String score, String time)
{		
	int width, separacio;
	
	int textSize = 0;	
	Paint paint  = null;
	int x, y;
	int imageScoreHeight;
	int imageTimeHeight;
	int middleScoreHeight;
	int middleTimeHeight;
	int heightIcon;
	int widthIcon;
	
	// Panel is 40% of the screen width; base heights keep the bitmap aspect ratio at that width.
	width        = (int)(getWidth() * 0.40);
	
	int widthAuxL = (int)(width * 0.08);
	int widthAuxR = (int)(width * 0.12);
	
	x         = dpToPixels(8);
	y         = dpToPixels(8);
	separacio = dpToPixels(2);
	
	imageScoreHeight = bitmapBaseScore.getHeight() * width / bitmapBaseScore.getWidth();
	imageTimeHeight  = bitmapBaseTime.getHeight() * width / bitmapBaseTime.getWidth();	
	
	textSize   = (int)(imageScoreHeight * 0.7);
	middleScoreHeight = imageScoreHeight / 2;	
	middleTimeHeight  = imageTimeHeight / 2;
	
	
	paint = new Paint();
	paint.setAlpha(221);
	
	int right = x + width;
	int yTime = y + imageScoreHeight + separacio;
	
	canvas.drawBitmap(bitmapBaseScore, new Rect(0, 0, bitmapBaseScore.getWidth(), bitmapBaseScore.getHeight()), new Rect(x, y, right, y+imageScoreHeight), paint);
	
	canvas.drawBitmap(bitmapBaseTime, new Rect(0, 0, bitmapBaseTime.getWidth(), bitmapBaseTime.getHeight()), new Rect(x, yTime, right, yTime+imageTimeHeight), paint);
	
	//La icona ocupa l'alçada de les dues bases
	heightIcon = imageScoreHeight + imageTimeHeight - separacio;
	widthIcon  = bitmapIcon.getWidth() * heightIcon / bitmapIcon.getHeight();
	
	int xIcon = x + separacio;
	int yIcon = separacio + y;
	canvas.drawBitmap(bitmapIcon, new Rect(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight()),  new Rect(xIcon, yIcon, widthIcon+xIcon, heightIcon+yIcon), null);
	
	
	paint = new Paint();
	paint.setTextSize(textSize);
	paint.setAlpha(255);
	paint.setTypeface(Typeface.DEFAULT);
	paint.setColor(Color.rgb(255, 255, 255));
	paint.setDither(true);          
	
	int scoreWidth = (int) paint.measureText(score);
	int timeWidth = (int) paint.measureText(time);
	
	
	
	// Score and time are right-aligned inside their bases with different margins, and textSize/4
	// roughly centres the text vertically.
	canvas.drawText(score, right-scoreWidth-widthAuxL, y+middleScoreHeight+(textSize/4), paint);
	canvas.drawText(time, right-timeWidth-widthAuxR, yTime+middleTimeHeight+(textSize/4), paint);
}


private void drawScore3(Canvas canvas, Bitmap bitmapIcon, String country, String countryRelacion, int width)
{		
	int height, paddingVertical, paddingHorizontal, paddingTop;	
	
	int textSize = 0;	
	Paint paint  = null;
	Paint paintText = null;
	int heightBaseTime;
	int middleHeight;
	int middleHeightBaseTime;
	int widthScore;
	
	if (countryRelacion == null)
	{
		countryRelacion = "";
	}
	
	paddingVertical   = dpToPixels(25);
	paddingHorizontal = dpToPixels(2);
	paddingTop        = dpToPixels(2);
	height            = dpToPixels(25);	
	heightBaseTime    = dpToPixels(50);	
	
	// -1 asks for the full width minus the paddings.
	if (width == -1)
	{
		width  = getWidth() - paddingVertical - paddingHorizontal;
	}
	
	textSize = (int)(height * 0.7);
	middleHeight = height / 2;
	middleHeightBaseTime  = heightBaseTime / 2;
	
	//Paint del Cadro
	paint = new Paint();
	paint.setAlpha(221);
	
	//Para navar y vore el tammany del text
	paintText = new Paint();
	paintText.setTextSize(textSize);
	paintText.setAlpha(255);
	paintText.setTypeface(Typeface.DEFAULT);
	paintText.setColor(Color.rgb(255, 255, 255));
	paintText.setDither(true);          
	
	int countryWidth  = (int) paintText.measureText(country);
	int countryXWidth = (int) paintText.measureText(countryRelacion);	
	
	widthScore = width;
	// The name box grows to fit a long name but never beyond the screen width.
	if (countryWidth > width)
	{
		widthScore = countryWidth + paddingHorizontal + paddingVertical;
	}
	
	if (widthScore > getWidth())
	{
		widthScore = getWidth() - paddingHorizontal - paddingVertical;
	}
	
	canvas.drawBitmap(bitmapBaseScore, new Rect(0, 0, bitmapBaseScore.getWidth(), bitmapBaseScore.getHeight()), new Rect(paddingHorizontal, paddingTop, widthScore+paddingHorizontal, paddingTop+height), paint);	
	
	// The second box is only drawn when there is a capital to show or a flag.
	if (StringUtils.isNotEmpty(countryRelacion) || bitmapIcon != null)
	{
		//BaseTiempo
		int yBaseTime = paddingTop + paddingTop + height;
		
		canvas.drawBitmap(bitmapBaseTime, new Rect(0, 0, bitmapBaseTime.getWidth(), bitmapBaseTime.getHeight()), new Rect(paddingHorizontal, yBaseTime, width+paddingHorizontal, yBaseTime+heightBaseTime), paint);
	}	
	
	if (bitmapIcon != null && bitmapIcon.isRecycled() == false)
	{
		int height2;
		int width2;
		height2 = heightBaseTime - paddingTop*8;
		width2  = bitmapIcon.getWidth() * height2 / bitmapIcon.getHeight(); 
		
		canvas.drawBitmap(bitmapIcon, new Rect(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight()),  new Rect(paddingHorizontal*6, paddingTop*6+height, paddingHorizontal*2+width2, paddingTop*4+height+height2), null);
	}	
	
	canvas.drawText(country, (widthScore-countryWidth)/2, paddingTop+middleHeight+(textSize/4), paintText);	
	
	canvas.drawText(countryRelacion, paddingHorizontal+width-countryXWidth-paddingVertical, paddingTop*2+height+middleHeightBaseTime+(textSize/4), paintText);
}

private void drawScore(Canvas canvas, Bitmap bitmapIcon, String country, String countryRelacion, int width, Paint.Align align)
{		
	int height, padding, paddingParcial;
	
	int textSize = 0;
	int textSizeAux = 0;
	int widthRecuadro;
	Rect rect    = null;
	Paint paint  = null;
	int x, y;
	int xRecuadro, yRecuadro;
	
	y              = dpToPixels(2);
	x              = dpToPixels(2);
	paddingParcial = dpToPixels(2);
	padding        = dpToPixels(5);
	height         = dpToPixels(50);
	
	widthRecuadro     = canvas.getWidth();
	
	// Two lines of text share the 50 dp box height after four partial paddings; the second line is
	// 80% as large.
	textSize = (height - (paddingParcial*4)) / 2;
	textSizeAux = (int)(textSize * 0.8);
	
	if (width == -1)
	{
		width = widthRecuadro - dpToPixels(2)*2;
	}
	
	if (align == Paint.Align.LEFT)
	{
		x = dpToPixels(2);
	}
	else if (align == Paint.Align.RIGHT)
	{
		x  = widthRecuadro - dpToPixels(2) - width;
	}
	else if (align == Paint.Align.CENTER)
	{
		x  = widthRecuadro/2  - width/2;
	}	
	
	rect = new Rect(x, y, x+width, y+height);
	
	paint = new Paint();
	
	paint.setAlpha(238); // 0 -> 255
	
	canvas.drawBitmap(bitmapButtonTransparent, new Rect(0, 0, bitmapButtonTransparent.getWidth(), bitmapButtonTransparent.getHeight()), rect, paint);
	
	paint = new Paint();
	paint.setTextSize(textSize);
	paint.setAlpha(255);
	paint.setTypeface(Typeface.DEFAULT);
	paint.setColor(Color.rgb(0, 0, 191));
	paint.setDither(true);          
	
	
	Paint paintMini = new Paint();
	paintMini.setTextSize(textSizeAux);
	paintMini.setAlpha(255);
	paintMini.setColor(Color.rgb(0, 0, 0));
	paintMini.setTypeface(Typeface.DEFAULT);
	paintMini.setDither(true);          
	
	float countryWidth = paint.measureText(country);
	float countryXWidth = paintMini.measureText(countryRelacion);	
	
	float countryXPadding1 = 0;
	float countryPadding1 = 0;
	if (align == Paint.Align.LEFT)
	{
		countryXPadding1 = padding;
		countryPadding1  = padding;
	}
	else if (align == Paint.Align.RIGHT)
	{
		countryXPadding1 = width - countryXWidth - padding;
		countryPadding1  = width - countryWidth - padding;
	}
	else if (align == Paint.Align.CENTER)
	{
		countryXPadding1 = (width - countryXWidth) / 2.0f;
		countryPadding1  = (width - countryWidth) / 2.0f;
	}
	
	float xCountry  = countryPadding1 + x;
	float xCountryX = x + countryXPadding1;
	int yText = y + paddingParcial;
	
	canvas.drawText(country, xCountry, yText+textSize, paint);
	canvas.drawText(countryRelacion, xCountryX, y+paddingParcial*2+textSize+textSizeAux, paintMini);
	
	int bandera = textSize + textSizeAux;
	xRecuadro = (int)(xCountry - bandera - bandera/2);
	
	// When the second line starts closer to the edge than the first, the icon is placed relative
	// to it so that it does not overlap the text.
	if (countryXPadding1 < textSize)
	{
		xRecuadro = (int)(xCountryX - bandera - bandera/2);
	}
	
	yRecuadro = yText + paddingParcial + paddingParcial;
	
	
	if (bitmapIcon != null)
	{
		Paint paintIcono = new Paint();    	
		paintIcono.setColor(Color.rgb(0, 0, 0));
		
		rect = new Rect(xRecuadro, yRecuadro, xRecuadro+bandera, yRecuadro+bandera);    
		canvas.drawRect(rect, paintIcono);    	
		
		rect = new Rect(xRecuadro+2, yRecuadro+2, xRecuadro+bandera-2, yRecuadro+bandera-2);
		canvas.drawBitmap(bitmapIcon, new Rect(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight()), rect, null);    
	}	
}

private void drawMapa(Canvas canvas)
{
	drawGrid(canvas);
	
	if (gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS)
	{	
		// Shifts the last finished buffer by how far the centre moved since it was rendered, so
		// the map follows a pan before the worker redraws. For example, rendered at centerX 1000
		// and now at 1020, with screenWidth 500 and zoomWidth 1000, gives −10 px.
		int xTempCanvas = (mapa.tempCenterX-mapa.centerX) * mapa.screenWidth / mapa.zoomWidth;     
        int yTempCanvas = (mapa.tempCenterY-mapa.centerY) * mapa.screenHeight / mapa.zoomHeight;         
		canvas.drawBitmap(bitmapTemp, xTempCanvas, yTempCanvas, null);
	}        	
	
	if (editMode == true)
	{
		if (territori != null)
		{
			drawScore(canvas, null, activity.getResources().getString(R.string.app_name) + " (" + numTerritorisDisponibles+ "/" +territoris.length + ")", territori.getNomComplet(), dpToPixels(300), Paint.Align.CENTER);
		}
		else
		{
			drawScore(canvas, null, activity.getResources().getString(R.string.app_name) + " (" + numTerritorisDisponibles+ "/" +territoris.length + ")", "EditMode", dpToPixels(320), Paint.Align.CENTER);
		}
	}
	else 
	{	
		if (gameMode == MODE_LEARNING)
		{
			Territori territoriCountry = territori;			
			
			if (territori != null)
			{
				// For a subterritory the label below the name comes from its country entry; for a
				// country it is its own capital.
				if (StringUtils.equals(territori.getCode(), territori.getCountryCode(), true) == false)
				{
					territoriCountry = searchTerritoriByCode(territori.getCountryCode());
				}
				
				String name = territori.getNomComplet();
				String countryName;
				
				if (territoriCountry != null)
				{
					countryName = territoriCountry.getCapital();
				}
				else
				{
					countryName = null;
				}	
				
				// Loads the flag on every draw; nextPregunta and the touch handler recycle it when
				// the selection changes.
				territori.loadFlag(activity.getResources());
				
				drawScore3(canvas, territori.getFlagBitmap(), name, countryName, dpToPixels(200));
			}
			else
			{
				drawScore(canvas, null, activity.getResources().getString(GAME_MODE_RESOURCE[gameMode]), activity.getResources().getString(R.string.app_subname), dpToPixels(180), Paint.Align.CENTER);					
			}					
		}
		else if (gameMode == MODE_TRIAL)
		{
			drawScore2(canvas, bitmapIcons[0], NumberToString.toNumber(score)+" ptos", NumberToString.toNumber(time)+" s");
			drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
		}
		else if (gameMode == MODE_CHAMPIONSHIP)
		{
			drawScore2(canvas, bitmapIcons[1], NumberToString.toNumber(getNota(), 2), NumberToString.toNumber(time)+" s");
			drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
		}
		else if (gameMode == MODE_FLAGS)
		{						
			if (territori != null)
			{
				Bitmap flag = null;			
				
				territori.loadFlag(activity.getResources());
				
				flag = territori.getFlagBitmap(); 
					
				if (flag != null)
				{				
					int paddingBorder = dpToPixels(5);
					int border = 2;
					// The flag fills the screen width minus a 5 dp margin, is centred with its
					// aspect kept, and gets a black stroke border.
					int width  = getWidth() - paddingBorder - paddingBorder;
					int height = width * flag.getHeight() / flag.getWidth();
					
	        		int x = (getWidth() - width )/2;
	        		int y = (getHeight() - height )/2;
					
					Paint paint = new Paint();
					paint.setColor(Color.rgb(0, 0, 0));
					paint.setStrokeWidth(dpToPixels(2));
					paint.setStyle(Paint.Style.STROKE);
					
					
					canvas.drawBitmap(flag, new Rect(0, 0, flag.getWidth(), flag.getHeight()), new Rect(x + paddingBorder, y + paddingBorder, x + width - paddingBorder, y + height - paddingBorder), null);
					canvas.drawRect(new Rect(x + paddingBorder - border/2, y + paddingBorder - border/2, x + width - paddingBorder + border/2, y + height - paddingBorder + border/2), paint);
				}
			}	
			
			drawScore2(canvas, bitmapIcons[2], NumberToString.toNumber(getNota(), 2), NumberToString.toNumber(time)+" s");
			drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
		
		}
		else if (gameMode == MODE_MONUMENTS)
		{
			drawScore2(canvas, bitmapIcons[3], NumberToString.toNumber(getNota(), 2), NumberToString.toNumber(time)+" s");
			drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);			
		}		
	}
}

/**
 * Creates one bucket per entry of Territori.TIPUS_NAMES, named with its localised string.
 */
private void initTipusTerritoris()
{	 
	String tipusTerritori = null;
	
	tipusTerritoris = new TipusTerritori[Territori.TIPUS_NAMES.length];
	for (int i = 0; i < Territori.TIPUS_NAMES.length; i++)
	{
		tipusTerritori = getResources().getString(Territori.TIPUS_NAMES[i]);
		tipusTerritoris[i] = new TipusTerritori(tipusTerritori);	
	}
}


/**
 * Any territory whose country code differs from its own code takes the colour of its askable
 * country entry; returns true when a colour changed, so the caller knows to save.
 */
private boolean initColorTerritoris()
{
	Territori territori       = null;
	Territori paisDestino      = null;
	
	String    territoriCodeDestino = null;
	
	boolean saveTerritoris  = false;
	
	for (int i = 0; i < territoris.length; i++)
	{
		territori = territoris[i];
		if (territori != null)
		{
			territoriCodeDestino = territori.getCountryCode();
			if (territoriCodeDestino.equalsIgnoreCase(territori.getCode()) == false)
			{   
				paisDestino = searchTerritoriPreguntableByCode(territoriCodeDestino);
				if (paisDestino != null && territori.getColor() != paisDestino.getColor())
				{
					territori.setColor(paisDestino.getColor());
					saveTerritoris = true;
				}
			}				
		}		
	} 
	
	return saveTerritoris;
}

private void initTerritoris()
{         
	final GameView owner = this;
	
	Thread thread = new Thread(new Runnable() {		
		public void run() {			
	
			initialitzed = false;			
			
			boolean saveTerritoris = false;		 
			
			String    json = null;
			
			
			
			//File to Cache			
			ErrorEx   error = new ErrorEx();
			TextFile file  =  new TextFile();
			
			String fileName = FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.json");
			// The saved copy from an earlier edit session wins; the bundled asset is only read
			// when that file cannot be read.
			file.reset(fileName, error);
			if (error.getError() == null)
			{
				json = file.read(error);
				file.close(error);
			}
			
			setPercent(5);
			
			if (error.getError() != null)
			{
				error.clearErrors();
				
				AssetManager am = activity.getAssets();
				
				try
				{
					json = StreamUtils.inputStreamToString(am.open("territoris.json"), "utf-8", error);
				}
				catch (IOException e)
				{
					
				}
			}				
			
			
			if (json != null)
			{
				try
				{
					territoris = activity.getJson().fromJson(json, Territori[].class);
					setPercent(10);
				}
				catch (JsonSyntaxException e)
				{
					error.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
				}
				catch (JsonIOException e)
				{
					error.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
				}
				catch (IllegalArgumentException e)
				{                               
					error.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
				} 
				catch (RuntimeException e)
				{                               
					error.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
				}  
				catch (Exception e)
				{                               
					error.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
				}  				
			}
			
			// The per-territory progress step spreads 40 percentage points over the slots, taking
			// progress from 10 to 50.
			float percent =  (float)40 / (territoris != null ? territoris.length : MAX_TERRITORIS);			
		
			Territori territori = null;			
			// Recounted from the loaded data, because a second load would otherwise start from the
			// previous count.
			numTerritorisDisponibles = 0; //Reset per si ho surtim amb back pq ja no estarà a zero
			
			if (territoris != null)
			{
				for (int i = 0; i < territoris.length; i++)
				{			
					territori = territoris[i];					
					
					if (territori != null)
					{   
						territori.setOwner(owner);
						territori.setPointsFromString();
						
						// A country-level entry that is not askable loses its code, so code
						// searches and pools skip it.
						if (territori.getCode().equalsIgnoreCase(territori.getCountryCode()) && territori.getDificultat() == Territori.DIFICULTAT_NO_PREGUNTABLE)
						{			
							territori.setCode(null);
						}						
						
						// Invalid or missing colour, type and difficulty get defaults, and a
						// missing difficulty makes the territory not askable.
						if (territori.getColor() == -1  || territori.getColor() >= Territori.COLORS.length)
						{
							territori.setColor(random.nextInt(Territori.COLORS.length));
						}			
						
						if (territori.getTipus() == -1)
						{
							territori.setTipus(Territori.TIPUS_PAIS);
						}			
						
						if (territori.getDificultat() == -1)
						{
							territori.setDificultat(Territori.DIFICULTAT_NO_PREGUNTABLE);
						}			
						
						if (territori.getTipus() >= 0 && territori.getTipus() < tipusTerritoris.length && territori.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE)
						{
							tipusTerritoris[territori.getTipus()].addTerritori(territori);
						}			
						
						
						
						// The flag drawable is found by the resource name "flag_" plus the code; a
						// missing resource gives id 0.
						territori.setFlagId(activity.getResources().getIdentifier("flag_" + territori.getCode(), "drawable", activity.getPackageName()));
					}
					else
					{
						numTerritorisDisponibles++;
					}
					
					addPercent(percent);
				}		
				
				saveTerritoris = saveTerritoris || initColorTerritoris();
			}
			else
			{
				// With no data at all, an empty array of MAX_TERRITORIS slots is created for edit
				// mode.
				territoris = new Territori[MAX_TERRITORIS];

				for (int i = 0; i < territoris.length; i++)
				{			
					territoris[i] = null;
					addPercent(percent);
				}			
			}		
			
			
			setPercent(50);
			initNomTerritorisByLang();
			
			
			// Marked ready before the optional save, so rendering can begin while the files are
			// written.
			initialitzed = true;
			if (saveTerritoris)
			{
				saveTerritoris();
			}		
			
			
			
			setPercent(100);
		}});
	 
	 thread.start();	 
}

/**
 * Localisation takes progress from 50 to 100.
 */
public void initNomTerritorisByLang()
{
	float percent =  (float)50 / territoris.length;
	
	setPercent(50);
	
	for (Territori territori : territoris)
	{
		if (territori != null)
		{				
			initNomTerritoriByLang(territori);
			addPercent(percent);
		}		
	}	
}

public void initNomTerritoriByLang(Territori territori)
{
	if (territori != null)
	{
		String pais     = null;
		String nom      = null;
		String capital  = null;
		String ciutats  = null;
		
		// Name, capital and cities come from string resources keyed by code and by code plus
		// _capital and _cities; a country name is looked up only for subterritories.
		nom = activity.getStringResource(territori.getCode());		
		
		if (StringUtils.equals(territori.getCode(), territori.getCountryCode(), false) == true)
		{
			pais = null;
		}			
		else
		{
			pais = activity.getStringResource(territori.getCountryCode());
		}
		
		
		capital = activity.getStringResource(territori.getCode()+"_capital");				
		ciutats = activity.getStringResource(territori.getCode()+"_cities");
		
		territori.setNom(nom);
		territori.setPais(pais);				
		territori.setCapital(capital);
		territori.setCiutats(ciutats);			
	}		
}

private synchronized void refreshBuffer()
{
	// Synchronized together with the counter check, so at most one worker renders at a time, and
	// nothing renders before loading or sizing has finished.
	if (numThreads == 0 && initialitzed == true && bufferCanvas != null)
	{
		numThreads++;
		
		final GameView owner = this; 
		
		Thread thread = new Thread(new Runnable() {		
	        public void run() {	 
	     		        	 
	        	long iniciTime = System.currentTimeMillis();
	        	
	        	if (gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS)
	        	{
		        	// Works on a clone of the map state, so touches changing the live centre do
		        	// not tear a frame halfway.
		        	Mapa mapaAux = owner.mapa.clone();
		        	
		        	int x = mapaAux.centerX;
		        	int y = mapaAux.centerY;
		        	
		        	numFrames++;
		        		        	
		        	Rect rectZoom = new Rect(x-mapaAux.zoomWidth/2, y-mapaAux.zoomHeight/2, x+mapaAux.zoomWidth/2, y+mapaAux.zoomHeight/2);
		            if (editMode == true)
		            {
		            	// Only edit mode shows the background map image, decoded on first use and
		            	// cropped to the visible rectangle; play modes draw plain sea colour.
		            	if (bitmapMapa == null)
		            	{
		            		bitmapMapa = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mapa);
		            	}    		
		            	if (bitmapMapa != null)
		            	{
		            		bufferCanvas.drawBitmap(bitmapMapa, rectZoom, rectScreen, null);
		            	}
		            	else
		            	{
		            		bufferCanvas.drawColor(Territori.COLOR_MAR);
		            	}
		            }
		            else
		            {
		            	bufferCanvas.drawColor(Territori.COLOR_MAR);
		            }
			        
			        for (Territori territori : territoris)
			        {   
			        	if (territori != null)
			        	{
				        	territori.calcInScreen(mapaAux); 
				        	
				        	boolean focused = focusedTerritoris != null && focusedTerritoris.contains(territori);
				        	
				        	territori.drawTerritori(bufferCanvas, mapaAux, gameMode, editMode, focused);
			        	}
			        }	            
			        
			        if (editMode == true && territoriEdit != null) 
		            {
		            	territoriEdit.drawTerritori(bufferCanvas, mapaAux, gameMode, editMode, true);
		            }
			        
			        // Names are drawn in a second pass so that no territory covers another
			        // territory's label.
			        if (editMode == true || gameMode == MODE_LEARNING)
			        {
			        	for (Territori territori : territoris)
				        {
				        	boolean focused = GameView.this.territori == territori;
			        		
			        		if (territori != null)
				        	{
			        			territori.drawNomTerritori(bufferCanvas,   mapaAux, territori.getNomComplet(), focused); 
				        	}
				        }
			        }
			        
			        // The centre used for this frame is stored with the copy, so drawMapa can
			        // offset the buffer by later movement.
			        owner.mapa.working = true;
			        owner.mapa.tempCenterX = mapaAux.centerX;
			        owner.mapa.tempCenterY = mapaAux.centerY;
			        tempCanvas.drawBitmap(bufferBitmap, 0, 0, null);
			        owner.mapa.working = false;
	        	}       
	        	
	        	long terminiTime = System.currentTimeMillis() - iniciTime;
	        	
	        	if (terminiTime < minRefreshTime)
	        	{
	        		minRefreshTime = terminiTime;
	        	}
	        	
	        	if (terminiTime > maxRefreshTime)
        		{
	        		maxRefreshTime = terminiTime;
        		}
	        	
	        	log = "Time: " +  minRefreshTime + ":" + maxRefreshTime + " --> Threads: " + numThreads;
	        	
	        	// The request is cleared before the repaint; a request that arrives during the
	        	// render is lost unless it is set again.
	        	needRefresh = false;
	        	refresh();
	        	
	        	numThreads--;
		   }}); 
		
        thread.start();
	}	
}

public void stop()
{
	timer.stop();
	timerSegons.stop();
}

public void start()
{
	// Fast 10 ms animation tick and 1 s game clock, both calling onTimer on this view.
	timer.start(this, TIMER_SPEED);	
	timerSegons.start(this, 1000);
}

public void cancelNewTerritori()
{
	territoriEdit = null;
}

public int getAlfa()
{
	return alfa;
}

public int getGameMode()
{
	return gameMode;
}

public int getMaxPossibleScore()
{
	return maxPossibleScore;
}

public float getPercent()
{
	return percent;
}

public Pregunta getPregunta()
{
	return pregunta;
}

public int getScore()
{
	return score;
}

public Territori getTerritori()
{
	return territori;
}

public Territori[] getTerritoris()
{
	return territoris;
}

public int getTime()
{
	return time;
}

/**
 * True only when the last computed focus increments were zero, not when the animation has
 * finished.
 */
public boolean isCentered()
{
	return incrX == 0 && incrY == 0;
}

public boolean isChampionshipGameMode()
{
	return gameMode == MODE_CHAMPIONSHIP; 
}

public boolean isCreatingTerritori()
{
	return territoriEdit != null;
}

public boolean isEditMode()
{
	return editMode;
}

public boolean isEditingCenter()
{
	return centerBuf != null;
}

public boolean isFlagsGameMode()
{
	return gameMode == MODE_FLAGS; 
}

public boolean isFocusedTerritori()
{
	return territori != null;
}

public boolean isInitialitzated()
{
	return initialitzed;
}

public boolean isLearningGameMode()
{
	return gameMode == MODE_LEARNING;
}

public boolean isMonumentsGameMode()
{
	return gameMode == MODE_MONUMENTS;
}

public boolean isTrialGameMode()
{
	return gameMode == MODE_TRIAL; 
}

public void setEditMode(boolean editMode)
{
	this.editMode = editMode;
}

/**
 * Must follow setGameMode for the first question to be asked and the clock to run.
 */
public void startGame()
{
	playing = true;
}

public void stopGame()
{
	playing = false;
}
}

/*
 * Models one map region (country, territory, state, sea, lake, island or ocean) as a polygon of
 * bitmap-space points, together with its names, codes, category, difficulty and fill colour. The
 * outline is stored in two forms that the editing methods keep in step: the Polygon in area and
 * the space-separated pointsStr text, which setPointsFromString turns back into a Polygon. Each
 * change to the shape recomputes the bounding corners through calcRectArea, and
 * getTerritoriCenter, getTerritoriWidth, calcInScreen and clone all rely on those corners. Drawing
 * works in two passes over a Mapa: calcInScreen decides visibility, then drawTerritori fills and
 * outlines the shape and drawNomTerritori writes its label.
 */
package com.selnolor.worldquiz3.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import cat.lib.geometry.Line;
import cat.lib.geometry.Point;
import cat.lib.geometry.Polygon;
import cat.lib.strings.ParamsList;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.worldquiz3.GameView;
import com.selnolor.worldquiz3.R;
import com.google.gson.annotations.Expose;

import java.util.Random;

public class Territori {

	public static final int TIPUS_PAIS = 0;
	public static final int TIPUS_TERRITORI = 1;
	public static final int TIPUS_ESTAT = 2;
	public static final int TIPUS_MAR = 3;
	public static final int TIPUS_LLAC= 4;
	public static final int TIPUS_ILLA = 5;
	public static final int TIPUS_OCEA = 6;

	/**
	 * Both arrays are indexed by a TIPUS_ value, so their order must match the constants 0 to 6
	 * above.
	 */
	public static final int[] TIPUS_NAMES = {R.string.tipusPais, R.string.tipusTerritori, R.string.tipusEstat, R.string.tipusMar, R.string.tipusLago, R.string.tipusIsla, R.string.tipusOceano};
	public static final int[] PREGUNTA_TIPUS_NAMES = {R.string.preguntaPais, R.string.preguntaTerritori, R.string.preguntaEstat, R.string.preguntaMar, R.string.preguntaLago, R.string.preguntaIsla, R.string.preguntaOceano};

	public static final int CONTINENT_AMERICA_NORD = 0;
	public static final int CONTINENT_AMERICA_CENTRAL = 1;
	public static final int CONTINENT_AMERICA_SUD = 2;
	public static final int CONTINENT_EUROPA_OEST = 3;
	public static final int CONTINENT_AFRICA_NORD = 4;
	public static final int CONTINENT_ASIA = 5;
	public static final int CONTINENT_OCEANIA = 6;
	public static final int CONTINENT_EUROPA_EST = 7;
	public static final int CONTINENT_PROXIM_ORIENT = 8;
	public static final int CONTINENT_AFRICA_SUD = 9;

	/**
	 * Indexed by a CONTINENT_ value, so entry order must follow the constants 0 to 9.
	 */
	public static final int[] CONTINENT_NAMES = {R.string.continentAmericaNord, R.string.continentCentreAmerica, R.string.continentSudamèrica,
		R.string.continentEuropa, R.string.continentAfricaNord, R.string.continentAsia, R.string.continentOceania,
		R.string.continentEuropaEst, R.string.continentProximOrient, R.string.continentAfricaSubsahariana};

	public static final int DIFICULTAT_MOLT_FACIL = 0;
	public static final int DIFICULTAT_FACIL = 1;
	public static final int DIFICULTAT_NORMAL = 2;
	public static final int DIFICULTAT_DIFICIL = 3;
	public static final int DIFICULTAT_MOLT_DIFICIL = 4;
	public static final int DIFICULTAT_NO_PREGUNTABLE = 5;

	/**
	 * Indexed by a DIFICULTAT_ value, with DIFICULTAT_NO_PREGUNTABLE as the last entry at index 5.
	 */
	public static final int[] DIFFICULTY_NAMES = {R.string.dificultatVeryEasy, R.string.dificultatEasy, R.string.dificultatNormal, R.string.dificultatDifficult, R.string.dificultatExtrem, R.string.dificultatNoPreguntable};

	public static final int COLOR_MAR = Color.rgb(187, 221, 255);
	public static final int COLOR_MAR_FOCUSED = Color.rgb(102, 153, 204);

	public static final int COLOR_TERRA = Color.rgb(221, 232, 201);
	public static final int COLOR_TERRA_FOCUSED = Color.rgb(138, 0, 0);

	public static final int COLOR_COSTA = Color.rgb(68, 68, 191);

	public static final int COLOR_GRAY = Color.rgb(224, 232, 217);

	/**
	 * The color field is an index into this table; a value outside 0..12, such as the default -1,
	 * makes drawTerritori fall back to COLOR_TERRA.
	 */
	public static final int[] COLORS = { //Color de cada nacio
		Color.rgb(191, 234, 191), Color.rgb(191, 255, 191), Color.rgb(234, 191, 191),
		Color.rgb(234, 191, 255), Color.rgb(234, 234, 191), Color.rgb(234, 255, 191),
		Color.rgb(234, 255, 234), Color.rgb(255, 191, 191), Color.rgb(255, 234, 191),
		Color.rgb(255, 234, 234), Color.rgb(255, 234, 255), Color.rgb(255, 255, 191),
		Color.rgb(255, 255, 234),
	};

	/**
	 * Needed only for the alpha of the focus overlay in drawTerritori; the no-argument constructor
	 * leaves it null, so setOwner must be called before drawing with focus.
	 */
	private GameView owner = null;

	@Expose
	private String code = null;
	@Expose
	private String countryCode = null;
	private String nom = null;
	private String pais = null;
	private String capital = null;
	private String ciutats = null;
	@Expose
	private int continent = -1;

	@Expose
	private int tipus = -1;
	@Expose
	private int dificultat = -1;

	/**
	 * Text form of the outline, one "x,y" pair per point with a space after each, e.g. "10,20
	 * 30,40 ".
	 */
	@Expose
	private String pointsStr = "";

	/**
	 * A value of -1 means no label centre has been set, and getTerritoriCenter then uses the
	 * middle of the bounding box.
	 */
	@Expose
	private int centerX = -1;
	@Expose
	private int centerY = -1;

	@Expose
	private int color = -1;

	private int flagId = 0;
	private Bitmap flagBitmap = null;

	// Area i posicions
	private Point topLeft = null;
	private Point bottomRight = null;
	private Polygon area = null;

	// Edicio
	private int focusedPointIndex = -1;
	private Point focusedPoint = null;
	private boolean editing = false;

	// Visibilitat
	private boolean inScreen = false;

	//Jugabilitat
	public boolean correcte = false;
	/**
	 * Lazily filled from ciutats by getCiutatRandom and reset to null by setCiutats, so it always
	 * reflects the latest list.
	 */
	public String ciutatsTABLE[] = null;

	/**
	 * Constructor de l'objecte
	 */
	public Territori() {
		// Starts with an empty polygon and inScreen left false, so nothing is drawn until
		// calcInScreen marks it visible.
		Point p[] = {};
		area = new Polygon(p);
	}

	public Territori(GameView owner) { // Constructor

		this.owner = owner;
		Point p[] = {};
		area = new Polygon(p);
		this.inScreen = true;
	}

	/**
	 * Crea un clone d'un territori
	 */
	@Override
	public Territori clone() {

		// Going through the owner constructor gives the copy inScreen = true; flag data, focus,
		// editing state, correcte and the cached city table are not copied.
		Territori nou = new Territori(this.owner);
		nou.nom = nom;
		nou.code = code;
		nou.countryCode = countryCode;
		nou.pais = pais;
		nou.capital = capital;
		nou.ciutats = ciutats;
		nou.tipus = tipus;
		nou.continent = continent;
		nou.color = color;
		nou.dificultat = dificultat;
		nou.pointsStr = pointsStr;
		nou.centerX = centerX;
		nou.centerY = centerY;

		// Points are copied one by one so that later edits to the clone's outline leave this
		// territory's polygon untouched.
		int nPunts = area.getPoints().length;
		Point[] punts = new Point[nPunts];
		for (int i = 0; i < nPunts; i++)
			punts[i] = new Point(area.getPoints()[i].getX(), area.getPoints()[i].getY());
		nou.area = new Polygon(punts);

		// Throws if calcRectArea has never run, because the corners would still be null.
		nou.topLeft = new Point(topLeft.getX(), topLeft.getY());
		nou.bottomRight = new Point(bottomRight.getX(), bottomRight.getY());

		return nou;
	}

	// ==========================================================================================
	// Getters
	// ==========================================================================================

	public String getCode() {

		return StringUtils.notNull(code);
	}
	public String getCountryCode() {

		return StringUtils.notNull(countryCode);
	}

	public String getNom() {

		return StringUtils.notNull(nom);
	}

	public String getPais() {

		return StringUtils.notNull(pais);
	}

	public String getCapital() {

		return StringUtils.notNull(capital);
	}

	public String getCiutats() {

		return StringUtils.notNull(ciutats);
	}

	public int getNumPoints() {

		// Also covers the state after dispose or clear, where area is null.
		if (area == null || area.getPoints() == null)
			return 0;
		else
			return area.getPoints().length;
	}

	public String getNomComplet() {

		// If nom is empty the result is pais alone, which may be null; otherwise the country is
		// appended in brackets, e.g. nom "Girona" with pais "Catalunya" gives "Girona
		// (Catalunya)".
		String fullName = nom;
		if (StringUtils.isEmpty(fullName)) fullName = pais;
		else if (StringUtils.isNotEmpty(pais)) fullName += " (" + pais + ")";
		return fullName;
	}

	public String getCiutatRandom() {

		// The capital is the fallback result whenever the city list is empty.
		String ciutat = capital;

		//Convertir string amb ciutats en array de ciutats
		if (ciutatsTABLE == null && StringUtils.isNotEmpty(ciutats)) {
			// Each comma-separated entry is passed through StringUtils.blank, so "Vic, Olot"
			// yields two entries.
			ciutatsTABLE = ciutats.split(",");
			for (int i=0; i < ciutatsTABLE.length; i++)
				ciutatsTABLE[i] = StringUtils.blank(ciutatsTABLE[i]);
		}
		if (ciutatsTABLE != null) {
			// A new Random is created on every call, and each entry of the table is equally likely
			// to be picked.
			Random r = new Random();
			int index = r.nextInt(ciutatsTABLE.length);
			ciutat = ciutatsTABLE[index];
		}

		return ciutat;
	}

	// ==========================================================================================
	// Setters
	// ==========================================================================================

	public void setNom(String nouNom) {

		nom = StringUtils.notNull(nouNom);
	}

	public void setCode(String c) {

		code = StringUtils.notNull(c);
	}

	public void setCountryCode(String c) {

		countryCode = StringUtils.notNull(c);
	}

	public void setPais(String pais) {

		this.pais = StringUtils.notNull(pais);
	}

	public void setCapital(String capital) {

		this.capital = StringUtils.notNull(capital);
	}

	public void setCiutats(String ciutats) {

		this.ciutats = StringUtils.notNull(ciutats);
		// Drops the cached split so that the next getCiutatRandom call re-parses the new list.
		ciutatsTABLE = null;
	}

	// ==========================================================================================
	// Gestio de posicions del territori
	// ==========================================================================================

	public void setCenter(Point center) {

		// Coordinates are truncated to int, because the centre is stored as whole numbers.
		centerX = (int) center.getX();
		centerY = (int) center.getY();
	}

	public void setFocusedPoint(int numPunt) {

		// An index outside the point range clears the selection instead of throwing.
		if (numPunt >= 0 && numPunt < area.getPoints().length) {
			focusedPointIndex = numPunt;
			focusedPoint = area.getPoints()[numPunt];
		} else {
			focusedPointIndex = -1;
			focusedPoint = null;
		}
	}

	private String getPointsAsString() {
		// Coordinates are truncated, so a point at (12.7, 5.2) is written as "12,5 ", always
		// followed by a space; setPointsFromString reads this format back.
		StringBuilder pointsString = new StringBuilder();

		Point[] points = area.getPoints();

		for (int i = 0; i < points.length; i++)
			pointsString.append((int) points[i].getX() + "," + (int) points[i].getY() + " ");

		return pointsString.toString();
	}

	/**
	 * Comprova si un punt es comu a la zona de dos territoris
	 * 
	 * @param altreTerritori
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean searchUnio(Territori altreTerritori) {

		// Compares every pair of points with intEqual and stops at the first match, so the cost is
		// up to n × m comparisons.
		boolean trobat = false;
		Point[] original = area.getPoints(), segon = altreTerritori.area.getPoints();
		for (int i = 0; !trobat && i < original.length; i++)
			for (int j = 0; !trobat && j < segon.length; j++)
				trobat = original[i].intEqual(segon[j]);

		return trobat;
	}

	/**
	 * Calcula l'area del rectangle que conte la zona
	 */
	private void calcRectArea() {

		// Uses the start point of each line as a vertex when looking for the extremes.
		Line punts[] = area.getLines();

		// Calcul punts extrems
		int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
		int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
		if (punts != null) {
			for (int i = 0; i < punts.length; i++) {
				int x = (int) punts[i].getX1();
				int y = (int) punts[i].getY1();
				if (x < left) left = x;
				if (x > right) right = x;
				if (y < top) top = y;
				if (y > bottom) bottom = y;
			}
		}
		// The topLeft corner takes the largest y and bottomRight the smallest; getTerritoriCenter
		// still averages them to the middle, (top + bottom) / 2.
		topLeft = new Point(left, bottom);
		bottomRight = new Point(right, top);
	}

	/**
	 * Carrega la bandera del territori des d'un recurs
	 */
	public void loadFlag(Resources resources) {

		// Decodes only once; after recycleFlag, the next call decodes the bitmap again.
		if (flagId != 0 && flagBitmap == null) flagBitmap = BitmapFactory.decodeResource(resources, flagId);
	}

	public void recycleFlag() {

		// Frees the bitmap's native memory; the field is then nulled so that getFlagBitmap never
		// returns a recycled bitmap.
		if (flagBitmap != null) flagBitmap.recycle();
		flagBitmap = null;
	}
	
	/**
	 * Passa al color seguent de la llista, tornant al primer al final
	 */
	public void nextColor() {
		
		// Wraps around: 12 goes to 0, and the unset value -1 also becomes 0.
		color++;
		if (color >= COLORS.length) color = 0;
	}

	// ==========================================================================================
	//
	// Dibuix i Edicio
	//
	// ==========================================================================================

	public void edit() { // Edita el punt

		// With no point selected, editing starts on the first vertex.
		if (focusedPoint == null) setFocusedPoint(0);
		editing = true;
	}

	/**
	 * El punt p acaba de tocar el territori?
	 * 
	 * @param p
	 */
	public boolean onTouch(Point p) {

		// Hit testing is done entirely by Polygon.pointInPolygon, so p must be in the same
		// coordinates as the stored points.
		return area.pointInPolygon(p);
	}

	public void addPoint(Point p) {

		// The new point goes at the end of the array; only the index is set to it, while
		// focusedPoint keeps its previous object.
		Point[] oldPoints = area.getPoints();
		int index = oldPoints.length;
		Point[] newPoints = new Point[index + 1];
		System.arraycopy(oldPoints, 0, newPoints, 0, oldPoints.length);
		focusedPointIndex = index;
		newPoints[index] = p;
		area = new Polygon(newPoints);
		// Bounds and text form are both refreshed so they match the grown outline.
		calcRectArea();
		setPointsStr(getPointsAsString());
	}

	/**
	 * Mou el punt seleccionat a una posicio nova
	 * 
	 * @param newPos The new position
	 */
	public void movePoint(Point newPos) {

		// Does nothing when no valid point is selected.
		if (focusedPointIndex >= 0 && focusedPointIndex < area.getPoints().length) {
			Point[] neoPunts = area.getPoints();

			neoPunts[focusedPointIndex] = newPos;
			area = new Polygon(neoPunts);
			// Re-reads the point from the rebuilt polygon so focusedPoint matches what is now
			// stored at that index.
			focusedPoint = area.getPoints()[focusedPointIndex];
			setPointsStr(getPointsAsString());
			calcRectArea();
		}
	}

	/**
	 * Tranforma l'string de punts en un array de punts
	 */
	public void setPointsFromString() {

		// Splits on spaces, and each entry is split on a comma into x and y, which reverses
		// getPointsAsString; the trailing space in "10,20 30,40 " still gives the two points its
		// entries contain.
		ParamsList paramlist = new ParamsList(pointsStr, ' ');
		Point[] punts = new Point[paramlist.paramCount()];
		for (int i = 0; i < paramlist.paramCount(); i++) {
			String parell = paramlist.getParam(i);
			String strX = StringUtils.getParam(parell, ',', 0);
			String strY = StringUtils.getParam(parell, ',', 1);
			int x = StringToNumber.intValue(strX);
			int y = StringToNumber.intValue(strY);
			punts[i] = new Point(x, y);
		}
		area = new Polygon(punts);
		calcRectArea();
	}

	/**
	 * Ens diu quin és el punt mes proxim
	 * 
	 * @param p
	 */
	public int detectPuntMesProper(Point p) {

		// Distances are truncated to int and only a strictly smaller one replaces the best, so on
		// a tie the lower index wins; with no points the result is -1.
		int mesPetitaDistancia = Integer.MAX_VALUE;
		int index = -1;

		Point[] punts = area.getPoints();
		for (int i = 0; i < punts.length; i++) {
			int distancia = (int) p.distance(punts[i]);
			if (distancia < mesPetitaDistancia) {
				mesPetitaDistancia = distancia;
				index = i;
			}
		}
		return index;
	}

	/**
	 * Elimina el punt amb el index.
	 * 
	 * @param index
	 */
	public void deletePoint(int index) {

		Point[] oldPoints = area.getPoints();
		// A polygon is never reduced below three points, and an index out of range is ignored.
		if (oldPoints.length > 3 && index >= 0 && index < oldPoints.length) {

			Point[] newPoints = new Point[oldPoints.length - 1];

			// Copiem tota la resta
			for (int i = 0; i < index; i++)
				newPoints[i] = oldPoints[i];
			for (int i = index + 1; i < oldPoints.length; i++)
				newPoints[i - 1] = oldPoints[i];

			area = new Polygon(newPoints);
			setPointsStr(getPointsAsString());

			// Deleting a point before the selection moves the selection down one place so it stays
			// on the same vertex.
			if (index < focusedPointIndex) setFocusedPoint(focusedPointIndex - 1);
			// Si el punt seleccionat queda fora del nou rang
			if (focusedPointIndex >= newPoints.length) setFocusedPoint(0);
		}
		// Runs even when nothing was deleted, which just recomputes the same bounds.
		calcRectArea();
	}

	/**
	 * Inserta un punt en la posicio index (just despres)
	 * 
	 * @param index
	 */
	public void insertPoint(int index) {

		Point[] oldPoints = area.getPoints();
		// Needs at least two points, because the new one is derived from two neighbours.
		if (index >= 0 && index < oldPoints.length && oldPoints.length > 1) {

			// There is no wrap-around from the last point to the first: for 4 points and index 3
			// the index becomes 2, and the new point is placed at position 3, between the old
			// points 2 and 3.
			if (index == oldPoints.length - 1) index--;

			Point[] newPoints = new Point[oldPoints.length + 1];

			// Copiem tots els fins al punt d'insercio
			for (int i = 0; i <= index; i++)
				newPoints[i] = oldPoints[i];
			// The new vertex is the point that getEquidistantPoint returns for the two neighbours
			// at index and index + 1.
			newPoints[index + 1] = oldPoints[index].getEquidistantPoint(oldPoints[index + 1]);

			// Copiem els punts restants
			for (int i = index + 1; i < oldPoints.length; i++)
				newPoints[i + 1] = oldPoints[i];

			area = new Polygon(newPoints);
			setPointsStr(getPointsAsString());

			// Senyalem el punt inserit com el punt sel·leccionat
			setFocusedPoint(index + 1);
			calcRectArea();
		}
	}

	public void calcInScreen(Mapa m) {

		// Converts the bitmap-space corners to screen space with the Mapa transform and tests them
		// against the screen size; it must be called again after the map moves or zooms, because
		// drawTerritori and drawNomTerritori skip a territory while inScreen is false.
		Point newTopLeft = m.bitmapToScreen(topLeft);
		Point newBottomRight = m.bitmapToScreen(bottomRight);

		if (newTopLeft.getY() < 0 || newBottomRight.getX() < 0 || newTopLeft.getX() > m.screenWidth || newBottomRight.getY() > m.screenHeight) inScreen = false;
		else inScreen = true;
	}

	/**
	 * Dibuixem el territori
	 * 
	 * @param canvas
	 * @param allGray
	 * @param sel
	 * @param focus
	 */
	public void drawTerritori(Canvas canvas, Mapa m, int allGray, boolean sel, boolean focus) {

		int lineWidth = 1, fillColor;
		boolean dibuixaCosta1px = false, pintarBlanc = false;
		// Mar o ocea
		if (tipus == TIPUS_MAR || tipus == TIPUS_OCEA) {
			dibuixaCosta1px = true;
			pintarBlanc = true;
		}
		if (sel) dibuixaCosta1px = false;
		if (sel || focus) pintarBlanc = false;

		Line punts[] = area.getLines();

		// Past this check, at least one line is required, because the path starts at punts[0].
		if (punts == null || inScreen == false || pintarBlanc == true) return;

		Path p = new Path();
		p.reset();
		Point pointInicial = m.bitmapToScreen(punts[0].getX1(), punts[0].getY1());
		p.moveTo((int) pointInicial.getX(), (int) pointInicial.getY());
		for (int i = 1; i < punts.length; i++) {
			Point point = m.bitmapToScreen(punts[i].getX1(), punts[i].getY1());
			p.lineTo((int) point.getX(), (int) point.getY());
		}
		// Tanquem el poligon amb el primer punt
		p.lineTo((int) pointInicial.getX(), (int) pointInicial.getY());

		// Water types always use the sea colour; land uses its palette entry, or grey when allGray
		// is non-zero and it is not selected.
		if (tipus == TIPUS_LLAC || tipus == TIPUS_MAR || tipus == TIPUS_OCEA) { // Llac
			fillColor = COLOR_MAR;
		} else {//Terra
			if (color < 0 || color >= COLORS.length) fillColor = COLOR_TERRA;
			else {
				fillColor = COLORS[color];
				// Tots els colors en gris?
				if (allGray != 0 && sel == false) fillColor = COLOR_GRAY;
			}
		}
		// A selected territory signals missing data: red when both codes are empty, black when it
		// can be asked about but has no name.
		if (sel) { // Cal modificar el color
			if (StringUtils.isEmpty(code) && StringUtils.isEmpty(countryCode)) fillColor = Color.RED;
			else if (dificultat != DIFICULTAT_NO_PREGUNTABLE && StringUtils.isEmpty(nom)) fillColor = Color.BLACK;
		}

		// The stroke is 2 px below a zoom width of 200, otherwise 1 px, scaled by screen density;
		// it only takes effect in the later stroke pass.
		if (m.zoomWidth < 200) lineWidth = 2;

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setColor(fillColor);
		paint.setAlpha(255);
		// A selected territory is drawn partly transparent (170 of 255).
		if (sel) paint.setAlpha(170);
		paint.setStrokeWidth(lineWidth * m.densitat);
		canvas.drawPath(p, paint);

		if (focus) {
			int focusColor = (tipus == TIPUS_LLAC || tipus == TIPUS_MAR || tipus == TIPUS_OCEA) ? COLOR_MAR_FOCUSED : COLOR_TERRA_FOCUSED;
			Paint focusPaint = new Paint();
			focusPaint.setStyle(Paint.Style.FILL);
			focusPaint.setDither(true);
			focusPaint.setAntiAlias(true);
			focusPaint.setColor(focusColor);
			// The overlay alpha comes from the owning GameView, so owner must be set here.
			focusPaint.setAlpha(owner.getAlfa());
			canvas.drawPath(p, focusPaint);
		}

		// The coast outline is skipped only for sea or ocean that is not selected; of those, only
		// focused ones get this far.
		if (!dibuixaCosta1px) {
			paint.setColor(COLOR_COSTA);
			if (sel) paint.setColor(COLOR_COSTA);	
			if (sel && focus) paint.setColor(Color.rgb(191, 255, 255));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(p, paint);

			// Dibuixem els punts de la zona seleccionada
			if (sel && focus) {
				Paint cuadrat = new Paint();
				for (int i = 0; i < punts.length; i++) {

					Point pointInicial2 = m.bitmapToScreen(punts[i].getX1(), punts[i].getY1());
					if (focus) {
						// Each vertex is marked by a 10×10 px square centred on it; the selected
						// vertex is magenta and the rest are white.
						Rect myRect = new Rect((int) (pointInicial2.getX() - 5), (int) (pointInicial2.getY() - 5), (int) (pointInicial2.getX() + 5), (int) (pointInicial2.getY() + 5));
						cuadrat.setColor(Color.WHITE);

						if (i == focusedPointIndex) cuadrat.setColor(Color.MAGENTA);
						canvas.drawRect(myRect, cuadrat);
					}
				}
			}
		}

		if (sel && focus) { // Centre de la zona selecionada
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setColor(Color.rgb(191, 0, 0));
			// The red dot marks the label centre, so it shows either the stored centre or the
			// middle of the bounding box.
			Point pointInicial2 = m.bitmapToScreen(getTerritoriCenter());
			canvas.drawCircle((float) pointInicial2.getX(), (float) pointInicial2.getY(), 8.0f, paint);
		}
	}

	/**
	 * Dibuixa el nom del territori centrat en el centre real
	 * 
	 * @param canvas
	 * @param nom
	 */
	public void drawNomTerritori(Canvas canvas, Mapa m, String nom, boolean amagatPerMida) {

		if (nom == null || nom.length() <= 0 || inScreen == false) return;

		// The territory's bounding-box width is converted to screen pixels; labels are drawn only
		// if this is over 100 px, unless amagatPerMida forces them.
		int width = (int) m.bitmapToScreen(getTerritoriWidth());

		// Territori mes gran de 100px
		if (width > 100 || amagatPerMida == true) {

			// Mida de la lletra segons el zoom
			int diferencialPerAlçadaLletra = (100 - (m.zoomWidth * 100 / m.screenWidth)) / 15;
			int alçadaLletra = (int) ((15 + diferencialPerAlçadaLletra) * m.densitat);

			if (tipus == TIPUS_PAIS) {
				alçadaLletra = (int) ((18 + diferencialPerAlçadaLletra) * m.densitat);
			}

			Paint paint = new Paint();
			// First pass: a light, nearly opaque outline stroke that acts as a halo behind the
			// text.
			paint.setColor(Color.argb(238, 238, 238, 238));
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2 * m.densitat);
			paint.setTextSize(alçadaLletra);
			int amplePixels = (int) paint.measureText(nom);

			// The label is drawn only if its measured width fits inside the territory, unless
			// amagatPerMida forces it.
			if (amplePixels < width || amagatPerMida) {

				Point centrePantalla = m.bitmapToScreen(getTerritoriCenter());
				canvas.drawText(nom, ((int) centrePantalla.getX() - (amplePixels / 2)), (int) centrePantalla.getY(), paint);

				// Second pass: the filled text on top, dark grey on land and coast blue on water.
				paint.setColor(Color.DKGRAY);
				if (tipus == TIPUS_LLAC || tipus == TIPUS_MAR || tipus == TIPUS_OCEA) paint.setColor(COLOR_COSTA);
				paint.setStrokeWidth(1 * m.densitat);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(nom, ((int) centrePantalla.getX() - (amplePixels / 2)), (int) centrePantalla.getY(), paint);
			}
		}
	}

	// ==========================================================================================
	//
	// Getters / Setters
	//
	// ==========================================================================================

	// Posicions i area

	public Point getTerritoriCenter() { // Coordenada X,Y del centre del territori

		// -1 in centerX means no explicit centre; the midpoint of the corners from calcRectArea is
		// used instead.
		if (centerX == -1) {
			double width = bottomRight.getX() - topLeft.getX();
			double height = bottomRight.getY() - topLeft.getY();
			return new Point(topLeft.getX() + width / 2, topLeft.getY() + height / 2);
		} else return new Point(centerX, centerY);
	}

	/**
	 * Always the bounding-box middle, ignoring any stored centerX and centerY.
	 */
	public Point getTerritoriAreaCenter() { // Coordenada X,Y del centre del territori

		double width = bottomRight.getX() - topLeft.getX();
		double height = bottomRight.getY() - topLeft.getY();
		return new Point(topLeft.getX() + width / 2, topLeft.getY() + height / 2);
	}

	public int getTerritoriWidth() { // Amplada del territori

		// In bitmap units, truncated to int.
		return (int) (bottomRight.getX() - topLeft.getX());
	}

	// Destructors

	public void dispose() {

		// Unlike clear, this also resets the numeric fields to -1 and releases the polygon; in
		// both cases the object must not be drawn or edited afterwards, since area is null.
		nom = null;
		pais = null;
		capital = null;
		ciutats = null;
		code = null;
		countryCode = null;
		continent = -1;
		tipus = -1;
		dificultat = -1;
		pointsStr = null;
		topLeft = null;
		bottomRight = null;
		area.dispose();
		area = null;
		focusedPoint = null;
	}

	public void clear() {

		// Only references are dropped; continent, tipus, dificultat and the centre keep their
		// values.
		nom = null;
		pais = null;
		code = null;
		countryCode = null;
		capital = null;
		ciutats = null;
		pointsStr = null;
		area = null;
		focusedPoint = null;
		topLeft = null;
		bottomRight = null;
	}
	// Getters

	public Point getBottomRight() {

		return bottomRight;
	}

	public int getColor() {

		return color;
	}

	public int getContinent() {

		return continent;
	}

	public int getDificultat() {

		return dificultat;
	}

	public Bitmap getFlagBitmap() {

		return flagBitmap;
	}

	public int getFlagId() {

		return flagId;
	}

	public Point getFocusedPoint() {

		return focusedPoint;
	}

	public int getFocusedPointIndex() {

		return focusedPointIndex;
	}

	public String getPointsStr() {

		return pointsStr;
	}

	public int getTipus() {

		return tipus;
	}

	public Point getTopLeft() {

		return topLeft;
	}

	public boolean haveFlag() {

		return flagId != 0;
	}

	public boolean isEditing() {

		return editing;
	}

	// Setters

	public void setCenter(int x, int y) {
		
		centerX = x;
		centerY = y;
	}
	public void setColor(int color) {
		
		this.color = color;
	}

	public void setContinent(int continent) {

		this.continent = continent;
	}

	public void setDificultat(int dificultat) {

		this.dificultat = dificultat;
	}

	public void setEditing(boolean editing) {

		this.editing = editing;
	}

	public void setFlagId(int flagId) {

		this.flagId = flagId;
	}

	public void setOwner(GameView owner) {

		this.owner = owner;
	}

	/**
	 * Only stores the text; setPointsFromString must be called to rebuild the polygon from it.
	 */
	public void setPointsStr(String pointsAsString) {

		this.pointsStr = pointsAsString;
	}

	public void setTipus(int tipus) {

		this.tipus = tipus;
	}

	@Override
	public String toString() {

		// Returns nom unchanged, which can be null, unlike getNom.
		return nom;
	}
}

package com.selnolor.worldquiz3.classes;

/**
 * Una pregunta del joc amb les seves respostes
 */
public class Pregunta {

	private static final int TIPUS_NOM_PAIS = 0;
	private static final int TIPUS_NOM_CAPITAL = 1;
	private static final int TIPUS_NOM_CIUTAT = 2;
	private static final int TIPUS_BANDERA = 3;

	private static final int MAX_RESPOSTES = 4;

	/**
	 * Indexed by game mode. Indexes 0 to 3 are the points of a right answer after that many wrong
	 * picks; index 4 is what every 10 seconds on the same question adds (a cost). A perfect
	 * championship (50 questions at index 0) gives a grade of 10.
	 */
	public static final int[][] SCORE = {
		{0, 0, 0, 0, 0},	// Aprenentatge
		{4, 2, 1, 0, 0},	// Contrarellotge
		{10, 5, 2, 0, -1},	// Campionat
		{10, 5, 2, 0, -1},	// Banderes
		{10, 5, 2, 0, -1},	// Monuments
	};

	private int tipusPregunta = TIPUS_NOM_PAIS;
	private String pregunta = null;
	private String[] respostes = new String[MAX_RESPOSTES];
	private boolean[] correctes = new boolean[MAX_RESPOSTES];
	private int intents = 0;

	public void setTipusPregunta(int tipus) {

		tipusPregunta = tipus;
	}

	public boolean isTipusNomPais() {

		return tipusPregunta == TIPUS_NOM_PAIS;
	}

	public boolean isTipusNomCapital() {

		return tipusPregunta == TIPUS_NOM_CAPITAL;
	}

	public boolean isTipusNomCiutat() {

		return tipusPregunta == TIPUS_NOM_CIUTAT;
	}

	public boolean isTipusBandera() {

		return tipusPregunta == TIPUS_BANDERA;
	}

	public void setPregunta(Territori territori, String text) {

		pregunta = text;
	}

	public String getPregunta() {

		return pregunta;
	}

	public void setResposta(Territori territori, String text, int index, boolean correcte) {

		if (index >= 0 && index < MAX_RESPOSTES) {
			respostes[index] = text;
			correctes[index] = correcte;
		}
	}

	public String getResposta(int index) {

		return index >= 0 && index < MAX_RESPOSTES ? respostes[index] : null;
	}

	/**
	 * Una resposta erronia compta un intent
	 */
	public boolean isCorrecte(int index) {

		boolean correcte = index >= 0 && index < MAX_RESPOSTES && correctes[index];
		if (!correcte) intents++;
		return correcte;
	}

	public boolean isPrimerIntent() {

		return intents == 0;
	}

	public int getScore(int gameMode) {

		return SCORE[gameMode][Math.min(intents, 3)];
	}
}

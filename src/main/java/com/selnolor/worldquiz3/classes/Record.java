/*
 * One leaderboard line exchanged with the records server through Gson. posicio has no setter, so
 * only deserialization fills it.
 */
package com.selnolor.worldquiz3.classes;

import com.google.gson.annotations.Expose;

/**
 * Una línia de la llista de records
 */
public class Record {

	@Expose
	private String nom = null;
	@Expose
	private int punts = 0;
	@Expose
	private String idUser = null;
	@Expose
	private int posicio = 0;

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public int getPunts() {
		return punts;
	}

	public void setPunts(int punts) {
		this.punts = punts;
	}

	public String getIdUser() {
		return idUser;
	}

	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}

	public int getPosicio() {
		return posicio;
	}
}

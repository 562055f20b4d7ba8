/*
 * Named group of territories of one kind. getTerritoris returns the live Vector, so adding to it
 * changes the group itself.
 */
package com.selnolor.worldquiz3.classes;

import java.util.Vector;

/**
 * Grup de territoris preguntables d'un mateix tipus
 */
public class TipusTerritori {

	private String nom = null;
	private Vector<Territori> territoris = new Vector<Territori>();

	public TipusTerritori(String nom) {

		this.nom = nom;
	}

	public void addTerritori(Territori territori) {

		territoris.add(territori);
	}

	public Vector<Territori> getTerritoris() {

		return territoris;
	}
}

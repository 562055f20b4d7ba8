/*
 * Holds a reply from the records server: a list of records, a single record, or neither; Gson
 * leaves absent fields null.
 */
package com.selnolor.worldquiz3.classes;

import com.google.gson.annotations.Expose;

/**
 * Resposta del servidor de records
 */
public class ApiTransport {

	@Expose
	private Record[] records = null;
	@Expose
	private Record record = null;

	public Record[] getRecords() {
		return records;
	}

	public Record getRecord() {
		return record;
	}
}

/*
 * Adds an int id to the envelope fields; the annotation with id = true marks it as the entity's id
 * field.
 */
package com.dorladex.base.bean;

import com.fenvoto.di.json.annotations.DatabaseField;

/**
 * An entity stored under the numeric id that the server gives it; 0 means not saved yet.
 */
public class Persistent extends Case {

	@DatabaseField(id = true)
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}

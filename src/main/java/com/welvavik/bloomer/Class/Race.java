/*
 * Plain holder for one race's id, name and colour, filled through setters with no checks; the
 * getters return what was last set.
 */
package com.welvavik.bloomer.Class;

/**
 * One race of the race switcher; color is the parsed colour value.
 */
public class Race {
	private int id;
	private String name;
	private int color;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}

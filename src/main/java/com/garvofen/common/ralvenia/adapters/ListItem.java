package com.garvofen.common.ralvenia.adapters;

/**
 * One of my lists: its name, how many entries it has, whether it is the favourites list.
 */
public class ListItem {

	private final String name;
	private int count;
	private final boolean favourite;
	private final long id;

	public ListItem(String name, int count, boolean favourite, long id) {
		this.name = name;
		this.count = count;
		this.favourite = favourite;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getItemCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** The favourites list, which every user has and which cannot be renamed or moved. */
	public boolean isFavourite() {
		return favourite;
	}

	public long getId() {
		return id;
	}
}

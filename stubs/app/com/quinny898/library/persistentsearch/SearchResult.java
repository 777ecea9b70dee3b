// Stand-in for the persistent search library's SearchResult: one title, with an optional icon, shown in a SearchBox.
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

public class SearchResult {

	public String title;

	public Drawable icon;

	public SearchResult(String title) {
		this(title, null);
	}

	public SearchResult(String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
	}
}

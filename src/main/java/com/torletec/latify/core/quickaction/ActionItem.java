/*
 * The values are fixed at construction. QuickAction shows the title with the icon on its left and
 * passes the action id back to its listener.
 */
package com.torletec.latify.core.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id reported when it is clicked, its title and its icon.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}

/*
 * Builds the popup content as a LinearLayout holding one TextView per addActionItem call, inside a
 * PopupWindow that wraps its content. Positions count from 0 in adding order, and the listener
 * must be set before the first click, since each entry calls it directly.
 */
package com.torletec.latify.core.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup next to an anchor view with one entry per action item. A click on an entry dismisses the
 * popup and reports the entry's position and action id to the listener.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private LinearLayout tracks;
	private PopupWindow window;
	private OnActionItemClickListener listener;

	/**
	 * @param orientation how the entries are laid out: LinearLayout.HORIZONTAL (0) or
	 *            LinearLayout.VERTICAL (1)
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		tracks = new LinearLayout(context);
		tracks.setOrientation(orientation);
		// The last argument makes the popup focusable, so it receives key events such as back.
		window = new PopupWindow(tracks, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside or the back key dismiss the popup.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		// The position is fixed when the item is added: the third item added reports 2.
		final int pos = tracks.getChildCount();
		TextView entry = new TextView(context);
		entry.setText(item.getTitle());
		entry.setTextColor(Color.BLACK);
		// The icon sits left of the title; a null icon leaves just the text.
		entry.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		entry.setGravity(Gravity.CENTER_VERTICAL);
		entry.setPadding(10, 10, 10, 10);
		entry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed first, so the popup is gone whatever the listener then does.
				window.dismiss();
				listener.onItemClick(QuickAction.this, pos, item.getActionId());
			}
		});
		tracks.addView(entry);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Opens below the anchor, aligned to its left edge; the platform shifts it when it does
		// not fit.
		window.showAsDropDown(anchor);
	}
}

// Stand-in for net.londatiga.android.QuickAction (a popup menu library that no registry serves): a
// PopupWindow with a list of icon + title rows, shown under its anchor.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class QuickAction {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final int orientation;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private PopupWindow popup;

	/** The context may be the Application: the views are built in show() from the anchor's context. */
	public QuickAction(Context context, int orientation) {
		this.orientation = orientation;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		dismiss();
		Context context = anchor.getContext();
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			final ActionItem item = items.get(i);
			TextView row = new TextView(context);
			row.setText(item.title);
			row.setTextColor(0xFF202020);
			row.setTextSize(16);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, 2 * pad, pad);
			if (item.icon != null) {
				item.icon.setBounds(0, 0, 2 * pad, 2 * pad);
				row.setCompoundDrawables(item.icon, null, null, null);
				row.setCompoundDrawablePadding(pad);
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemClick(QuickAction.this, pos, item.actionId);
					dismiss();
				}
			});
			list.addView(row);
		}
		popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xFFF4F4F4));
		popup.setOutsideTouchable(true);
		// Always drops down below the anchor, unlike the QuickAction library, which places the
		// popup above or below the anchor by the room on screen and points an arrow at it.
		popup.showAsDropDown(anchor);
	}

	/** Safe when the popup is not showing. */
	public void dismiss() {
		if (popup != null && popup.isShowing())
			popup.dismiss();
		popup = null;
	}
}

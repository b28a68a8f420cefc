/*
 * Lays out a round icon beside a column holding a bold single-line title and a subtitle, then
 * fills them on request. buildLayout creates the child views and must run before bind or
 * setTextColors, because both dereference them. The constructor adds no children.
 */
package com.facebook.ads.internal.view.c;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.internal.ui.immersive.v;
import com.facebook.ads.internal.view.b.ImageLoadTask;

public class HeaderView extends LinearLayout {
    private CircleImageView icon;
    private TextView subtitleView;
    private TextView titleView;

    public HeaderView(final Context context) {
        super(context);
    }

    public void buildLayout(final Context context) {
        // The icon is a square 32 times v.b pixels on a side, with a right margin of 8 times v.b.
        // bind requests the same size from the loader.
        final int iconSize = (int) (32f * v.b);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            iconSize,
            iconSize);
        lp.setMargins(0, 0, (int) (8f * v.b), 0);

        icon = new CircleImageView(context);
        icon.setLayoutParams(lp);
        this.addView(icon);

        final LinearLayout titleWrapper = new LinearLayout(context);
        titleWrapper.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Long titles are cut at the end with an ellipsis, while the subtitle has no line limit.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);

        subtitleView = new TextView(context);
        subtitleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        titleWrapper.addView(titleView);
        titleWrapper.addView(subtitleView);

        this.addView(titleWrapper);
    }

    public void bind(final String title, final String iconUrl, final String subtitle) {
        // The ImageView constructor makes the task use only its first bitmap. A null or empty
        // iconUrl starts no load and leaves the previous icon in place.
        new ImageLoadTask(icon)
            .setSize(
                (int) (v.b * 32f),
                (int) (v.b * 32f))
            .load(iconUrl);

        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    public void setTextColors(final int titleColor, final int subtitleColor) {
        titleView.setTextColor(titleColor);
        subtitleView.setTextColor(subtitleColor);
    }
}

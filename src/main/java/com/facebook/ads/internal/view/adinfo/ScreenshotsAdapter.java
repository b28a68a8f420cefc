/*
 * Feeds screenshot URLs to a RecyclerView. onCreateViewHolder wraps a new ScreenshotView in a
 * holder, and onBindViewHolder sets that cell's margins and starts its image load for the URL at
 * that position.
 */
package com.facebook.ads.internal.view.adinfo;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class ScreenshotsAdapter extends RecyclerView.Adapter {

    private final List<String> items;
    private final int padding;

    ScreenshotsAdapter(List<String> items, int padding) {
        this.items = items;
        this.padding = padding;
    }

    public ScreenshotHolder createHolder(ViewGroup parent, int viewType) {
        ScreenshotView screenshotView = new ScreenshotView(parent.getContext());
        return new ScreenshotHolder(screenshotView);
    }

    public void bindHolder(ScreenshotHolder holder, int position) {
        String item = items.get(position);
        ViewGroup.MarginLayoutParams l = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The outer edges get four times the padding. With padding 8 and three items, the margins
        // are 32/8, 8/8 and 8/32; a single item gets 32 on both sides.
        l.setMargins(
                position == 0 ? padding * 4 : padding,
                0,
                position < getItemCount() - 1 ? padding : padding * 4,
                0);
        holder.getScreenshotView().setLayoutParams(l);
        holder.getScreenshotView().loadImage(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ScreenshotHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

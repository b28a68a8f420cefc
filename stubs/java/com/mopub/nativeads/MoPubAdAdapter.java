// Stand-in for MoPub's native ad list adapter (ad services are not rebuilt): no ad is ever filled, so
// it shows the original adapter's rows unchanged and its positions are the original positions.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;

public class MoPubAdAdapter implements ListAdapter {
	private final Adapter original;

	public MoPubAdAdapter(Activity activity, Adapter original, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
		this.original = original;
	}

	public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
	}

	/**
	 * Requests no ads here, unlike MoPub, which fetches ads and inserts them into the list at the
	 * server's positions.
	 */
	public void loadAds(String adUnitId, RequestParameters parameters) {
	}

	public void destroy() {
	}

	/**
	 * Returns the position unchanged because no ad rows are inserted; MoPub maps a list position
	 * back past the ad rows before it.
	 */
	public int getOriginalPosition(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !(original instanceof ListAdapter) || ((ListAdapter) original).areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return !(original instanceof ListAdapter) || ((ListAdapter) original).isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		original.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		original.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return original.getCount();
	}

	@Override
	public Object getItem(int position) {
		return original.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return original.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return original.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return original.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return original.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return original.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return original.isEmpty();
	}
}

// Stand-in for android.support.v4.widget.StaggeredGridView (a staggered grid of an early support
// library that no registry serves): lays an adapter's views out in columns, scrolls and recycles.
package android.support.v4.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Arrays;

public class StaggeredGridView extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int span = 1;
		public int viewType;
		public int position;
		int scrapType; // the adapter's view type: the scrap list this view goes back to

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private ListAdapter adapter;
	private OnItemClickListener clickListener;
	private int colCount = 2;
	private int itemMargin;
	private int offset; // how far the content is scrolled up, px
	private boolean complete; // the last pass placed every item
	private int contentHeight;
	private int known; // items below this have a cached span and height
	private int[] spans = new int[0];
	private int[] heights = new int[0];
	private SparseArray<View> attached = new SparseArray<View>();
	private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
	private boolean populating;
	private final OverScroller scroller;
	private VelocityTracker velocity;
	private final int touchSlop, minFling, maxFling;
	private float downX, downY, lastY;
	private boolean dragging;
	private int clickPosition = -1;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			forget();
		}

		@Override
		public void onInvalidated() {
			forget();
		}
	};

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFling = config.getScaledMinimumFlingVelocity();
		maxFling = config.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		removeAllViewsInLayout();
		attached.clear();
		scrap.clear();
		offset = 0;
		scroller.forceFinished(true);
		forget();
	}

	public void setColumnCount(int count) {
		colCount = count;
		forget();
	}

	public void setItemMargin(int margin) {
		itemMargin = margin;
		forget();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		clickListener = listener;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	public void requestLayout() {
		if (!populating)
			super.requestLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw)
			known = 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		populate();
	}

	/** Drops the cached spans and heights and takes the views back, so the next layout rebinds all. */
	private void forget() {
		for (int k = 0; k < attached.size(); k++)
			recycle(attached.valueAt(k));
		attached.clear();
		known = 0;
		requestLayout();
		invalidate();
	}

	private int maxOffset() {
		return complete ? Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()))
				: Integer.MAX_VALUE;
	}

	private void populate() {
		populating = true;
		try {
			fill();
			if (complete && offset > maxOffset()) {
				offset = maxOffset();
				fill();
			}
		} finally {
			populating = false;
		}
	}

	/**
	 * Places the items in order, each in the run of columns whose tallest top is lowest, and attaches
	 * those that meet the visible window. Items past the window are only looked at when their span and
	 * height are cached; the first unknown one that can't reach the window ends the pass.
	 */
	private void fill() {
		int count = adapter == null ? 0 : adapter.getCount();
		int cols = Math.max(1, colCount);
		int colWidth = Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - itemMargin * (cols - 1)) / cols);
		int windowBottom = offset + getHeight() - getPaddingTop() - getPaddingBottom();
		if (spans.length < count) {
			spans = Arrays.copyOf(spans, count);
			heights = Arrays.copyOf(heights, count);
		}
		known = Math.min(known, count);
		int[] tops = new int[cols];
		SparseArray<View> old = attached;
		attached = new SparseArray<View>();
		int i = 0;
		for (; i < count; i++) {
			if (i >= known && min(tops) > windowBottom)
				break;
			View child = old.get(i);
			old.remove(i);
			if (child == null && i < known) {
				int top = topOf(tops, column(tops, spans[i]), spans[i]);
				if (top + heights[i] > offset && top < windowBottom)
					child = obtain(i);
			} else if (child == null) {
				child = obtain(i);
			}
			if (child != null || i >= known) {
				spans[i] = child == null ? 1 : Math.min(Math.max(((LayoutParams) child.getLayoutParams()).span, 1), cols);
				heights[i] = child == null ? 0 : measure(child, colWidth * spans[i] + itemMargin * (spans[i] - 1));
				known = Math.max(known, i + 1);
			}
			int col = column(tops, spans[i]);
			int top = topOf(tops, col, spans[i]);
			int bottom = top + heights[i];
			if (child != null) {
				if (bottom > offset && top < windowBottom) {
					if (child.getParent() != this)
						addViewInLayout(child, -1, child.getLayoutParams(), true);
					int left = getPaddingLeft() + col * (colWidth + itemMargin);
					int y = getPaddingTop() + top - offset;
					child.layout(left, y, left + child.getMeasuredWidth(), y + heights[i]);
					attached.put(i, child);
				} else {
					recycle(child);
				}
			}
			for (int c = col; c < col + spans[i]; c++)
				tops[c] = bottom + itemMargin;
		}
		complete = i == count;
		contentHeight = 0;
		for (int top : tops)
			contentHeight = Math.max(contentHeight, top - itemMargin);
		for (int k = 0; k < old.size(); k++)
			recycle(old.valueAt(k));
	}

	private static int min(int[] tops) {
		int min = Integer.MAX_VALUE;
		for (int top : tops)
			min = Math.min(min, top);
		return min;
	}

	private static int topOf(int[] tops, int col, int span) {
		int top = 0;
		for (int c = col; c < col + span; c++)
			top = Math.max(top, tops[c]);
		return top;
	}

	private static int column(int[] tops, int span) {
		int best = 0;
		for (int c = 1; c + span <= tops.length; c++)
			if (topOf(tops, c, span) < topOf(tops, best, span))
				best = c;
		return best;
	}

	private int measure(View child, int width) {
		int height = child.getLayoutParams().height;
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height >= 0
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return child.getMeasuredHeight();
	}

	/** The adapter's view for a position, given a scrap view of the same type to reuse. */
	private View obtain(int position) {
		int type = adapter.getItemViewType(position);
		ArrayList<View> list = scrap.get(type);
		View convert = list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
		View child = adapter.getView(position, convert, this);
		if (convert != null && child != convert)
			list.add(convert);
		if (child == null)
			return null;
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (!(lp instanceof LayoutParams))
			child.setLayoutParams(lp = new LayoutParams(lp != null ? lp : generateDefaultLayoutParams()));
		((LayoutParams) lp).scrapType = type;
		return child;
	}

	private void recycle(View child) {
		if (child.getParent() == this)
			removeViewInLayout(child);
		int type = ((LayoutParams) child.getLayoutParams()).scrapType;
		if (type < 0)
			return; // IGNORE_ITEM_VIEW_TYPE
		ArrayList<View> list = scrap.get(type);
		if (list == null)
			scrap.put(type, list = new ArrayList<View>());
		list.add(child);
	}

	private void scrollContent(int dy) {
		int target = Math.max(0, offset + dy);
		if (complete)
			target = Math.min(target, maxOffset());
		if (target != offset) {
			offset = target;
			populate();
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollContent(y - offset);
			if (offset != y)
				scroller.forceFinished(true);
			else
				postInvalidateOnAnimation();
		}
	}

	private int positionAt(float x, float y) {
		for (int k = 0; k < attached.size(); k++) {
			View child = attached.valueAt(k);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
				return attached.keyAt(k);
		}
		return -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
			track(ev);
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			endTouch(); // a child had the gesture: its up is its own tap
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	/** Drags past the touch slop scroll the content; a tap within it clicks the item under it. */
	private void track(MotionEvent ev) {
		if (velocity == null)
			velocity = VelocityTracker.obtain();
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			velocity.clear();
			downX = x;
			downY = lastY = y;
			dragging = false;
			clickPosition = positionAt(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)
				clickPosition = -1;
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				lastY = y;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				int dy = (int) (lastY - y);
				scrollContent(dy);
				lastY -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
			velocity.addMovement(ev);
			if (dragging) {
				velocity.computeCurrentVelocity(1000, maxFling);
				int vy = (int) velocity.getYVelocity();
				if (Math.abs(vy) > minFling) {
					scroller.fling(0, offset, 0, -vy, 0, 0, 0, maxOffset());
					postInvalidateOnAnimation();
				}
			} else {
				View view = attached.get(clickPosition);
				if (view != null && clickListener != null && clickPosition < adapter.getCount()) {
					playSoundEffect(SoundEffectConstants.CLICK);
					clickListener.onItemClick(this, view, clickPosition, adapter.getItemId(clickPosition));
				}
			}
			endTouch();
			return;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			return;
		}
		velocity.addMovement(ev);
	}

	private void endTouch() {
		dragging = false;
		clickPosition = -1;
	}
}

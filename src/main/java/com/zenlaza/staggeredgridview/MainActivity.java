/*
 * Shows a fixed 30-item staggered grid whose items randomly span one or two columns. Tapping an
 * item toasts its position, and a horizontal fling toasts "Left Swipe" or "Right Swipe". onCreate
 * scales the fling thresholds and the item margin by screen density. It then feeds the grid's
 * touches to a GestureDetector, alongside the item click listener. The inner adapter precomputes a
 * span per position, and that span doubles as the item's view type, so recycled views keep their
 * layout. A configuration change repacks the spans for four columns and reattaches the adapter.
 */
package com.zenlaza.staggeredgridview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.support.v4.widget.StaggeredGridView.LayoutParams;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity 
{
    StaggeredGridView mSGV;
    SGVAdapter mAdapter;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    /**
     * Fling thresholds in density-independent units; onCreate converts them to pixels into the
     * REL_ fields, which onFling reads.
     */
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_MAX_OFF_PATH = 166;
    private static final int SWIPE_THRESHOLD_VELOCITY = 133;
    /**
     * These hold the unscaled values until onCreate runs; being static, they keep whatever scaling
     * the latest onCreate computed.
     */
    private static int REL_SWIPE_MIN_DISTANCE = SWIPE_MIN_DISTANCE;
    private static int REL_SWIPE_MAX_OFF_PATH = SWIPE_MAX_OFF_PATH;
    private static int REL_SWIPE_THRESHOLD_VELOCITY = SWIPE_THRESHOLD_VELOCITY;
    /**
     * Item margin in density-independent units, scaled to pixels in onCreate.
     */
    private static int COL_MARGIN = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Scale the swipe threshold distances and velocity
        REL_SWIPE_MIN_DISTANCE=(int)((SWIPE_MIN_DISTANCE * dm.densityDpi) / 160.0f);
        // Pixels = dp * densityDpi / 160, truncated; at 320 dpi, 80 becomes 160, 166 becomes 332
        // and 133 becomes 266.
        REL_SWIPE_MAX_OFF_PATH=(int)((SWIPE_MAX_OFF_PATH * dm.densityDpi) / 160.0f);
        REL_SWIPE_THRESHOLD_VELOCITY=(int)((SWIPE_THRESHOLD_VELOCITY * dm.densityDpi) / 160.0f);
        
        // Every touch the grid receives goes to the detector through the listener below, and the
        // detector's return value becomes the listener's; when it returns false, the grid's own
        // touch handling still runs for scrolling and item clicks.
        gestureDetector=new GestureDetector(new MyGestureDetector());
        gestureListener=new View.OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Spans are packed for three columns, matching the setColumnCount(3) call below.
        mAdapter = new SGVAdapter(this, 3);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        mSGV
            .setOnItemClickListener(new StaggeredGridView.OnItemClickListener()
            {
                @Override
                public void onItemClick(StaggeredGridView parent, View view,
                    int position, long id)
                {
                    Toast.makeText(getApplication(), String.valueOf(position),
                        Toast.LENGTH_SHORT).show();
                }
            });
        mSGV.setOnTouchListener(gestureListener);
        mSGV.setAdapter(mAdapter);
        mSGV.setColumnCount(3);
        // 5 dp margin converted to pixels, e.g. 10 px at 320 dpi.
        mSGV.setItemMargin((int)((COL_MARGIN * dm.densityDpi) / 160.0f));
    }

    @Override
    protected void onResume()
    {
        // Refreshes the grid from the adapter each time the activity returns to the foreground.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    { 
        // Repacks every span for four columns; reattaching the adapter and setting four columns
        // makes the grid lay the items out again with the new spans, whatever the new
        // configuration is.
        mAdapter.resetColSpans(4);
        mSGV.setAdapter(mAdapter);
        mSGV.setColumnCount(4);
      super.onConfigurationChanged(newConfig); 
    }

    
    /**
     * Reports horizontal flings with toasts and never consumes the event.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try 
            {
                // A fling that drifts vertically more than the scaled off-path limit is not
                // treated as a swipe; otherwise horizontal travel and speed must both exceed their
                // scaled thresholds, e.g. at 160 dpi a 100 px leftward move at 200 px/s passes
                // both 80 and 133.
                if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
                    return false;
                
                // right to left swipe
                if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                    Toast.makeText(getApplication(), "Left Swipe", Toast.LENGTH_SHORT).show();
                }  
                else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                    Toast.makeText(getApplication(), "Right Swipe", Toast.LENGTH_SHORT).show();
                } 
            } 
            catch (Exception e) 
            {
                // Any exception from the checks is printed and the fling is ignored; every path
                // returns false.
                e.printStackTrace();
            }
            return false;
        }
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Defers to the base listener, which returns false.
            return super.onDown(e);
        }
        
    }

    /**
     * Assigns each of the 30 positions a column span and builds item views sized by it.
     */
    private final class SGVAdapter extends BaseAdapter 
    {
        private int mColCount = 3;
        private int remCols = mColCount;
        /**
         * Maps position to span; the same value is returned as the item's view type.
         */
        private Map<Integer, Integer> posColSpanMap;
        /**
         * Spans are drawn from 1 up to this value inclusive.
         */
        private int maxColSpan = 2;   // including max col span
        
        LayoutInflater mInflater;

        public SGVAdapter(Context ctx, final int cols)
        {
            mColCount = cols;
            mInflater = LayoutInflater.from(ctx);
            
            remCols = mColCount;
            posColSpanMap = new HashMap<Integer, Integer>();

            // Fills rows left to right: each span is 1 or 2, cut down to the columns left in the
            // current row, and the count resets when a row is full; with three columns, spans 2
            // then 2 give 2 and min(1, 2) = 1, closing the row.
            for (int i = 0; i < getCount(); ++i)
            {
                int span = Math.min(remCols, (int) (maxColSpan * Math.random())
                    + 1);
                remCols -= span;
                posColSpanMap.put(i, span);
                if (remCols == 0)
                    remCols = mColCount;
            }
        }
        
        public SGVAdapter(Context ctx)
        {
            this(ctx, 3);
        }
        
        /**
         * Same packing as the constructor for a new column count; the map is cleared first so no
         * old span survives.
         */
        public void resetColSpans(final int cols)
        {
            mColCount = cols;
            remCols = mColCount;
            posColSpanMap.clear();

            for (int i = 0; i < getCount(); ++i)
            {
                int span = Math.min(remCols, (int) (maxColSpan * Math.random())
                    + 1);
                remCols -= span;
                posColSpanMap.put(i, span);
                if (remCols == 0)
                    remCols = mColCount;
            }
        }

        @Override
        public int getCount()
        {
            // Fixed item count; the span maps are built for positions 0 to 29.
            return 30;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Using the span as the view type means a recycled view always has the span of the
            // position it is reused for; unmapped positions fall back to the base type.
            return posColSpanMap.containsKey(position) ? posColSpanMap
                .get(position) : super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Only a fresh view is inflated and tagged; a recycled view is returned unchanged,
            // because its type, and so its span, already matches this position.
            if (convertView == null)
            {

                int spanVal = 1;
                // An unmapped position is recorded as span 1, so later type lookups agree with the
                // view built now.
                if (posColSpanMap.containsKey(position))
                    spanVal = posColSpanMap.get(position);
                else
                {
                    spanVal = 1;
                    posColSpanMap.put(position, spanVal);
                }
                
                LayoutParams lp;
                // The span picks the layout; span 3 and any other value use the full item layout
                // with span 3.
                switch (spanVal)
                {
                    case 1:
                        convertView = mInflater.inflate(R.layout.element_item_small, parent,
                            false);
                        // Copies the inflated size into the grid's own LayoutParams, which also
                        // carry span, view type and position.
                        lp = new LayoutParams(convertView.getLayoutParams());
                        lp.span = 1;
                        lp.viewType = 1;
                        lp.position = position;
                        break;
                    case 2:
                        convertView = mInflater.inflate(R.layout.element_item_large, parent,
                            false);
                        lp = new LayoutParams(convertView.getLayoutParams());
                        lp.span = 2;
                        lp.viewType = 2;
                        lp.position = position;
                        break;
                    case 3:
                        convertView = mInflater.inflate(R.layout.element_item, parent,
                            false);
                        lp = new LayoutParams(convertView.getLayoutParams());
                        lp.span = 3;
                        lp.viewType = 3;
                        lp.position = position;
                        break;
                    default:
                        convertView = mInflater.inflate(R.layout.element_item, parent,
                            false);
                        lp = new LayoutParams(convertView.getLayoutParams());
                        lp.span = 3;
                        lp.viewType = 3;
                        lp.position = position;
                        break;
                }

                // attach span and view type so the grid can lay out this view
                convertView.setLayoutParams(lp);
            }

            return convertView;
        }
    }

}

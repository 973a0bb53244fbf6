package com.priveria.radioindonesia.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priveria.radioindonesia.stations.Station;

import java.util.ArrayList;
import java.util.Collections;

import storage.FavoritesStore;

/**
 * A ListView whose rows can be reordered: a long press lifts a row, dragging it past the middle of
 * a neighbouring row swaps the two in the list it was given, and the drop saves the new order as
 * the favorites. The adapter must be over that same list and have stable ids.
 */
public class DynamicListView extends ListView {

    public ArrayList<Station> cheeseList;
    public boolean cellIsMobile = false;
    public int mobilePosition = INVALID_POSITION;
    public long mobileItemId = INVALID_ROW_ID;
    public int lastEventY = -1;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Lifts the row; the following moves drag it.
                mobilePosition = position;
                mobileItemId = id;
                cellIsMobile = true;
                showLiftedRow();
                return true;
            }
        });
    }

    public void setCheeseList(ArrayList<Station> cheeseList) {
        this.cheeseList = cheeseList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastEventY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (cellIsMobile) {
                    lastEventY = (int) event.getY();
                    handleCellSwitch();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (cellIsMobile) {
                    touchEventsEnded();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Swaps the lifted row with the row below or above once the touch has passed that row's middle.
     */
    public void handleCellSwitch() {
        int first = getFirstVisiblePosition();
        View below = getChildAt(mobilePosition + 1 - first);
        View above = getChildAt(mobilePosition - 1 - first);
        int target;
        if (below != null && mobilePosition + 1 < cheeseList.size() && lastEventY > below.getTop() + below.getHeight() / 2) {
            target = mobilePosition + 1;
        } else if (above != null && mobilePosition - 1 >= 0 && lastEventY < above.getTop() + above.getHeight() / 2) {
            target = mobilePosition - 1;
        } else {
            return;
        }
        Collections.swap(cheeseList, mobilePosition, target);
        mobilePosition = target;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Drops the lifted row and saves the order of the list as the favorites.
     */
    public void touchEventsEnded() {
        cellIsMobile = false;
        mobilePosition = INVALID_POSITION;
        mobileItemId = INVALID_ROW_ID;
        showLiftedRow();
        Log.d("DynamicListView", "Saving reordered favorites");
        FavoritesStore.saveFavorites(getContext(), cheeseList);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are rebound after a swap, so the lifted look follows the item id.
        showLiftedRow();
    }

    /**
     * Dims the row that shows the lifted item and shows every other row normally.
     */
    public void showLiftedRow() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            boolean lifted = cellIsMobile && getItemIdAtPosition(first + i) == mobileItemId;
            getChildAt(i).setAlpha(lifted ? 0.5f : 1f);
        }
    }
}

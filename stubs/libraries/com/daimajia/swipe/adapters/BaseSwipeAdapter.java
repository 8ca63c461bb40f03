// Stand-in replacement for the daimajia AndroidSwipeLayout library (BaseSwipeAdapter), written for
// this project: a list adapter whose rows hold a SwipeLayout; rows are made by generateView and
// filled by fillValues, and a reused row left open is closed.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    /** Id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Makes a new row view. */
    public abstract View generateView(int position, ViewGroup parent);

    /** Binds a row view (new or reused) to the item at the position. */
    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        } else {
            // Open state is not kept per position here, unlike the library's adapter.
            View swipe = view.findViewById(getSwipeLayoutResourceId(position));
            if (swipe instanceof SwipeLayout && ((SwipeLayout) swipe).getOpenStatus() != SwipeLayout.Status.Close) {
                ((SwipeLayout) swipe).close();
            }
        }
        fillValues(position, view);
        return view;
    }
}

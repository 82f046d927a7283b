package brivedor.com.adapter;

import android.content.Context;

import brivedor.com.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * Adapter for the info rows (school, term, user) on the home and schedule screens. It draws the
 * drawer row, icon and title only, and its rows cannot be tapped.
 */
public class HomeInfoListAdapter extends NavDrawerListAdapter {

    public HomeInfoListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        super(context, navDrawerItems);
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}

package brivedor.com.adapter;

import android.content.Context;

import brivedor.com.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * Adapter for the home screen's action rows. It draws the same row as the drawer, including the
 * count badge of the message tile, and getItem returns the NavDrawerItem the click handler reads.
 */
public class HomeActionListAdapter extends NavDrawerListAdapter {

    public HomeActionListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        super(context, navDrawerItems);
    }
}

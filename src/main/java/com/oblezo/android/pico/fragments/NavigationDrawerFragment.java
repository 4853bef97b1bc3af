/*
 * Builds the drawer's list from the navigation_drawer_items string array and forwards taps to the
 * host activity. The activity becomes the callback on attach when it implements
 * NavigationDrawerCallbacks, and the callback is dropped on detach. The activity must call setUp
 * once its layout exists, to link the DrawerLayout, the container view and a toggle on the
 * toolbar. selectItem closes the drawer and reports the position, skipping each step whose part is
 * missing.
 */
package com.oblezo.android.pico.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

/**
 * The main screen's navigation drawer: a list of the main tabs; a tap closes the drawer and tells
 * the activity which position was chosen.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface gets no reports; taps still close the
        // drawer.
        if (activity instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap after detach is not sent to the old activity.
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Positions follow the string array's order, so a reported position is an index into
        // navigation_drawer_items.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.navigation_drawer_items)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return listView;
    }

    /**
     * Joins the drawer to the activity's layout and toolbar.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the drawer layout holding it
     * @param toolbar      the toolbar whose navigation button opens the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Uses getActivity, so setUp needs the fragment attached and the activity's views already
        // set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer, so its icon follows opening and closing.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Aligns the toggle icon with the drawer's current state right away.
        mDrawerToggle.syncState();
    }

    private void selectItem(int position) {
        Log.d(TAG, "selectItem " + position);
        // Null until setUp runs; a tap before then only reports the position.
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
}

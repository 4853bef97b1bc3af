/*
 * Shows the settings list by handing the ListView and the fragment's handler to a SettingsManager
 * that does the work. The fragment itself only forwards the EXIT menu item and the destroy call to
 * that manager.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.settings.SettingsManager;

public class SettingsFragment extends BaseFragment {

    private static final String TAG = "Settings";
    /**
     * Menu id forwarded to manager.exitMenu(); this fragment's prepare step adds no menu items of
     * its own.
     */
    private static final int EXIT = 113;
    public static int RESOURCE_ID = R.layout.settings_layout_new;

    private SettingsManager manager;
    private View fragmentSettingsView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentSettingsView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);        
        
        ListView mListView = (ListView)fragmentSettingsView.findViewById(R.id.settings_list);
        // Built in onCreateView; onDestroy calls destory on it only if it was created, so a destroy
        // before the view was created skips it.
        manager = new SettingsManager(getMVActivity(), handler, mListView);
        return fragmentSettingsView;
    }    
    
    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case EXIT:
                manager.exitMenu();
                break;                
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onDestroy() {
        // The manager is torn down before the inherited onDestroy runs.
        if (manager != null) {
            manager.destory();
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackground(){}
    
    @Override
    public void onForeground(){}
      
    /**
     * Builds this screen's tab with the settings label and icon through the inherited getTabView.
     */
    public static View getTabView(TabLayout tabHost) {
        return getTabView(tabHost, R.string.tab_settings,R.drawable.tab_icon_settings_xml);
        
    }
}

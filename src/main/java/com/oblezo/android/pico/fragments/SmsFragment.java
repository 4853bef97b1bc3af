/*
 * Lists stored SMS messages from SmsTable and opens SmsComposeActivity from the compose button.
 * The list is filled in onCreateView and then kept current by a listener registered with SmsTable,
 * which reloads the entries into the same adapter and toggles the empty-list image on each change.
 * The adapter's photo loader is paused, resumed and stopped in onPause, onResume and onDestroy,
 * and onDestroy also unregisters the listener. These lifecycle methods dereference smsAdapter, so
 * they rely on onCreateView having run first.
 */
package com.oblezo.android.pico.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsListAdapter;

import java.util.List;

public class SmsFragment extends BaseFragment {
    public static int RESOURCE_ID = R.layout.sms_layout;
    private View  fragmentSmsView;
    private ImageView noListImage;
    private SmsListAdapter smsAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates without a parent, then calls the inherited onCreateView without using the view
        // it returns.
        fragmentSmsView = inflater.inflate(RESOURCE_ID, null);
        super.onCreateView(inflater, container, savedInstanceState);
        
        ListView listView = (ListView)fragmentSmsView.findViewById(R.id.sms_lv);        
        List<SmsEntry> smsList = SmsTable.getInstance().getSMSs();
        smsAdapter = new SmsListAdapter(getMVActivity(), smsList);
        listView.setAdapter(smsAdapter);

        noListImage = (ImageView)fragmentSmsView.findViewById(R.id.iv_no_list);
        // The no-list image shows only when there are no messages; the listener repeats this check
        // after each change.
        if (smsList.isEmpty()) {
        	noListImage.setVisibility(View.VISIBLE);
        } else {
        	noListImage.setVisibility(View.GONE);	
        }
        
        // Paired with the unregister call in onDestroy.
        SmsTable.registerSmsChangedListener(listener);
        
        Button composeBtn = (Button) fragmentSmsView.findViewById(R.id.sms_compose_btn);
        composeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsIntent = new Intent(getMVActivity(), SmsComposeActivity.class);
                startActivity(smsIntent);
            }
        });
        
        return fragmentSmsView;
    }
    
    /**
     * The callback, named contactsChanged by the interface, posts its work to handler so views are
     * touched on that handler's thread. It stops pending photo loads, then sets the fresh list on
     * the existing adapter rather than building a new one.
     */
    SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {        
        @Override
        public void contactsChanged() {            
            handler.post(new Runnable() {                
                @Override
                public void run() {
                    smsAdapter.getPhotoLoader().stop();
                    List<SmsEntry> smsList = SmsTable.getInstance().getSMSs();
                    smsAdapter.setListItems(smsList);
                    
                    if (smsList.isEmpty()) {
                        noListImage.setVisibility(View.VISIBLE);
                    } else {
                        noListImage.setVisibility(View.GONE);   
                    }
                    
                }
            });                        
        }
    };

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    
    @Override
    public void onDestroy() {
        // Stops the loader and unregisters the listener before the inherited onDestroy runs.
        smsAdapter.getPhotoLoader().stop();
        SmsTable.unregisterSmsChangedListener(listener);
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        smsAdapter.getPhotoLoader().pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        smsAdapter.getPhotoLoader().resume();
        super.onResume();
    }
    
    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        return false;
    }
    
    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        return menu;    
    }        
    
    /**
     * Builds this screen's tab with the SMS title and chat icon through the inherited getTabView.
     */
    public static View getTabView(TabLayout tabHost) {
        return getTabView(tabHost, R.string.sms_title,R.drawable.tab_icon_chat_xml);
        
    }
    
    @Override
    public void onBackground(){}
    
    @Override
    public void onForeground(){}
    
}

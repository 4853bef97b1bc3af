/*
 * Shows the call log from CallsTable in a list, filtered by a mode number stored in Prefs2 under
 * RECENTS_CALLS_STATE so that each refresh and each return to the screen reuses the last filter.
 * The filter buttons, the view-by dialog, deletions, the call-log change callback, onCreateView,
 * onResume and onForeground all end in updateCallHistoryList, which builds a new adapter and
 * toggles the empty-list layout. The modes are 0 all, 1 received, 2 placed and 3 missed, while
 * selectedSort separately holds the view-by dialog's item index. The callbacks registered in
 * onCreateView are unregistered in onDestroy, and the adapter's photo loader is paused, resumed or
 * stopped with the lifecycle.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.listadapter.CallListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.CallDetailsActivity;
import com.oblezo.mvutil.Log;

import java.util.List;

public class RecentCallsFragment extends BaseFragment {

    /**
     * Item ids for the context and options menus; onContextItemSelected and
     * onMyOptionsItemSelected switch on these values.
     */
    private static final int MENU_DELETE_ALL = 1050;
    private static final int MENU_CALL = 1051;
    private static final int MENU_SEND_SMS = 1052;
    private static final int MENU_ADD_TO_CONTACTS = 1053;
    private static final int MENU_REMOVE_FROM_CALL_LOG = 1054;
    private static final int MENU_VIEW_BY = 1055;
    /**
     * Intent extra key under which a tapped entry's phone number is passed to CallDetailsActivity.
     */
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String TAG = "RecentCalls";
    /**
     * Replaced by a new instance on every updateCallHistoryList call and null until the first one,
     * which is why the lifecycle methods check it before touching its photo loader.
     */
    private CallListAdapter callAdapter;
    /**
     * Holds the view-by dialog's item index, not the stored mode: picking Incoming sets it to 3
     * while the list shows mode 1. Delete all reads it to choose what to remove.
     */
    private int selectedSort = 0; // 0 is all calls, 1 is missed calls
    private ListView listView;   
    public static int RESOURCE_ID = R.layout.recentcalls;
    private View fragmentRecentsView;
    /**
     * True when the recent_calls_mode string resource is "0"; in that case the view-by dialog adds
     * outgoing, incoming and cancel items.
     */
    private boolean isFullMode;

    
    /**
     * When isStop is true, the adapter's photo loader is halted, and any exception, such as one
     * from a still-null adapter, is caught and printed. When isStop is false, the list is reloaded
     * with the stored mode.
     */
    CallBackHandler.RecentCallListAction recentCallListAction = new CallBackHandler.RecentCallListAction() {

        @Override
        public void recentCallListEcexuteAction(boolean isStop) {
            if (isStop) {
                try {
                    callAdapter.getPhotoLoader().stop();
                } catch (Exception e) {
                    e.printStackTrace();                    
                }
                
            } else {
                updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
            }
        }
        
    };  
        
    /**
     * The reload is posted through handler so that it runs on the handler's thread, whatever
     * thread reports the change. If handler is null, the change is dropped.
     */
    CallBackHandler.CallLogsChangeCallBack callLogsChangeCallBack = new CallBackHandler.CallLogsChangeCallBack() {

        @Override
        public void callLogChange() {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
                    }

                });
            }
        }
        
    };
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later findViewById goes through the view kept here, so this must be set before the
        // other steps.
        fragmentRecentsView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);  
        isFullMode = getString(R.string.recent_calls_mode).equals("0");
        // Both registrations are paired with unregister calls in onDestroy.
        CallBackHandler.registerCallLogsChangeCallBack(callLogsChangeCallBack);        
        CallBackHandler.registerRecentCallListActionCallback(recentCallListAction);
        
        
        listView = (ListView) fragmentRecentsView.findViewById(R.id.recentcalls_listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // A tap opens CallDetailsActivity for that entry, passing its number under the
                // PHONE_NUMBER extra.
                CallEntry call = (CallEntry)parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.setClass(getMVActivity(), CallDetailsActivity.class);
                intent.putExtra(PHONE_NUMBER, call.phoneNumber);
                startActivity(intent);
            }
        });
        
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The long-pressed row's position comes from the adapter menu info. That row's
                // contact name heads the menu, which offers only removal from the call log.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                String header = ((CallEntry)listView.getItemAtPosition(info.position)).getContactName();
                menu.setHeaderTitle(header);
                menu.add(0, MENU_REMOVE_FROM_CALL_LOG, 0, getResources().getString(R.string.recent_delete_call));
            }
        });
        
        // Loads the list with whichever mode was stored last, so the filter survives recreation of
        // the fragment.
        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
        
        updateSubTabFilterView();
        return fragmentRecentsView;
    }

    /**
     * The sub-tab buttons are shown only when enable_sub_tab_filter_recents_screen is set. Each
     * button selects itself and reloads with its mode: All 0, Missed 3, Received 1, Placed 2,
     * matching getViewFromFilterType.
     */
    private void updateSubTabFilterView() {
        boolean enabledSubTab = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen);
        LinearLayout Log_lin = (LinearLayout) fragmentRecentsView.findViewById(R.id.LinearLayout_recents_filter_background);
        Log_lin.setVisibility(enabledSubTab ? View.VISIBLE : View.GONE);
        if (enabledSubTab) {
            Button all = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_all);
            all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(0, null);
                }
            });
    
            Button missed = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_missed);
            missed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(3, null);
                }
            });        
    
            Button recieved = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
            recieved.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(1, null);
                }
            });
    
            Button placed = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_placed);
            placed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(2, null);
                }
            });
    
            // Highlights the button for the stored mode so that it matches the list already
            // loaded.
            updateSubTabFilterButtonSelection(getViewFromFilterType(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE)));
        }
    }

    /**
     * Maps a mode to its filter button. An unknown value, say 7, falls to All and also rewrites
     * the stored mode to 0, so a bad stored value is corrected the first time it is read here.
     */
    private View getViewFromFilterType(int state) {
        View view = null;
        switch (state) {
        case 0:
            view = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_all);
            break;
        case 1:
            view = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
            break;
        case 2:
            view = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_placed);
            break;
        case 3:
            view = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_missed);
            break;
            
        default:
            view = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_all);
            Prefs2.setInt(Prefs2.PF.RECENTS_CALLS_STATE, 0);
            break;
        }
        return view;
    }
    
    /**
     * Clears all four filter buttons and then selects only the given one, so exactly one appears
     * selected. The view must not be null.
     */
    private void updateSubTabFilterButtonSelection(View view) {
        Button all = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_all);        
        Button missed = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_missed);                
        Button recieved = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_recieved);        
        Button placed = (Button)fragmentRecentsView.findViewById(R.id.recents_filter_placed);
        all.setSelected(false);
        missed.setSelected(false);
        recieved.setSelected(false);
        placed.setSelected(false);
        view.setSelected(true);
    }

    /**
     * Stores mode first so that the button lookup below reads back the same value, then fetches
     * CallsTable.getCalls(mode) and sets a fresh adapter on the list. It is synchronized on the
     * fragment because it is reached from clicks, dialogs, callbacks and lifecycle methods.
     */
    private synchronized void updateCallHistoryList(int mode, View view) {
        Prefs2.setInt(Prefs2.PF.RECENTS_CALLS_STATE, mode);

        // sub tab Filter
        if (PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen)) {
            // getViewFromFilterType may reset an out-of-range mode to 0 in Prefs2, but the query
            // below still uses the mode that was passed in.
            updateSubTabFilterButtonSelection(getViewFromFilterType(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE)));
        } 

        List<CallEntry> callLog = CallsTable.getInstance().getCalls(mode);
        callAdapter = new CallListAdapter(callLog, getMVActivity());
        // The adapter is given the mode in addition to the already filtered list.
        callAdapter.setFilterCallType(mode);
        listView.setAdapter(callAdapter);
        // Deselects the four sort buttons in the list area; if view is given, it is then
        // reselected on its own.
        clearSelectedButtons();
        
        if (view != null) {
            view.setSelected(true);
        }

        LinearLayout no_list_layout = (LinearLayout)fragmentRecentsView.findViewById(R.id.no_list_layout);
        TextView no_list_text = (TextView)fragmentRecentsView.findViewById(R.id.no_list_text);
        
        // An empty result shows no_list_layout, and its text appears only when
        // enable_recent_calls_text is set. Any entries hide the layout.
        if (callLog.isEmpty()) {
            no_list_layout.setVisibility(View.VISIBLE);
            if (PicoUtils.getStringBoolean(R.string.enable_recent_calls_text)) {
                no_list_text.setVisibility(View.VISIBLE);
            } else {
                no_list_text.setVisibility(View.GONE);
            }
            
        } else {
            no_list_layout.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the long-pressed row's context menu info, so this handler
        // expects an item created by the listener set up in onCreateView.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CallEntry element = (CallEntry) listView.getItemAtPosition(menuInfo.position);

        switch (item.getItemId()) {
        case MENU_CALL:
            PicoUtils.startCalling(getMVActivity(), element.phoneNumber);
            return true;
        case MENU_SEND_SMS:
            return true;
        case MENU_ADD_TO_CONTACTS:
            PhApp.setCurrentActivity(getMVActivity());
            // The enable_native_add_caontact flag chooses between adding the number through
            // AddressBookUtils and the in-app addEditContact.
            if(PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
                AddressBookUtils.addContactToContactList(getMVActivity(), element.phoneNumber);
            } else {
                addEditContact(element.phoneNumber);
            }
            return true;
        case MENU_REMOVE_FROM_CALL_LOG:
            // With remove_last_recent_call set, the entry removed is the last one CallsTable
            // returns for the same number, not necessarily the row that was pressed. This lookup
            // must return at least one entry.
            if(PicoUtils.getStringBoolean(R.string.remove_last_recent_call)) {
                List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber(element.phoneNumber);
                element = calls.get(calls.size() - 1);
            }
            CallsTable.getInstance().removeCall(element);
            // After removal, the list goes back to all calls and selectedSort goes back to 0.
            updateCallHistoryList(0, null);
            selectedSort = 0;
            break;
        }
        return false;
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, this.getClass().getSimpleName() + "onPrepareOptionsMenu menu for:");
        // The menu is rebuilt from empty on each prepare. View by is offered only when the sub-tab
        // buttons are hidden, since those buttons already choose the filter; Delete all is always
        // present.
        menu.clear();
        if (!PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen)) {
            menu.add(0, MENU_VIEW_BY, 0, R.string.upc_view_by).setIcon(android.R.drawable.ic_menu_view);
        }
        menu.add(0, MENU_DELETE_ALL, 0, R.string.recent_delete_all).setIcon(R.drawable.ic_menu_clear_mdpi);
        return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case MENU_DELETE_ALL:
            // Delete all follows selectedSort, not the stored mode: 1 clears only missed calls
            // (mode 3), any other value clears every call. The list then resets to mode 0.
            if (selectedSort != 1) {
                CallsTable.getInstance().removeCalls(null, 0); // delete all calls
                selectedSort = 0;
            } else if (selectedSort == 1) {
                CallsTable.getInstance().removeCalls(null, 3); // delete missed calls
                selectedSort = 0;
            }
            updateCallHistoryList(0, null);
            break;
        case MENU_VIEW_BY:
            showSortDialog();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog items by index are 0 all and 1 missed, plus 2 outgoing, 3 incoming and 4 cancel in
     * full mode. A pick is mapped to a mode (0→0, 1→3, 2→2, 3→1), the list is reloaded, and the
     * index is recorded in selectedSort.
     */
    private void showSortDialog() {
        String dialogItems[];
        // On simplify mode, don't show Outgoing and Incominig calls
        if (isFullMode) {
            dialogItems = new String[5];
            dialogItems[2] = getString(R.string.recent_view_outgoing_calls);
            dialogItems[3] = getString(R.string.recent_view_incoming_calls);
            dialogItems[4] = getString(R.string.upc_cancel);
        } else {
            dialogItems = new String[2];
        }
        dialogItems[0] = getString(R.string.recent_view_all_calls);
        dialogItems[1] = getString(R.string.recent_view_missed_calls);

        AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
        // selectedSort marks the checked item. The empty listener here is replaced by the one
        // passed to setItems below, which handles the taps.
        builder.setSingleChoiceItems(dialogItems, selectedSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(BaseToolbarActivity.getPopUpIcon());
        builder.setTitle(getString(R.string.upc_view_by));
        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: // view all calls
                    updateCallHistoryList(0, null);
                    selectedSort = 0;
                    break;
                case 1: // view missed calls
                    updateCallHistoryList(3, null);
                    selectedSort = 1;
                    break;
                case 2: // Outgoing calls
                    updateCallHistoryList(2, null);
                   selectedSort = 2;
                   break;
                case 3: // Incoming calls
                    updateCallHistoryList(1, null);
                   selectedSort = 3;
                   break;
                // Cancel and any other index leave the list and selectedSort unchanged; every
                // choice then closes the dialog.
                case 4: // CANCEL
                default:
                    break;
                }
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callbacks added in onCreateView so they no longer reach this fragment.
        // The photo loader is stopped only if an adapter was ever built.
        CallBackHandler.unregisterCallLogsChangeCallBack(callLogsChangeCallBack);
        CallBackHandler.unregisterRecentCallListActionCallback(recentCallListAction);

        if (callAdapter != null) {
            callAdapter.getPhotoLoader().stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Photo loading is paused while the fragment is paused and resumed in onResume.
        if (callAdapter != null) {
            callAdapter.getPhotoLoader().pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (callAdapter != null) {
            callAdapter.getPhotoLoader().resume();
        }
        
        // Reloads with the stored mode on every resume, so the list reflects the table's current
        // contents.
        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);              
        
      // With Tabs
        if(getMVActivity().getParent() instanceof PicoStartTab){

            PicoStartTab parentActivity = (PicoStartTab)getMVActivity().getParent();

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;

    }
    
    /**
     * Deselects the four sort buttons in the list area, which are separate from the sub-tab filter
     * buttons.
     */
    private void clearSelectedButtons() {
        ((Button)fragmentRecentsView.findViewById(R.id.recentcalls_all_button)).setSelected(false);
        ((ImageButton)fragmentRecentsView.findViewById(R.id.recentcalls_incoming_sort_button)).setSelected(false);
        ((ImageButton)fragmentRecentsView.findViewById(R.id.recentcalls_outgoing_sort_button)).setSelected(false);
        ((ImageButton)fragmentRecentsView.findViewById(R.id.recentcalls_missed_sort_button)).setSelected(false);
    }
    
    /**
     * Builds this screen's tab with the recents label and icon through the inherited getTabView.
     */
    public static View getTabView(TabLayout tabHost) {
        return getTabView(tabHost, R.string.tab_recents,R.drawable.tab_icon_recents_xml);
        
    }    
    
    @Override
    public void onForeground(){
    	// Coming to the foreground calls resetReadMissedCalls on CallsTable and removes the
    	// missed-call notification before reloading the list.
    	CallsTable.getInstance().resetReadMissedCalls();
    	NotificationUtils.getInstance().removeNotificationMissedCall();
    	updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
    }
    @Override
    public void onBackground(){
        // The stop is posted to handler, and any exception, such as one from a null adapter, is
        // caught and printed. Nothing happens if handler is null.
        if(handler != null){
            handler.post(new Runnable() {

                @Override
                public void run() {
                	try{
                		callAdapter.getPhotoLoader().stop();
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }

            });
        }
    }
   
}

/*
 * Shows a list of contacts taken from one of five sources: the native address book, favorites, the
 * XMPP roster, social contacts or ring-leader rows. Which source is shown is held in screenType
 * and persisted in Prefs2 CONTACT_LIST_STATE. refreshData records the chosen source and starts
 * updateContactListAdapterTask, which fetches rows on a worker thread and then builds a matching
 * BaseContactListAdapter on the UI thread. The ResultType read from the host intent decides what a
 * tap does. CONTACT_DETAILS opens details, calls or a phone chooser; the other types hand an
 * Intent back to the host through OnFragmentInteractionListener. Change listeners registered in
 * onCreateView post refreshes to a handler and are removed in onDestroy.
 */
package com.oblezo.android.pico.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.PhoneNrSelectionBase;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.listadapter.ContactListAdapter;
import com.oblezo.android.pico.listadapter.RingLeaderListAdapter;
import com.oblezo.android.pico.listadapter.SocialContactListAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.ringleader.RingLeaderRow;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.android.pico.xmpp.XMPPContactListAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-screen state in instance fields that the background loader writes and the UI-thread
 * callbacks read; the loader publishes only through onPostExecute, so adapters are built on the UI
 * thread.
 */
@SuppressWarnings("deprecation")
public class ContactListFragment extends BaseFragment{
    /**
     * Intent extra key carrying a serializable ResultType; onCreateView falls back to
     * CONTACT_DETAILS when it is absent.
     */
    public final static String CONTACT_RESULT_TYPE = "contact_result_type";
    /**
     * Intent extra key carrying the name of a ContactScreenType constant, parsed with valueOf, so
     * the text must match a constant exactly or valueOf throws IllegalArgumentException.
     */
    public static final String SCREEN_TYPE = "screenType";
    /**
     * Layout inflated by initFragment in onCreateView; it must contain every view id this class
     * looks up.
     */
    public static int RESOURCE_ID = R.layout.contact_list;
    /**
     * Menu item ids added in onMyPrepareOptionsMenu and matched in onMyOptionsItemSelected; they
     * must stay distinct from each other.
     */
    private static final int MENU_SHOW_HIDE_SEARCH_BAR = 1042;
    private static final int MENU_ADD_CONTACT_TO_FAVORITE = 1041;
    private static final int MENU_FILTER_NATIVE = 1045;
    private static final int MENU_FILTER_XMPP = 1046;
    private static final int MENU_FILTER_FAVORITE = 1044;
    private static final int MENU_FILTER_RING_LEADER = 1048;
    private static final int MENU_FILTER_FACEBOOK = 1047;
    private static final int MENU_ADD_CONTACT = 1043;
    private static final String TAG = "ContactListActivity";
    /**
     * Decides what a tap does and whether the options menu is filled; replaced from the intent in
     * onCreateView and forced back to CONTACT_DETAILS if the intent gives null.
     */
    private ResultType currentResultType = ResultType.CONTACT_DETAILS;
    /**
     * Read from the "muc_arr" extra and passed unchanged to XMPPContactListAdapter together with
     * xmppRosterRemove.
     */
    private String[] mucContacts;
    /**
     * Written on the worker thread by doInBackground for NATIVE and FAVORITE and read in
     * onPostExecute; AsyncTask makes the write visible to the UI thread before onPostExecute runs.
     */
    private List<SyncContact> contectList = new ArrayList<SyncContact>();
    /**
     * Filled only when the XMPP source is loaded; it keeps its previous rows while other sources
     * are shown.
     */
    private List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();
    /**
     * Filled only when the FACEBOOK source is loaded.
     */
    private List<SocialContactDB> socialContactList = new ArrayList<SocialContactDB>();
    /**
     * Filled only when the RING_LEADER source is loaded.
     */
    private List<RingLeaderRow> ringLeaderContactList = new ArrayList<RingLeaderRow>();
    private ListView contactListView;
    private BaseContactListAdapter listAdapter;
    /**
     * Filter text reapplied to every newly built adapter, so a search survives a switch of source;
     * showHideSearchBar resets it to "".
     */
    private String searchText = "";
    /**
     * From the "muc_remove" extra, false by default; only the XMPP adapter uses it.
     */
    private boolean xmppRosterRemove;
    /**
     * Source currently shown; refreshData updates it and writes it to Prefs2, and onResume reads
     * it back from there.
     */
    private ContactScreenType screenType = ContactScreenType.NATIVE;
    /**
     * Flipped by showHideSearchBar in details mode, so onCreateView stores the inverse of the
     * configured default before its first call.
     */
    private boolean showSearchBar = true;
    private View fragmentContactListView;
    /**
     * True from the moment a loader task is constructed until its onPostExecute finishes;
     * refreshData returns early while it is set.
     */
    private boolean updateContact;
    /**
     * Created in onCreateView; the listeners below check it for null because a change can be
     * reported before the view exists.
     */
    private Handler contactsHandler;
    /**
     * Set in onAttach only when the host activity implements OnFragmentInteractionListener;
     * cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Contact picked in PHONE_NUMBER mode that has more than one number; kept here while dialog
     * 100 lets the user choose.
     */
    private SyncContact contactPhoneSelection;
    /**
     * Posts a reload of whatever source is current onto contactsHandler, so the refresh runs on
     * the handler's thread rather than the thread reporting the change.
     */
    BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {

        @Override
        public void contactsChanged() {
            if (contactsHandler != null) {
                contactsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshData(screenType);
                    }
                });
            }
        }

    };
    /**
     * Ignores the list of changed entries and refreshes only while the XMPP source is shown; other
     * sources pick up roster changes on their next load.
     */
    private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {
        @Override
        public void contactsChanged(List<String> changes) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (screenType == ContactScreenType.XMPP){
                        refreshData(screenType);
                    }
                }
            });
        }
    };
    /**
     * Same pattern as contactChangedListener: any social change reloads the current source through
     * contactsHandler.
     */
    SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {

        @Override
        public void socialChanged() {
            if (contactsHandler != null) {
                contactsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshData(screenType);
                    }
                });
            }
        }

    };
    /**
     * A callback with clear false rebuilds the whole GUI through initGUI; with clear true nothing
     * happens.
     */
    CallBackHandler.ContactListAction contactListAction = new CallBackHandler.ContactListAction() {

        @Override
        public void ContactListEcexuteAction(boolean clear) {
            if (!clear)
                initGUI();
        }
    };



    /**
     * Bound to the call button in CONTACT_DETAILS mode and to the whole row in the other modes. It
     * builds a result Intent according to currentResultType and passes it to the host; with no
     * host listener the tap is only logged.
     */
    private BaseContactListAdapter.ListOnItemClickListener callBtnClickListener = new BaseContactListAdapter.ListOnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener == null) {
                Log.d(TAG, "Call btn click listener clicjed, but no activty set for fragment interaction");
                return;
            }
            Intent intent = new Intent();
            switch (currentResultType) {
                case CONTACT_ID:
                    long selectedContactId;
                    if (screenType == ContactScreenType.XMPP){
                        // In XMPP mode the list holds XMPPContact rows, so the id comes from the
                        // roster entry's native link. In every other mode only SyncContact rows
                        // give an id; taps on other row types are ignored.
                        selectedContactId = ((XMPPContact)listAdapter.getContectList().get(position)).cmmsData.nativeEntryId;
                        intent.putExtra("contact_id", selectedContactId);
                    } else {
                        // Rows from the Facebook or ring-leader sources are not SyncContact, so
                        // the tap is ignored instead of failing the cast.
                        if (!(listAdapter.getContectList().get(position) instanceof SyncContact)) {
                            return;
                        }
                        selectedContactId = ((SyncContact) listAdapter.getContectList().get(position)).id;
                        intent.putExtra("contact_id", selectedContactId);
                    }
                    break;
                // The row is re-read from SyncContactsTable by id to get its full phone list.
                case PHONE_NUMBER:
                    if (!(listAdapter.getContectList().get(position) instanceof SyncContact)) {
                        return;
                    }
                    contactPhoneSelection = SyncContactsTable.getInstance().getContactById(((SyncContact) listAdapter.getContectList().get(position)).id);
                    // With two or more numbers, dialog 100 is shown on the activity and no result
                    // is sent yet; with exactly one, that number goes out as "phone_number".
                    if (contactPhoneSelection.getPhones().size() > 1) {
                        getMVActivity().showDialog(100);
                        return;
                    }
                    intent.putExtra("phone_number",
                            contactPhoneSelection.getPhones().get(0).getNumber());
                    break;
                case JID:
                    // Casts the row to XMPPContact, so this mode expects the XMPP source to be
                    // shown.
                    String jid = ((XMPPContact)listAdapter.getContectList().get(position)).jid;
                    intent.putExtra(BaseToolbarActivity.JID, jid);
                    break;
                // In details mode the call button sends nothing to the host: in XMPP it does
                // nothing, otherwise it opens a phone-number chooser for the contact and returns.
                case CONTACT_DETAILS:
                    if (screenType == ContactScreenType.XMPP){
                        return;
                    }
                    SyncContactsTable contactsTable = SyncContactsTable.getInstance();
                    SyncContact curSyncContact = contactsTable.getContactById(((SyncContact) listAdapter.getContectList().get(position)).id);
                    new PhoneNrSelectionBase(ContactListStandAloneActivity.PHONE_NR_SELECTION).createSelectPhoneNrDialog(getMVActivity(), curSyncContact);
                    return;
                default:
                    break;
            }
            // Reached for CONTACT_ID, JID and single-number PHONE_NUMBER taps; every other path
            // has already returned.
            mListener.onFragmentInteraction(intent);
        }
    };
    /**
     * Row tap in CONTACT_DETAILS mode. It opens ContactDetailsActivity with a key that depends on
     * the source, except ring-leader rows, which start a call to the row's extension instead. Any
     * Throwable, such as a failed cast, is logged so that a bad row cannot crash the list.
     */
    private BaseContactListAdapter.ListOnItemClickListener clickListener = new BaseContactListAdapter.ListOnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Log.d("BBB", "starting contact details activity");
                Intent intent = new Intent(getMVActivity(), ContactDetailsActivity.class);
                String contactId;
                switch (screenType) {
                    case FACEBOOK:
                        SocialContactDB contact = (SocialContactDB) listAdapter.getContectList().get(position);
                        intent.putExtra("CONTACT_SOCIAL_ID", contact.socialId);
                        break;
                    case XMPP:
                        XMPPContact xmppContact = (XMPPContact) listAdapter.getContectList().get(position);
                        String jid = xmppContact.getJID();
                        intent.putExtra(BaseToolbarActivity.JID, jid);
                        break;
                    case RING_LEADER:
                        RingLeaderRow ringLeaderRow = (RingLeaderRow) listAdapter.getContectList().get(position);
                        PicoUtils.startCalling(getMVActivity(), ringLeaderRow.getExtension());
                        return;
                    default:
                        // Covers NATIVE and FAVORITE; the long id is sent as a string, so id 42
                        // arrives as "42" under CONTACT_ID.
                        contactId = "" + ((SyncContact) listAdapter.getContectList().get(position)).id;
                        intent.putExtra("CONTACT_ID", contactId);
                        break;
                }

                // With NEW_TASK plus REORDER_TO_FRONT, an instance of ContactDetailsActivity that
                // already exists in the task is brought forward instead of a second one being
                // stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ContactListFragment.this.startActivity(intent);
            } catch (Throwable t) {
                Log.d("BBB", "Contact error " + t);
            }
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public ContactListFragment() {
    }

    /**
     * The handler is created before any listener is registered, so posted refreshes always have a
     * target. The SCREEN_TYPE extra takes precedence over the persisted source. The four
     * registrations at the end are undone one for one in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContactListView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);
        contactsHandler = new Handler();
        // The remembered list position is static and shared by every adapter, so it is reset here
        // and again before each manual switch of source.
        BaseContactListAdapter.resetListPosition();


        String extra;
        Intent intent = getMVActivity().getIntent();
        if (intent != null) {
            extra = intent.getStringExtra(SCREEN_TYPE);
            xmppRosterRemove = intent.getBooleanExtra("muc_remove", false);
            mucContacts = intent.getStringArrayExtra("muc_arr");
            // getSerializableExtra returns null when the extra is missing; the check below covers
            // that.
            currentResultType = (ResultType)intent.getSerializableExtra(CONTACT_RESULT_TYPE);
        } else {
            extra = null;
        }

        if (extra != null) {
            screenType = ContactScreenType.valueOf(extra);
        } else {
            screenType = (ContactScreenType) Prefs2.getEnum(Prefs2.PEF.CONTACT_LIST_STATE);
        }

        Log.d(TAG, "screentype is set to in oncreateview: " + screenType);

        if (currentResultType == null) {
            currentResultType = ResultType.CONTACT_DETAILS;
        }
        Log.d("BBB", "Current result type = " + currentResultType);
        // initGUI starts a load, so the refreshData inside showHideSearchBar returns early on
        // updateContact. The running load still reads searchText in onPostExecute, which by then
        // has been set to "".
        initGUI();
        // showHideSearchBar flips this value in details mode. For example, a configured flag of
        // true is stored here as false and then flipped to true, so the bar is shown; in the other
        // modes the bar is always shown.
        showSearchBar = !PicoUtils.getStringBoolean(R.string.show_contact_list_search_bar);
        showHideSearchBar();

        BaseSyncContacts.registerContactsChangedListener(contactChangedListener);

        CallBackHandler.registerContactListActionCallback(contactListAction);

        XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);

        SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);

        return fragmentContactListView;
    }

    /**
     * Looks up the list, starts a load for the current source, attaches the search watcher and
     * sets up the optional filter bar. It also runs again from contactListAction and onForeground.
     */
    private void initGUI()
    {
        contactListView = (ListView) fragmentContactListView.findViewById(R.id.contact_list_lv);
        PicoUtils.fixListViewRtl(contactListView);
        refreshData(screenType);

        final EditText searchEditText = (EditText) fragmentContactListView.findViewById(R.id.contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            // Filters the adapter that already exists without reloading, jumps back to the first
            // row and updates the empty-list view; before the first adapter is built the text is
            // ignored here.
            public void afterTextChanged(Editable s) {
                if (listAdapter == null) {
                    return;
                }
                BaseContactListAdapter.resetListPosition();
                searchText = searchEditText.getText().toString();
                listAdapter.setSearchFilter(searchText);
                contactListView.setSelection(0);
                contactListView.invalidate();
                setEmptyListBackground();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        updateSubTabFilterView();
    }

    /**
     * The filter bar is shown only when the config flag enables it. Each button highlights itself,
     * resets the shared list position and reloads its source; the native button is always visible,
     * and the others follow their feature flags.
     */
    private void updateSubTabFilterView() {
        boolean enableSubTabFilter = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_contact_list_screen);
        LinearLayout filterBackground = (LinearLayout) fragmentContactListView.findViewById(R.id.LinearLayout_contact_list_filter_background);
        filterBackground.setVisibility(enableSubTabFilter ? View.VISIBLE : View.GONE);
        if (enableSubTabFilter) {
            Button nativeFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_all);
            nativeFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    BaseContactListAdapter.resetListPosition();
                    refreshData(ContactScreenType.NATIVE);


                }
            });
            Button xmppFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_app);
            xmppFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    BaseContactListAdapter.resetListPosition();
                    refreshData(ContactScreenType.XMPP);
                }
            });

            Button favoriteFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_favorite);
            favoriteFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    BaseContactListAdapter.resetListPosition();
                    refreshData(ContactScreenType.FAVORITE);
                }
            });

            final Button facebookFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_facebook);
            facebookFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    // Without a stored Facebook token the login activity opens instead of a
                    // reload, though the button is still highlighted.
                    if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) == null) {
                        startActivity(new Intent(getMVActivity(), FacebookActivity.class));
                    } else {
                        BaseContactListAdapter.resetListPosition();
                        refreshData(ContactScreenType.FACEBOOK);
                    }
                }
            });


            Button ringLeaderFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_ring_leader);
            ringLeaderFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    BaseContactListAdapter.resetListPosition();
                    refreshData(ContactScreenType.RING_LEADER);
                }
            });

            // Uses the same two flags as the menu: XMPP must be enabled and the xmpp_phone_style
            // mode, which isPhoneMode reads, must be off.
            xmppFilter.setVisibility(PicoUtils.getStringBoolean(R.string.xmpp_enable) && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style) ? View.VISIBLE : View.GONE);
            favoriteFilter.setVisibility(PicoUtils.getStringBoolean(R.string.favorite_native) ? View.VISIBLE : View.GONE);
            facebookFilter.setVisibility(PicoUtils.getStringBoolean(R.string.enable_facebook_settings) ? View.VISIBLE : View.GONE);
            // refreshData, called earlier in initGUI, has normally just written this preference,
            // so the highlight matches the source being loaded.
            updateSubTabFilterButtonSelection(getViewFromScreenType((ContactScreenType) Prefs2.getEnum(Prefs2.PEF.CONTACT_LIST_STATE)));
            ringLeaderFilter.setVisibility(RingLeaderManager.isEnabled() ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Maps each of the five sources to its filter button; every current enum value has a case.
     */
    private View getViewFromScreenType(ContactScreenType screenType) {
        View selectedView = null;
        switch (screenType) {
            case NATIVE:
                selectedView = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_all);
                break;
            case XMPP:
                selectedView = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_app);
                break;
            case FAVORITE:
                selectedView = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_favorite);
                break;
            case FACEBOOK:
                selectedView = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_facebook);
                break;
            case RING_LEADER:
                selectedView = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_ring_leader);
                break;
        }
        return selectedView;
    }

    /**
     * Clears the selected state on all five filter buttons and then sets it on v, so exactly one
     * button looks active.
     */
    private void updateSubTabFilterButtonSelection(View v) {
        Button nativeFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_all);
        Button xmppFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_app);
        Button favoriteFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_favorite);
        Button facebookFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_facebook);
        Button ringLeaderFilter = (Button) fragmentContactListView.findViewById(R.id.contact_list_filter_ring_leader);
        ringLeaderFilter.setSelected(false);
        nativeFilter.setSelected(false);
        xmppFilter.setSelected(false);
        favoriteFilter.setSelected(false);
        facebookFilter.setSelected(false);
        v.setSelected(true);
    }

    /**
     * Removes the four registrations made in onCreateView so the singleton managers stop calling
     * into this fragment, then stops the current adapter's photo loader.
     */
    public void onDestroy() {
        super.onDestroy();
        BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
        XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
        SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
        CallBackHandler.unregisterContactListActionCallback(contactListAction);
        if (listAdapter != null) {
            listAdapter.getPhotoLoader().stop();
        }
    }

    /**
     * Drops the host reference; a tap arriving after this is only logged by callBtnClickListener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * A value of -1 means no position was remembered, so the list keeps its current scroll.
     */
    private void setListPosition(){
        if (BaseContactListAdapter.listPosition != -1){
            contactListView.setSelection(BaseContactListAdapter.listPosition);
            contactListView.invalidate();
        }
    }

    /**
     * A host that does not implement the interface leaves mListener null instead of failing, so
     * result taps are only logged.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            mListener = null;
        }
    }

    /**
     * Restores the scroll position and photo loading of the existing adapter, then reloads from
     * the persisted source so a switch made elsewhere is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listAdapter != null){
            setListPosition();
            listAdapter.getPhotoLoader().resume();
        }

        screenType = (ContactScreenType)Prefs2.getEnum(Prefs2.PEF.CONTACT_LIST_STATE);

        Log.d(TAG, "Screentype onResume = " + screenType);
        refreshData(screenType);
    }

    /**
     * Pauses photo loading while hidden; onResume resumes it.
     */
    public void onPause() {
        super.onPause();
        if (listAdapter != null){
            listAdapter.getPhotoLoader().pause();
        }
    }

    /**
     * Shows the placeholder image instead of the list when there is no adapter yet or it reports
     * zero rows; it is rerun after every load and filter change.
     */
    private void setEmptyListBackground(){
        ImageView ivListBackground = (ImageView) fragmentContactListView.findViewById(R.id.iv_no_list);
        LinearLayout contactList = (LinearLayout) fragmentContactListView.findViewById(R.id.linearLayout_contact_list);
        if (listAdapter != null && listAdapter.getCount() > 0){
            ivListBackground.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        } else {
            ivListBackground.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        }
    }


    /**
     * Non-null while a load is running; together with updateContact it keeps at most one load in
     * flight.
     */
    updateContactListAdapterTask task;
    /**
     * While a load is running the request is dropped, not queued, and neither screenType nor the
     * preference changes. For example, tapping favorites during a native load leaves NATIVE shown.
     * FACEBOOK without a stored token falls back to NATIVE before the state is persisted.
     */
    private void refreshData(ContactScreenType screenType)
    {
        if (updateContact){
            Log.d(TAG, "updateContact");
            return; // an update is already running
        }

        if (screenType == ContactScreenType.FACEBOOK) {
            String fbToken = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
            if (fbToken == null) {
                screenType = ContactScreenType.NATIVE;
            }
        }
        Log.d(TAG, "Screentype refreshData is set to:" + screenType);
        this.screenType = screenType;
        Prefs2.setEnum(Prefs2.PEF.CONTACT_LIST_STATE,screenType);

        if (task == null){
          task  = new updateContactListAdapterTask(screenType);
          task.execute();
        }
    }

    /**
     * The source is fixed by the constructor; the execute parameters are not used. Setting
     * updateContact in the constructor, on the UI thread, closes the refreshData guard before the
     * background work starts.
     */
    private class updateContactListAdapterTask extends AsyncTask<ContactScreenType,Void, Void>
    {
        ContactScreenType screenType;

        public updateContactListAdapterTask(ContactScreenType screenType) {
            this.screenType = screenType;
            updateContact = true;
        }

        @Override
        protected Void doInBackground(ContactScreenType... params) {
            Log.d(TAG, "start updateContactListAdapterTask = " + screenType);
            switch (screenType) {
                case NATIVE:
                    contectList = SyncContactsTable.getInstance().getContacts(false);
                    break;
                case FAVORITE:
                    contectList = SyncContactsTable.getInstance().getContacts(true);
                    break;
                case XMPP:
                    xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContacts(null);
                    break;
                case FACEBOOK:
                    socialContactList = SocialContactsTable.getInstance().getContacts();
                    break;
                case RING_LEADER:
                    ringLeaderContactList = RingLeaderManager.getRows();
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean isContactDetails = currentResultType == ResultType.CONTACT_DETAILS;
            switch (screenType) {
                case NATIVE:
                    listAdapter = new ContactListAdapter(getMVActivity(), contectList, R.drawable.default_contact_list_picture, isContactDetails,contactListView);
                    break;
                case FAVORITE:
                    listAdapter = new ContactListAdapter(getMVActivity(), contectList, R.drawable.default_contact_list_picture, isContactDetails, contactListView);
                    break;
                case XMPP:
                    listAdapter = new XMPPContactListAdapter(getMVActivity(), xmppContactList, R.drawable.default_contact_list_picture, false, mucContacts, xmppRosterRemove, contactListView);
                    break;
                case FACEBOOK:
                    listAdapter = new SocialContactListAdapter(getMVActivity(), socialContactList, R.drawable.default_contact_list_picture, contactListView);
                    break;
                case RING_LEADER:
                    listAdapter = new RingLeaderListAdapter(getMVActivity(), ringLeaderContactList, R.drawable.default_contact_list_picture, contactListView);
                    break;
            }
            if (isContactDetails) {
                listAdapter.setonCreateItemClickListener(clickListener);
                listAdapter.setCallButtonClickListener(callBtnClickListener);
            } else {
                listAdapter.setonCreateItemClickListener(callBtnClickListener);
            }
            contactListView.setAdapter(listAdapter);
            // Reapplies the current search text so a filter typed earlier stays active on the new
            // source.
            listAdapter.setSearchFilter(searchText);
            setListPosition();
            setEmptyListBackground();

            Log.d(TAG, "finish updateContactListAdapterTask = " + screenType);
            // Clearing both guards re-enables refreshData; change notifications that arrived
            // during the load were not replayed.
            task = null;
            updateContact = false;
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fills the menu only in CONTACT_DETAILS mode: search toggle and add-contact are always added,
     * and when the filter bar is disabled so are shortcuts to the other sources. For example,
     * NATIVE with favorites and ring leader enabled and XMPP and Facebook off yields search, add,
     * favorite and ring leader.
     */
    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, this.getClass().getSimpleName() + "onPrepareOptionsMenu menu for:");
        boolean enableSubTabFilter = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_contact_list_screen);
        switch (currentResultType) {
            case CONTACT_DETAILS:
                menu.clear();
                menu.add(Menu.NONE, MENU_SHOW_HIDE_SEARCH_BAR, Menu.NONE, R.string.contact_list_search).setIcon(R.drawable.ic_action_search);
                menu.add(Menu.NONE, MENU_ADD_CONTACT, Menu.NONE, R.string.upc_add_contact_title).setIcon(R.drawable.ic_menu_save_to_contacts_mdpi);

                Log.d(TAG, "Screentype: " + screenType + " enableSubTabFilter: " + enableSubTabFilter);
                if (!enableSubTabFilter) {
                    switch (screenType) {
                        case NATIVE:
                            if (PicoUtils.getStringBoolean(R.string.favorite_native)) {
                                menu.add(Menu.NONE, MENU_FILTER_FAVORITE, Menu.NONE, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
                            }

                            if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && !isPhoneMode()) {
                                menu.add(Menu.NONE, MENU_FILTER_XMPP, Menu.NONE, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
                            }

                            if (PicoUtils.getStringBoolean(R.string.enable_facebook_settings)) {
                                menu.add(Menu.NONE, MENU_FILTER_FACEBOOK, Menu.NONE, R.string.facebook_title).setIcon(R.drawable.ic_menu_facebook);
                            }

                            if (RingLeaderManager.isEnabled()) {
                                menu.add(Menu.NONE, MENU_FILTER_RING_LEADER, Menu.NONE, R.string.ring_leader_title).setIcon(R.drawable.ic_menu_allfriends);
                            }
                            break;
                        case XMPP:
                            Log.d(TAG, "Adding filter native");
                            menu.add(Menu.NONE, MENU_FILTER_NATIVE, Menu.NONE, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
                            if (PicoUtils.getStringBoolean(R.string.favorite_native)) {
                                menu.add(Menu.NONE, MENU_FILTER_FAVORITE, Menu.NONE, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
                            }

                            if (PicoUtils.getStringBoolean(R.string.enable_facebook_settings)) {
                                menu.add(Menu.NONE, MENU_FILTER_FACEBOOK, Menu.NONE, R.string.facebook_title).setIcon(R.drawable.ic_menu_facebook);
                            }

                            if (RingLeaderManager.isEnabled()) {
                                menu.add(Menu.NONE, MENU_FILTER_RING_LEADER, Menu.NONE, R.string.ring_leader_title).setIcon(R.drawable.ic_menu_allfriends);
                            }

                            break;
                        case FAVORITE:
                            menu.add(Menu.NONE, MENU_FILTER_NATIVE, Menu.NONE, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
                            if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && !isPhoneMode()) {
                                menu.add(Menu.NONE, MENU_FILTER_XMPP, Menu.NONE, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
                            }

                            if (PicoUtils.getStringBoolean(R.string.enable_facebook_settings)) {
                                menu.add(Menu.NONE, MENU_FILTER_FACEBOOK, Menu.NONE, R.string.facebook_title).setIcon(R.drawable.ic_menu_facebook);
                            }

                            if (RingLeaderManager.isEnabled()) {
                                menu.add(Menu.NONE, MENU_FILTER_RING_LEADER, Menu.NONE, R.string.ring_leader_title).setIcon(R.drawable.ic_menu_allfriends);
                            }

                            break;
                        case FACEBOOK:
                            menu.add(Menu.NONE, MENU_FILTER_NATIVE, Menu.NONE, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
                            if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && !isPhoneMode()) {
                                menu.add(Menu.NONE, MENU_FILTER_XMPP, Menu.NONE, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
                            }

                            if (PicoUtils.getStringBoolean(R.string.favorite_native)) {
                                menu.add(Menu.NONE, MENU_FILTER_FAVORITE, Menu.NONE, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
                            }

                            break;
                        case RING_LEADER:
                            menu.add(Menu.NONE, MENU_FILTER_NATIVE, Menu.NONE, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
                            if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && !isPhoneMode()) {
                                menu.add(Menu.NONE, MENU_FILTER_XMPP, Menu.NONE, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
                            }

                            if (PicoUtils.getStringBoolean(R.string.favorite_native)) {
                                menu.add(Menu.NONE, MENU_FILTER_FAVORITE, Menu.NONE, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
                            }

                            break;
                    }
                }
                break;
            // The selection modes return the menu exactly as it was passed in, without clearing
            // it.
            case CONTACT_ID:
            case JID:
            case PHONE_NUMBER:
                break;
        }

        return menu;
    }

    /**
     * Reads the xmpp_phone_style flag; when it is set, the XMPP source is not offered in the menu.
     */
    private boolean isPhoneMode() {
        return PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
    }
    /**
     * In selection modes the bar is forced visible; in details mode each call toggles it. When it
     * is shown with the action button enabled, the contact icon opens AddContactActivity;
     * otherwise a tap on the search icon area hides the soft keyboard.
     */
    private void showHideSearchBar()
    {
        if (currentResultType != ResultType.CONTACT_DETAILS){
            showSearchBar = true;
        } else {
            showSearchBar = !showSearchBar;
        }
        int visibility = showSearchBar ? View.VISIBLE : View.GONE;
        fragmentContactListView.findViewById(R.id.linearLayout_search).setVisibility(visibility);
        if (showSearchBar && PicoUtils.getStringBoolean(R.string.search_action_button_enable)) {
            ImageView contactIcon = (ImageView) fragmentContactListView.findViewById(R.id.contact_list_iv);
            contactIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getMVActivity(), AddContactActivity.class);
                    intent.putExtra("CAMARA", true);
                    intent.putExtra("NUMBER", "");
                    intent.putExtra("IS_ADD", true);
                    startActivity(intent);
                }
            });
            contactIcon.setImageResource(R.drawable.dialpad_add_contact_icon);
            fragmentContactListView.findViewById(R.id.search_icon_layout).setClickable(true);
        } else {
            fragmentContactListView.findViewById(R.id.search_icon_layout).setClickable(true);
            fragmentContactListView.findViewById(R.id.search_icon_layout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((InputMethodManager) AndroidAdapter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });
        }

        // Clearing the filter before reloading means the next adapter is built unfiltered, even
        // when the reload is skipped because a running load reads searchText only when it
        // finishes.
        searchText = "";
        refreshData(screenType);

    }

    /**
     * Returns true for every id, including ones it does not handle, so the item is always treated
     * as consumed.
     */
    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        Intent returnIntent;
        switch (item.getItemId()) {
            // Same extras as the add-contact action of the search bar icon.
            case MENU_ADD_CONTACT:
                returnIntent = new Intent(getMVActivity(), AddContactActivity.class);
                returnIntent.putExtra("CAMARA", true);
                returnIntent.putExtra("NUMBER", "");
                returnIntent.putExtra("IS_ADD", true);
                startActivity(returnIntent);
                break;
            case MENU_ADD_CONTACT_TO_FAVORITE:
                break;
            case MENU_SHOW_HIDE_SEARCH_BAR:
                showHideSearchBar();
                break;
            case MENU_FILTER_NATIVE:
                BaseContactListAdapter.resetListPosition();
                refreshData(ContactScreenType.NATIVE);
                break;
            case MENU_FILTER_FAVORITE:
                BaseContactListAdapter.resetListPosition();
                refreshData(ContactScreenType.FAVORITE);
                break;
            case MENU_FILTER_XMPP:
                BaseContactListAdapter.resetListPosition();
                refreshData(ContactScreenType.XMPP);
                break;
            // Without a stored Facebook token the login activity opens and the current list stays
            // as it is.
            case MENU_FILTER_FACEBOOK:
                if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) == null) {
                    startActivity(new Intent(getMVActivity(), FacebookActivity.class));
                } else {
                    BaseContactListAdapter.resetListPosition();
                    refreshData(ContactScreenType.FACEBOOK);
                }

                break;

            case MENU_FILTER_RING_LEADER:
                BaseContactListAdapter.resetListPosition();
                refreshData(ContactScreenType.RING_LEADER);
                break;
            default:
                break;
        }

        return true;
    }



    /**
     * Constant names are parsed from the SCREEN_TYPE extra with valueOf, so renaming one breaks
     * any caller passing the old name.
     */
    public enum ContactScreenType {
        FACEBOOK,
        FAVORITE,
        NATIVE,
        XMPP,
        RING_LEADER
    }

    /**
     * Builds the contacts tab with its label and icon through the inherited getTabView.
     */
    public static View getTabView(TabLayout tabHost){
        return getTabView(tabHost, R.string.tab_contact, R.drawable.tab_icon_contacts_xml);
    }

    /**
     * CONTACT_DETAILS is browsing; the others make a tap return a value to the host: a long
     * "contact_id", a JID under BaseToolbarActivity.JID, or "phone_number".
     */
    public enum ResultType {
        CONTACT_DETAILS, CONTACT_ID, JID, PHONE_NUMBER
    }

    /**
     * Receives the result of a contact selection when the hosting activity implements it.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The Intent holds exactly one of those extras; in CONTACT_DETAILS mode this is never
         * called.
         */
        void onFragmentInteraction(Intent result);
    }

    /**
     * Back with any active phone session opens ConnectedActivity and consumes the key; otherwise
     * false leaves the default handling in place.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!MVPhoneCommands.getSessions().isEmpty()){
                startActivity(new Intent(getMVActivity(), ConnectedActivity.class));
                return true;
            }

        }
        return false;
    }

    /**
     * Rebuilds the GUI later through handler instead of immediately; nothing happens while handler
     * is null.
     */
    @Override
    public void onForeground() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initGUI();
                }
            });
        }
    }

    /**
     * Stops photo loading through handler; any exception, including one from a null adapter, is
     * caught and printed.
     */
    @Override
    public void onBackground() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listAdapter.getPhotoLoader().stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}

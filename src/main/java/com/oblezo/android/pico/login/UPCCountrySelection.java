/*
 * Runs a three-step country picker in one activity by showing one of three layout sections at a
 * time. The first step's button fetches a token and the available domains in the background. On
 * success the second step lists them with a flag each; on failure a connection error is shown.
 * Tapping a row fills the third step, and confirming there downloads the language strings for that
 * domain, parses them when new, saves the domain and opens UPCLoginActivity. The back key walks
 * the steps in reverse and closes the application from the first.
 */
package com.oblezo.android.pico.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CountrySelectionRow;
import com.oblezo.android.pico.listadapter.UPCCountrySelectionAdapter;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationDomain;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.HashMap;
import java.util.List;

public class UPCCountrySelection extends BaseToolbarActivity {

    private enum CountrySelectionStage {
        STAGE1, STAGE2, STAGE3
    }

    private static final String TAG = "UPCCountrySelection";
    public static final String COUNTRY_SELECTION_LIST = "country_selection_list";
    public static final String COUNTRY_SELECTION = "country_selection";
    /**
     * Joined with the lower-cased country code to look up a flag drawable by name.
     */
    public static final String COUNTRY_IMAGE_PREFIX = "country_selection_";
    // View UI Elements
    View stage1;
    View stage2;
    View stage3;

    // Stage 3 Country Selected UI Elements
    TextView countrySelectedName;
    ImageView countrySelectedPicture;

    // Country Selection
    CountrySelectionStage currentStage = CountrySelectionStage.STAGE1;
    /**
     * Set in GetDomainTask.onPostExecute just before initStage2GUI reads it.
     */
    List<IntegrationDomain> countrySelectionList;
    /**
     * The row tapped in the second step; RetrieveStringsTask reads its country ID in the
     * background and again on the UI thread.
     */
    CountrySelectionRow currentCountrySelectionRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableTitleBarAction = false;
        setContentView(R.layout.upc_country_selection);

        initGUI();
        showStage(CountrySelectionStage.STAGE1);
    }

    private void initGUI() {

        stage1 = findViewById(R.id.linearLayout_stage1);
        stage2 = findViewById(R.id.linearLayout_stage2);
        stage3 = findViewById(R.id.linearLayout_stage3);

        // The second step is not set up here because its list needs the domains that GetDomainTask
        // fetches.
        initStage1GUI();
        initStage3GUI();
    }

    private void initStage1GUI() {

        Button ok = (Button) findViewById(R.id.upc_country_select_next_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetDomainTask().execute();
            }
        });
    }

    /**
     * Runs after each successful domain fetch and builds a fresh adapter each time.
     */
    private void initStage2GUI() {
        UPCCountrySelectionAdapter adapter;
        ListView countrySelectionListView = (ListView) findViewById(R.id.upc_select_your_country_lv);

        adapter = new UPCCountrySelectionAdapter(this,
                R.id.upc_select_your_country_lv, R.layout.upc_country_selection_row);

        // Each entry is either an IntegrationDomain or a HashMap with the same fields
        String CountryCode = null;
        String CountryName = null;
        String DomainName = null;

        for (Object item : countrySelectionList) {
            if (item instanceof IntegrationDomain) {
                IntegrationDomain domainItem = (IntegrationDomain) item;
                CountryCode = domainItem.getCountryCode();
                CountryName = domainItem.getCountryName();
                DomainName = domainItem.getDomainName();
            } else if (item instanceof HashMap) {
                HashMap<?, ?> hashMapItem = (HashMap<?, ?>) item;
                // Each map must hold countryCode, countryName and domainName; calling toString on
                // a missing key throws NullPointerException.
                CountryCode = hashMapItem.get("countryCode").toString();
                CountryName = hashMapItem.get("countryName").toString();
                DomainName = hashMapItem.get("domainName").toString();
            }
            // For example, code "DE" looks up country_selection_de; a result of 0 means no such
            // drawable exists, so the generic R.drawable.active is used instead.
            int CountryFlagImage = ResourceManager.getInstance().getRDrawableValue(
                    COUNTRY_IMAGE_PREFIX + CountryCode.toLowerCase());
            if (CountryFlagImage == 0) {
                CountryFlagImage = R.drawable.active;
            }
            adapter.addListRow(CountryName, DomainName, CountryFlagImage);
        }

        adapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // The adapter's items are CountrySelectionRow objects; the clicked row is kept for
                // the confirm step and shown in the third section.
                currentCountrySelectionRow = (CountrySelectionRow) parent.getItemAtPosition(position);

                countrySelectedName.setText(currentCountrySelectionRow.getCountryName());

                countrySelectedPicture.setBackgroundDrawable(getResources().getDrawable(
                        currentCountrySelectionRow.getCountryImage()));
                showStage(CountrySelectionStage.STAGE3);
            }
        });
    }

    private void initStage3GUI() {

        countrySelectedName = (TextView) findViewById(R.id.upc_country_selected_name_tv);
        countrySelectedPicture = (ImageView) findViewById(R.id.upc_country_selected_picture_iv);

        Button back = (Button) findViewById(R.id.upc_country_selected_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStage(CountrySelectionStage.STAGE2);
            }
        });
        Button confirm = (Button) findViewById(R.id.upc_country_selected_confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RetrieveStringsTask().execute();
            }
        });
    }

    private void showStage(CountrySelectionStage stage) {
        currentStage = stage;
        switch (stage) {
            case STAGE1:
                stage1.setVisibility(View.VISIBLE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.GONE);
                break;
            case STAGE2:
                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.VISIBLE);
                stage3.setVisibility(View.GONE);
                break;
            case STAGE3:
                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: the third step returns to the list, the second returns to the
        // start, and the first closes the application.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (currentStage) {
                case STAGE1:
                    LogoutManager.closeApplication(true);
                    break;
                case STAGE2:
                    showStage(CountrySelectionStage.STAGE1);
                    break;
                case STAGE3:
                    showStage(CountrySelectionStage.STAGE2);
                    break;
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows a blocking progress dialog and fetches a token, then the domain list, off the UI
     * thread. On the UI thread it then either shows the second step or reports a connection error.
     */
    private class GetDomainTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        /**
         * Stays null if the token request fails or the domain call returns null, and onPostExecute
         * treats null as failure.
         */
        private AvailableDomainsResultWrapperV2 adrw;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                // Any exception from cancelling the dialog is ignored, so the result is still
                // handled.
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }

            if (adrw == null) {
                // Domains could not be retrieved
                handelLoginCMSResult(0);
                return;
            }

            // Init the select country screen
            countrySelectionList = adrw.getAvailableDomain();
            initStage2GUI();
            showStage(CountrySelectionStage.STAGE2);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(UPCCountrySelection.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            // Not cancelable, so the user cannot dismiss it while the request is running.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Domains are requested only after a token has been obtained.
            if (LoginManager.performGetToken()) {
                adrw = CmsWrapper.getAvailableDomains();
            }
            return null;
        }
    }

    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        private ClientLanguageResourceResultWrapper clrrw;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }

            // Handel the result
            // NOT_MODIFIED (the strings held are current) succeeds too, as on the login screen
            if (!clrrw.isOperationResult()) {
                handelLoginCMSResult(0);
                return;
            } else if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                XmlParser xmlParser = new XmlParser();
                Log.d(TAG, "New language file from server, language: "
                        + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                xmlParser.parse(clrrw.getLanguageCode());
            }

            // Store the selected country's domain ID
            Prefs.setDomain(currentCountrySelectionRow.getCountryID());

            // The extra tells UPCLoginActivity that the strings were already fetched. finish
            // removes this screen, so back from login does not return here.
            Intent i = new Intent(UPCCountrySelection.this, UPCLoginActivity.class);
            i.putExtra("strings_retrieved", true);
            startActivity(i);

            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(UPCCountrySelection.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Sends the chosen domain's ID, the current language ID, the platform name, the
            // current resource version and the XML file name.
            clrrw = CmsWrapper.getClientLanguageResource(
                    currentCountrySelectionRow.getCountryID(),
                    ResourceManager.getInstance().getLanguageID(), "Android", String
                            .valueOf(ResourceManager.getInstance().getVersion()),
                    XmlParser.xmlfileName);
            return null;
        }
    }

    /**
     * Both tasks pass 0 here when their request fails.
     */
    private void handelLoginCMSResult(int result) {
        UPCLoginActivity.LoginCMSResult opResult = UPCLoginActivity.LoginCMSResult.findValue(result);
        // Every result is handled as a connection error
        switch (opResult) {
            default:
                // The generic connection error is shown only when handleNoInternetError returns
                // false.
                if (!ErrorHandler.handleNoInternetError(this)) {
                    ErrorHandler.handleConnectionError(this);
                }
                break;
        }
    }

}

/*
 * Lets the user choose the sound for incoming calls or, when started with XMPP_RING true, for
 * incoming XMPP messages. onCreate builds the list of system ringtones or notification sounds and
 * puts the default entries first (and the customer entry too, with the specific-ring option). It
 * hands that list and the stored choice to RingtonesListAdapter, then adds audio files the user
 * added earlier. The add button opens an audio picker, and the picked file is stored in
 * preferences and added to the list. The save button writes the adapter's selection back to
 * preferences and finishes. The adapter's preview is stopped on pause and on finish.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.listadapter.RingtonesListAdapter;
import com.oblezo.android.pico.preferences.Prefs2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RingtoneActivity extends BaseToolbarActivity {
    /**
     * Request code passed with the picker in openPicker and checked again in onActivityResult.
     */
    public final static int RINGTONE_ID = 123;
    public final static String XMPP_RING = "XMPP_RING";
    private RingtonesListAdapter rla;
    private boolean isXMPP;
    public static final String SPECIFIC_RINGTONE = "SPECIFIC_RINGTONE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_layout);

        // isXMPP picks both the RingtoneManager type and every preference key this screen reads or
        // writes.
        isXMPP = getIntent().getBooleanExtra(XMPP_RING, false);
        List<RingtoneHolder> ringtonelist = getRingtones(isXMPP);
        ListView ringtones = (ListView) findViewById(R.id.ringtones_lv);

        String value;

        if (isXMPP) {
            value = Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND);
        } else {
            value = Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND);
        }


        if (PicoUtils.getStringBoolean(R.string.enable_specific_ring_option)) {
            // With the specific-ring option the customer and default choices go before the system
            // entries; without it only the default does.
            ringtonelist.add(0, new RingtoneHolder(getString(R.string.ringtone_default_customer), null, RigntoneType.CUSTOMER));
            ringtonelist.add(1, new RingtoneHolder(getString(R.string.ringtone_default), null, RigntoneType.DEFAULT));
        } else {
            ringtonelist.add(0, new RingtoneHolder(getString(R.string.ringtone_default), null));
        }

        rla = new RingtonesListAdapter(this, ringtonelist, value, isXMPP);

        // Must run after rla is created, since loadHolders adds the stored entries through the
        // adapter.
        loadHolders(isXMPP);
        ringtones.setAdapter(rla);

        Button add = (Button) findViewById(R.id.ringtone_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });

        Button save = (Button)findViewById(R.id.ringtone_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save is pressed
                String ring = null;
                // ring stays null when the adapter returns no uri, and that null is what gets
                // stored.
                if (rla.getUri() != null)
                    ring = rla.getUri().toString();

                // The specific-ringtone flag is written on both the call and the XMPP screens.
                Prefs2.setEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE, (rla.isCustomerRingtone()) ? Enums.BooleanExtended.TRUE : Enums.BooleanExtended.FALSE);

                if (isXMPP) {
                    Prefs2.setString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND, ring);
                } else {
                    // For calls, a customer choice stores the SPECIFIC_RINGTONE marker in place of
                    // a uri.
                    if (rla.isCustomerRingtone()) {
                        Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, SPECIFIC_RINGTONE);
                    } else {
                        Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, ring);

                    }
                }


                finish();
            }
        });
    }


    /**
     * Wraps each cursor row's title and uri as a SIMPLE holder. The returned list is a mutable
     * ArrayList so onCreate can insert the default entries at its head.
     */
    public List<RingtoneHolder> getRingtones(boolean isXMPP) {
        RingtoneManager manager = new RingtoneManager(this);

        if (isXMPP) {
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            manager.setType(RingtoneManager.TYPE_RINGTONE);
        }

        Cursor cursor = manager.getCursor();
        String title;
        Uri uri;
        // Returns an empty list when the cursor is empty and cannot move to its first row.
        if (cursor.getCount() == 0)
            if (!cursor.moveToFirst())
                return new ArrayList<RingtoneHolder>();
        List<RingtoneHolder> ringtones = new ArrayList<RingtoneHolder>();
        // The cursor starts before its first row, so moveToNext before each read adds every row.
        while (!cursor.isAfterLast() && cursor.moveToNext()) {
            title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // getRingtoneUri is given the cursor's current position, which is the row whose title
            // was just read.
            uri = manager.getRingtoneUri(cursor.getPosition());
            ringtones.add(new RingtoneHolder(title, uri));
        }
        return ringtones;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any preview the adapter is playing when the screen leaves the foreground.
        rla.stopRingtone();
    }

    @Override
    public void finish() {
        super.finish();
        rla.stopRingtone();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back goes through finish, so the preview is stopped and nothing is saved.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Asks for an audio item from external storage through a chooser; the answer comes back in
     * onActivityResult under RINGTONE_ID.
     */
    private void openPicker(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/audio");
        intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.add_ringtone_title)), RINGTONE_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results and results without an intent are ignored.
        if (intent != null && resultCode == RESULT_OK) {
            if (requestCode == RINGTONE_ID) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String title = null;
                    try {
                        // Looks up the column named title in the picked item; any failure while
                        // querying or reading it leaves title null.
                        Cursor audio = getContentResolver().query(uri, null, null, null, null);
                        audio.moveToFirst();
                        for (int i = 0; i < audio.getColumnCount(); i++) {
                            try {
                                if (audio.getColumnName(i).equals("title")) {
                                    title = audio.getString(i);
                                    break;
                                }
                            }catch (Throwable t){

                            }
                        }
                        audio.close();
                    } catch (Throwable t) {

                    }
                    String path = CSUtils.getRealPathFromURI(this, uri, ContentType.AUDIO);
                    // With no title found, the name is taken from the resolved file path instead.
                    if (title == null)
                        title = getNameFromPath(path);

                    RingtoneHolder holder = new RingtoneHolder(title, uri, RigntoneType.PATH);
                    holder.setFullPath(path);
                    // The holder is stored in preferences before being shown, and is passed to the
                    // adapter with true where loadHolders passes false.
                    saveHolder(isXMPP, holder);
                    rla.addItem(holder, true);
                }
            }
        }

    }

    /**
     * Stores the holder in holderToString form under ADDED_RINGTONES_XMPP or ADDED_RINGTONES_CALL,
     * chosen by isXMPP.
     */
    private void saveHolder(boolean isXMPP, RingtoneHolder holder) {
        Prefs2.PF pf = isXMPP ? Prefs2.PF.ADDED_RINGTONES_XMPP : Prefs2.PF.ADDED_RINGTONES_CALL;

        Prefs2.setString(pf, holderToString(holder));
    }

    /**
     * Reads the same key as saveHolder and turns each '@'-separated entry into a PATH holder; an
     * empty string adds nothing.
     */
    private void loadHolders(boolean isXMPP){
        String listToString;
        Prefs2.PF pf = isXMPP ? Prefs2.PF.ADDED_RINGTONES_XMPP : Prefs2.PF.ADDED_RINGTONES_CALL;
        listToString = Prefs2.getString(pf);
        if (!listToString.equalsIgnoreCase("")) {
            String[] list = listToString.split("@");
            for (String s : list) {
                RingtoneHolder holder = stringToholder(s);
                    rla.addItem(holder, false);
            }
        }
    }

    /**
     * One row of the list: a title, a uri, a type telling which kind of entry it is, and fullPath,
     * which the shown code sets only for user-added files.
     */
    public class RingtoneHolder {
        public String title;
        public Uri uri;
        public RigntoneType type;
        public String fullPath;

        /**
         * Marks the entry SIMPLE; used for system sounds and for the default row when the
         * specific-ring option is off.
         */
        public RingtoneHolder(String title, Uri uri) {
            this.title = title;
            this.uri = uri;
            type = RigntoneType.SIMPLE;
        }

        public RingtoneHolder(String title, Uri uri, RigntoneType type) {
            this.title = title;
            this.uri = uri;
            this.type = type;
        }

        public void setFullPath(String path){
            fullPath = path;
        }
    }

    public enum RigntoneType {
        SIMPLE, /*plain ringtone*/
        CUSTOMER, /*specific customer ringtone*/
        DEFAULT, /*default ringtone*/
        PATH /*user ringtone uri and path*/
    }

    private String holderToString(RingtoneHolder holder) {

        StringBuilder sb = new StringBuilder();
        sb.
                append(holder.uri.toString())
                .append("&")
                .append(holder.fullPath);

        return sb.toString();

    }

    /**
     * Reverses holderToString: split[0] is the uri and split[1] the path. The title is not stored,
     * so it is rebuilt from the path's file name.
     */
    private RingtoneHolder stringToholder(String string){
        String[] split = string.split("&");
        RingtoneHolder holder = new RingtoneHolder(getNameFromPath(split[1]), Uri.parse(split[0]), RigntoneType.PATH);
        holder.setFullPath(split[1]);
        return holder;
        }


    /**
     * Returns the last path segment through File.getName, so /sdcard/Music/a.mp3 gives a.mp3.
     */
    private String getNameFromPath(String path){
        File file = new File(path);
        return file.getName();
    }
}

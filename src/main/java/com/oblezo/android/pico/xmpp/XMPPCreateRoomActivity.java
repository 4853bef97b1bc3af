/*
 * First step of creating a group chat room. In phone style it opens the contact search right away,
 * with ROOM_NAME_PHONE_DESIGN as the room name. Otherwise it shows a name field whose Next button
 * appears only while the field has text. Next passes the typed name and the MUC flag to
 * XmppSearchContactsListActivity. In both paths this screen finishes once the search screen has
 * been started, so it leaves the back stack.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class XMPPCreateRoomActivity extends BaseLangFileActivity
{
    /**
     * Intent extra keys. This screen sends MUC and ROOM_NAME. In phone style, the
     * ROOM_NAME_PHONE_DESIGN constant itself is sent as the ROOM_NAME value.
     */
    public static final String MUC = "muc";
    public static final String MUC_ARR = "muc_arr";
    public static final String MUC_REMOVE = "muc_remove";
    public static final String ROOM_NAME = "roomName";
    public static final String ROOM_NAME_PHONE_DESIGN = "roomNamePhoneDesign";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
        {
            Intent contactSearchIntent = new Intent(this, XmppSearchContactsListActivity.class);
            contactSearchIntent.putExtra(MUC, true);
            contactSearchIntent.putExtra(ROOM_NAME, ROOM_NAME_PHONE_DESIGN);
            startActivity(contactSearchIntent);
            finish();
        }
        else
        {
            setContentView(R.layout.xmpp_create_room);
            // An optional room name from the starting intent fills the field. Without one, the
            // Next layout stays hidden until the user types.
            final String roomNameStr = getIntent().getStringExtra(ROOM_NAME);
            final EditText roomName = ((EditText) findViewById(R.id.room_name_et));
            View customView = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, Gravity.RIGHT, true);
            final LinearLayout layout = ((LinearLayout) customView.findViewById(R.id.xmpp_create_btn_layout));
            if (roomNameStr != null)
            {
                roomName.setText(roomNameStr);
            }
            else
            {
                layout.setVisibility(View.GONE);
            }
            TextView tv = ((TextView) customView.findViewById(R.id.xmpp_create_tv));
            tv.setText(getString(R.string.next));
            
            roomName.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                @Override
                public void afterTextChanged(Editable s)
                {
                    // Only a fully empty field hides Next. Whitespace counts as text, so " " shows
                    // the button and also passes the check in the click handler.
                    if (roomName.getText().toString().equals(""))
                    {
                        layout.setVisibility(View.GONE);
                    }
                    else
                    {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String roomNmStr = roomName.getText().toString();
                    // The click handler checks for an empty name again and shows a toast instead
                    // of moving on.
                    if (roomNmStr.equals(""))
                    {
                        GUIUtils.createToast(XMPPCreateRoomActivity.this, getString(R.string.room_no_name_error));
                    }
                    else
                    {
                        Intent contactSearchIntent = new Intent(XMPPCreateRoomActivity.this,
                                                                XmppSearchContactsListActivity.class);
                        contactSearchIntent.putExtra(MUC, true);
                        contactSearchIntent.putExtra(ROOM_NAME, roomNmStr);
                        startActivity(contactSearchIntent);
                        finish();
                    }
                }
            });
            
            TextView title = ((TextView) customView.findViewById(R.id.xmpp_create_title_tv));
            title.setText(getString(R.string.create_room));
            
            TextView subTitle = ((TextView) customView.findViewById(R.id.xmpp_create_subtitle_tv));
            // The action bar shows only a title. The subtitle view is hidden.
            subTitle.setVisibility(View.GONE);
        }
    }
}

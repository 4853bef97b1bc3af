/*
 * Turns a list of XMPP contacts into rows. A null entry in currentContectList is drawn as a letter
 * header, taken from the name of the contact after it. In selection mode each row has a check box,
 * the checked JIDs are kept in mucContacts, and the count goes to SelectedContactsListener after
 * every change. The constructor either strips pre-selected JIDs from the list or starts them as
 * checked. Row views are built once in getHolder and reused through their tag.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class XMPPContactListAdapter extends BaseContactListAdapter
{  
    /**
     * Static, so it is shared by every instance. Each getView call sets it to the list's first
     * visible position, and resetXmppListPosition sets it to -1.
     */
    public static int xmppListPosition;
    
    /**
     * Read once per adapter. It picks the photo id and type in getView and decides whether the
     * XMPP icon is shown in getHolder.
     */
    private boolean nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
    private boolean rosterSelection;
    /**
     * JIDs of checked contacts. The check listener removes a JID before adding it, so checking the
     * same row twice still leaves one copy.
     */
    private List<String> mucContacts;
    private SelectedContactsListener selectedContactsListener;

    public interface SelectedContactsListener
    {
        /**
         * Receives mucContacts.size() after every check box change.
         */
        void onSelect(int count);
    }

    public void setSelectedContactsListener(SelectedContactsListener selectedContactsListener)
    {
        this.selectedContactsListener = selectedContactsListener;
    }

    public List<String> getMucContacts()
    {
        return mucContacts;
    }

    /**
     * Replaces the selection. Check boxes read the new list the next time their rows are drawn.
     */
    public void setMucContacts(List<String> mucContacts)
    {
        this.mucContacts = mucContacts;
    }

    public XMPPContactListAdapter(Context context, List<XMPPContact> list, int cellLayout, boolean rosterSelection,
                                  String[] preSelected, boolean removePreSelected, ListView list2)
    {
        // The same cmms_enable flag that sets nativeContacts also chooses the photo loader: the
        // combined social loader when it is on, the plain XMPP loader when it is off.
        super(context, list, cellLayout, PicoUtils.getStringBoolean(R.string.cmms_enable) ? new CombineSocialPhotoLoader() : new XMPPPhotoLoader(), list2);
        this.rosterSelection = rosterSelection;
        mucContacts = new ArrayList<String>();
        if (preSelected != null)
        {
            if (removePreSelected)
            {
                for (String ps : preSelected) //Remove from list
                {
                    // The list is walked backwards so removing a match does not shift the entries
                    // still to be checked. Every contact whose jid equals the pre-selected value
                    // is removed.
                    for (int i = list.size() - 1; i >= 0; i--)
                    {
                        XMPPContact c = list.get(i);
                        if (c.jid.equals(ps))
                            list.remove(c);
                    }
                }
                
                // An empty search filter is applied once the list has been trimmed.
                setSearchFilter("");            
            }
            else
            {
                for (String ps : preSelected)
                {
                    // When the pre-selected JIDs are kept in the list, they start out checked.
                    mucContacts.add(ps);
                }
            }
        }
        
        mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
    }
    
    @Override
    public String getName(Object o)
    {
        return ((XMPPContact) o).getName();
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The base getView runs first, but its return value is not used. The row that is returned
        // comes from getHolder.
        super.getView(position, convertView, parent);

        if(contactListView != null)
        {
            xmppListPosition = contactListView.getFirstVisiblePosition();
        }
        
        // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
        View holder;
        final ViewHolder viewHolder;
        
        // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
        holder = getHolder(convertView, position);
        
        viewHolder = (ViewHolder)holder.getTag();
        
        boolean isHeader = false; 
        // A null element marks a header row. Header rows are disabled and their context menu,
        // click and long-click listeners are cleared, so a reused view does not keep a contact's
        // handlers.
        isHeader = currentContectList.get(position) == null;
        holder.setEnabled(!isHeader); 
        if (isHeader)
        {
            viewHolder.contactLayout.setVisibility(View.GONE);
            viewHolder.headerLayout.setVisibility(View.VISIBLE);
            
            holder.setOnCreateContextMenuListener(null);
            holder.setOnClickListener(null);
            holder.setOnLongClickListener(null);
            
            // The header letter comes from the element at position+1. For example, a next contact
            // named "alice" gives "A". This needs a header to be followed by a contact with a
            // non-empty name.
            final XMPPContact contact = (XMPPContact) currentContectList.get(position+1);
            String headerLetter = (contact.getName().substring(0, 1)).toUpperCase();
            viewHolder.textHeader.setText(headerLetter);
            if(PicoUtils.getStringBoolean(R.string.show_contact_list_index_background))
            {
                viewHolder.textHeaderLayout.setBackgroundResource(R.drawable.contact_list_index_background);
                viewHolder.lineIv.setVisibility(View.VISIBLE);
            }
            else
            {
                String contactColor = context.getString(R.color.contact_list_header);
                // The color value "#0" is treated as "no color" and gives a background of 0. Any
                // other value is parsed with Color.parseColor.
                if(!contactColor.equals("#0"))
                    viewHolder.textHeaderLayout.setBackgroundColor(Color.parseColor(contactColor));
                else
                    viewHolder.textHeaderLayout.setBackgroundColor(0);
                viewHolder.lineIv.setVisibility(View.GONE);
            }
            viewHolder.contactDivider.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.contactDivider.setVisibility(View.VISIBLE);
            viewHolder.contactLayout.setVisibility(View.VISIBLE);
            viewHolder.headerLayout.setVisibility(View.GONE);
            
            final XMPPContact contact = (XMPPContact) currentContectList.get(position);
            String nameStr = GUIUtils.fixStringFormat(contact.getName(), 15);
            
            highLlightText(nameStr, viewHolder.text);

            // By default the photo uses the contact's recordId with type "XMPP". In native mode it
            // uses the cmms photo id, with either the social photo type or "NATIVE".
            long id = contact.recordId;
            String photoType = "XMPP";
            if (nativeContacts)
            {                
                id = contact.getCmmsPhotoId();
                photoType = SocialManager.getInstance().isSocialXmppContact(contact) ? SocialManager.getInstance().
                            getPhotoIdType(contact) : "NATIVE";
            }
            
            // Groups get the group picture as a placeholder. Other contacts pass -1.
            int drawablePlaceHolder = -1;
            if (contact.isGroup)
            {
                drawablePlaceHolder = R.drawable.img_group_picture;
            }
            mPhotoLoader.loadPhoto(viewHolder.image, id, photoType, drawablePlaceHolder);
            
            // The second text line stays blank for groups and when phone style is off. Otherwise
            // it shows the name derived from the contact's JID, with search highlighting.
            if (contact.isGroup || !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
            {
                viewHolder.statusTv.setText("");
            }
            else
            {
                String jidName = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
                highLlightText(jidName, viewHolder.statusTv);
            }
            viewHolder.statusIcon.setBackgroundDrawable(contact.getIconMode());
            
            if (rosterSelection)
            {
                // The listener is replaced before setChecked below. Otherwise a recycled check box
                // would update the contact of the row it showed before.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
                    {
                        mucContacts.remove(contact.jid);
                        if (isChecked)
                            mucContacts.add(contact.jid);
                        else
                            mucContacts.remove(contact.jid);
                        
                        if (selectedContactsListener != null) selectedContactsListener.onSelect(mucContacts.size());                
                    }
                    
                });
                // This sync can itself fire the new listener. The listener then sets mucContacts
                // to the same state it already has.
                viewHolder.checkBox.setChecked(mucContacts.contains(contact.jid));
                // The box cannot be clicked on its own. It is toggled through the row click
                // handler instead.
                viewHolder.checkBox.setClickable(false);
            }     
            
            holder.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                {
                    // The adapter position is passed to the outer listener in place of menuInfo.
                    if (onCreateContextMenuListener != null)
                        onCreateContextMenuListener.onCreateContextMenu(menu, v, position);
                }

            });
            
            holder.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // An item click listener, if set, takes over the click. Only without one does
                    // a click toggle a visible check box.
                    if (onCreateItemClickListener != null)
                        onCreateItemClickListener.onItemClick(null, v, position, 0);                    
                    else
                    {
                        if (viewHolder.checkBox.getVisibility() == View.VISIBLE)
                            viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                    }
                }
            });
        }
        
        return holder;
    }
    
    private static class ViewHolder
    {
        TextView statusTv;
        ImageView image;
        ImageView statusIcon; 
        TextView text;
        CheckBox checkBox;
        ImageView xmppIv;
        TextView textHeader;
        LinearLayout contactLayout;
        LinearLayout headerLayout;
        LinearLayout contactDivider;
        LinearLayout textHeaderLayout;
        ImageView lineIv;
    } 

    /**
     * Inflates and wires a new row only when convertView is null. Otherwise convertView is
     * returned unchanged, and its tag must already hold a ViewHolder from an earlier call. The
     * position argument is not used.
     */
    private View getHolder(View convertView, final int position)
    {
        ViewHolder holder;
        View holderBack = convertView;
        if (convertView == null)
        {
        	int resId = BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_contact_row);
            holderBack = mInflater.inflate(resId, null);

            // Creates a ViewHolder and stores references to the child views
            holder = new ViewHolder();
            holder.statusTv = (TextView) holderBack.findViewById(R.id.contacts_list_textview_status);
            holder.image = (ImageView) holderBack.findViewById(R.id.contacts_list_ImageView_picture);
            holder.statusIcon = (ImageView) holderBack.findViewById(R.id.contacts_list_Image_status);
            holder.textHeaderLayout = (LinearLayout) holderBack.findViewById(R.id.text_header_layout);
            holder.checkBox = (CheckBox) holderBack.findViewById(R.id.checkBox1);
            // With presence turned off, the status icon is hidden and the status text shows only
            // in phone style. With presence on, both are shown.
            if(!PicoUtils.getStringBoolean(R.string.show_presence_in_xmpp_contacts_list))
            {
                if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
                {
                    holder.statusTv.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.statusTv.setVisibility(View.GONE);
                }
                holder.statusIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.statusTv.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
            holder.xmppIv = (ImageView) holderBack.findViewById(R.id.xmpp_contact_iv);
            // The XMPP marker shows only in native mode without phone style. INVISIBLE keeps its
            // space in the layout.
            if (nativeContacts && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) 
                holder.xmppIv.setVisibility(View.VISIBLE);
            else
                holder.xmppIv.setVisibility(View.INVISIBLE);
            if (rosterSelection)
                holder.checkBox.setVisibility(View.VISIBLE);
            else
                holder.checkBox.setVisibility(View.GONE);
            holder.text = (TextView) holderBack.findViewById(R.id.text);
            holder.textHeader = (TextView) holderBack.findViewById(R.id.text_header);
            holder.contactLayout = (LinearLayout) holderBack.findViewById(R.id.contact_layout);
            holder.headerLayout = (LinearLayout) holderBack.findViewById(R.id.header_layout);
            
            holder.contactDivider = (LinearLayout)holderBack.findViewById(R.id.contact_list_divider);
            holder.lineIv = (ImageView) holderBack.findViewById(R.id.line_header_layout);
            // Associates the holder with the view for later reuse
            holderBack.setTag(holder);
        }
        return holderBack;
    }

    public static void resetXmppListPosition()
    {
        xmppListPosition = -1;
    }

    @Override
    public String getSinglePhones(Object o)
    {
        String jid = ((XMPPContact) o).getJID();
        return XMPPAdapter.getInstance().getNameFromJid(jid);
    }

    @Override
    public List<String> getPhones(Object o)
    {
        return null;
    }
}

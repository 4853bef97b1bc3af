/*
 * Translates Smack presence data into the app's own status enum and back, and maps a status to a
 * display label and an icon. getShowTypeFromPresence turns an incoming Presence plus the roster
 * subscription type into an XMPPShowType. It defers to getPresenceTypeFromPresence when the stanza
 * carries no specific show mode. getModeFromShowType and getTypeFromShowType go the other way,
 * giving the mode and type for an outgoing presence. getStatusTypeAsString and getIconMode resolve
 * labels and drawables through the context from AndroidAdapter. The remaining helpers return
 * constants or do nothing.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class XMPPUtils {

  
  /**
   * AVAILABLE and CHAT share the same label and icon. Only the first five values map to a Smack
   * mode in getModeFromShowType.
   */
  public enum XMPPShowType{
    AVAILABLE,CHAT,BRB,AWAY,DND,INVISIBLE,OFFLINE,ERROR;
    
    /**
     * Each call resolves the label from string resources in the current locale. INVISIBLE has no
     * case here, so it returns null.
     */
    public String getStatusTypeAsString() {
      
      String str = null;
      switch (this) {
        case AVAILABLE:
          str = AndroidAdapter.getContext().getString(R.string.available);
          break;
        case AWAY:
          str = AndroidAdapter.getContext().getString(R.string.away);
          break;
        case BRB:
          str = AndroidAdapter.getContext().getString(R.string.brb);
          break;
        case CHAT:
          str = AndroidAdapter.getContext().getString(R.string.available);
          break;
        case DND:
          str = AndroidAdapter.getContext().getString(R.string.dnd);
          break;
        case OFFLINE:
          str = AndroidAdapter.getContext().getString(R.string.offline);
          break;
        case ERROR:
          str = AndroidAdapter.getContext().getString(R.string.error_in_contact);
          break;
      }
      return str;
    }
  }
  
  /**
   * Each constant carries a fixed code: AVAILABLE 0, UNAVAILABLE 1, ERROR 2. getPresenceType
   * returns that code.
   */
  public enum PresenceType{
    AVAILABLE(0),UNAVAILABLE(1),ERROR(2);
    private final int type;
    private  PresenceType(int i) {
      this.type = i;
    }
    public int getPresenceType(){
      return this.type;
    }
  }

  /**
   * Group chats always get icon_unknown whatever the mode is. A null mode gives status_offline.
   * Any other mode picks an icon from the switch and may then be overridden by the subscription
   * check below.
   */
  public static Drawable getIconMode(XMPPShowType mode, RosterPacket.ItemType subStatus, boolean isGroupChat) {

    Drawable ColorMode = null;

    if (isGroupChat) {

      ColorMode = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.icon_unknown);
    } else {
      if (mode != null) {

        // Set for every mode except OFFLINE and ERROR, so only those two reach the subscription
        // check.
        boolean IsStatusForPeople = false;

        switch (mode) {
          case AVAILABLE:
            ColorMode =
                AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_available);
            IsStatusForPeople = true;
            break;
          case AWAY:
            ColorMode =
                AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_away);
            IsStatusForPeople = true;
            break;
          case BRB:
            ColorMode =
                AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_brb);
            IsStatusForPeople = true;
            break;
          case CHAT:
            ColorMode =
                AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_available);
            IsStatusForPeople = true;
            break;
          case DND:
            ColorMode =
                AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_dnd);
            IsStatusForPeople = true;
            break;
          case INVISIBLE:
            ColorMode =
                AndroidAdapter.getContext().getResources()
                               .getDrawable(R.drawable.status_invisible);
            IsStatusForPeople = true;
            break;
          case OFFLINE:
            ColorMode =
                AndroidAdapter.getContext().getResources()
                               .getDrawable(R.drawable.status_offline);
            break;
        }

        // Without a known status, show the subscription state instead
        if (!IsStatusForPeople) {
          // With subscription from or none, ERROR gives icon_error and OFFLINE gives icon_unknown.
          // With any other subscription, OFFLINE keeps status_offline, and ERROR stays null
          // because no case assigned it. For example, mode ERROR with subStatus both returns null.
          if (subStatus == RosterPacket.ItemType.from || subStatus == RosterPacket.ItemType.none) {
            ColorMode =
                mode ==
                       XMPPShowType.ERROR ? AndroidAdapter.getContext().getResources()
                                                          .getDrawable(R.drawable.icon_error)
                                                         : AndroidAdapter.getContext()
                                                                         .getResources()
                                                                         .getDrawable(R.drawable.icon_unknown);
          }
        }
      } else {
        ColorMode =
            AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_offline);
      }
    }

    return ColorMode;

  }

  /**
   * A null presence gives OFFLINE. A presence of type error gives ERROR whatever its mode, because
   * of the override after the switch.
   */
  public static XMPPShowType getShowTypeFromPresence(Presence presence, RosterPacket.ItemType type) {

    XMPPShowType status;
    
    if (presence == null) {
      return XMPPShowType.OFFLINE;
    }

    Presence.Mode modePresence = presence.getMode();
    
    if (modePresence == Presence.Mode.available) {
      // Smack gives available when there is no <show/>; availability then comes from the presence
      // type and subscription, so an unavailable stanza, or one from a non-subscribed contact,
      // reads OFFLINE.
      status= getPresenceTypeFromPresence(presence, type) == PresenceType.AVAILABLE ? XMPPShowType.AVAILABLE : XMPPShowType.OFFLINE;
    } else {

      // This branch handles only modes other than available. xa maps to BRB, and any mode without
      // a case falls back to AVAILABLE.
      switch (modePresence) {
        case available:
          status = XMPPShowType.AVAILABLE;
          break;
        case away:
          status = XMPPShowType.AWAY;
          break;
        case chat:
          status = XMPPShowType.CHAT;
          break;
        case dnd:
          status = XMPPShowType.DND;
          break;
        case xa:
          status = XMPPShowType.BRB;
          break;
        default:
          status = XMPPShowType.AVAILABLE;
      }
    }
    
    // Applied last, so an error stanza wins over any mode. For example, mode away with type error
    // returns ERROR, not AWAY.
    if (presence.getType() == Presence.Type.error) {
      status = XMPPShowType.ERROR;
    }

    return status;
    
  }

  /**
   * Inverse of the mode mapping above, with BRB becoming xa. INVISIBLE, OFFLINE and ERROR give a
   * null mode. A null status throws NullPointerException in the switch.
   */
  public static Presence.Mode getModeFromShowType(XMPPShowType status) {

    Presence.Mode mode = null;

    switch (status) {
      case AVAILABLE:
        mode = Presence.Mode.available;
        break;
      case AWAY:
        mode = Presence.Mode.away;
        break;
      case CHAT:
        mode = Presence.Mode.chat;
        break;
      case DND:
        mode = Presence.Mode.dnd;
        break;
      case BRB:
        mode = Presence.Mode.xa;
        break;
      default:
        mode = null;
    }
    return mode;
  }
  
  /**
   * The five statuses that have a mode give type available. INVISIBLE, OFFLINE and ERROR give
   * unavailable. Used together with getModeFromShowType, it supplies both halves of an outgoing
   * presence.
   */
  public static Presence.Type getTypeFromShowType(XMPPShowType status) {

    Presence.Type type = Presence.Type.unavailable;

    switch (status) {
      case AVAILABLE:
        type = Presence.Type.available;
        break;
      case AWAY:
        type = Presence.Type.available;
        break;
      case CHAT:
        type = Presence.Type.available;
        break;
      case DND:
        type = Presence.Type.available;
        break;
      case BRB:
        type = Presence.Type.available;
        break;
      default:
        type = Presence.Type.unavailable;
    }
    return type;
  }
  
  /**
   * Only subscriptions from, to and both let the presence type decide the result. Any other item
   * type, including null, gives UNAVAILABLE, or ERROR for an error stanza. The presence must be
   * non-null because getType is called on it straight away.
   */
  public static PresenceType getPresenceTypeFromPresence(Presence presence, RosterPacket.ItemType itemType) {

    PresenceType presenceType;
    Presence.Type presenceTypeFromPresence = presence.getType();


    if (!(itemType == RosterPacket.ItemType.from || 
          itemType == RosterPacket.ItemType.to  || 
          itemType == RosterPacket.ItemType.both)) {
      
      if (presence.getType() == Presence.Type.error) {
        presenceType = PresenceType.ERROR;
      } else {
        presenceType = PresenceType.UNAVAILABLE;
      }
    } else {

      // For a subscribed contact, subscribe and subscribed count as AVAILABLE, and any type
      // without a case also counts as AVAILABLE. An error here gives UNAVAILABLE, not ERROR. So an
      // error stanza from a contact with subscription both returns UNAVAILABLE.
      switch (presenceTypeFromPresence) {
        case available:
          presenceType = PresenceType.AVAILABLE;
          break;
        case subscribe:
          presenceType = PresenceType.AVAILABLE;
          break;
        case subscribed:
          presenceType = PresenceType.AVAILABLE;
          break;
        case unavailable:
          presenceType = PresenceType.UNAVAILABLE;
          break;
        case unsubscribe:
          presenceType =  PresenceType.UNAVAILABLE;
          break;
        case unsubscribed:
          presenceType = PresenceType.UNAVAILABLE;
          break;
        case error:
          presenceType = PresenceType.UNAVAILABLE;
          break;
        default:
          presenceType = PresenceType.AVAILABLE;
      }

    }

    return presenceType;
  }

  /**
   * Has an empty body, so calling it has no effect.
   */
  public static void removeSubscriptionsNotifications() {
  }

  
  /**
   * Always returns null, so callers need their own fallback image.
   */
  public static  Bitmap getContactDefaultImage() {
    
      return null;
  }

  /**
   * Always returns 0 rather than a drawable resource id.
   */
  public static int getDefaultContactPic() {
    
    return 0;
  }

  /**
   * Always returns the same literal group name.
   */
  public static String getDefaultGroupName() {
    
    return "DefaultGroupName";
  }

 
}

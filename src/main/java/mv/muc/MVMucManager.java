/*
 * Keeps the client's group rooms in memory, keyed by group id, and turns room actions into stanzas
 * sent over one XMPP connection. Each action looks the room up, asks MVMucRoom to build an
 * MVMucMessage, and passes it to sendMessage, which fills in a missing sender and recipient before
 * sending. Leaving removes the room locally only after a successful send. The static JID fixer is
 * shared by all instances and is read by MVMucMessage whenever it writes addresses, so it must be
 * set before any message with recipients is serialized.
 */
package mv.muc;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public class MVMucManager{
	
	private final static String TAG = "MVMucManager";

	
	/**
	 * Shared by every manager and read statically while MVMucMessage serializes addresses; it
	 * stays null until setJidFixer is called.
	 */
	private static JidFixer jidFixer;
	
	public static void setJidFixer(JidFixer jidFixer) {
		MVMucManager.jidFixer = jidFixer;
	}
	
	public static JidFixer getJidFixer() {
		return jidFixer;
	}
	
	private XMPPConnection mConnection;
	private String mucHost;
	/**
	 * Rooms keyed by group id; lookups by subject have to scan all values.
	 */
	private HashMap<String,MVMucRoom> rooms = new HashMap<String,MVMucRoom>();

	public MVMucManager(XMPPConnection connection, String mucService, PacketListener packetListener)
	{
		this.mConnection = connection;
		this.mucHost = mucService;
		
		// The given listener receives only stanzas that are MVMucMessage or MVMucIQHolder
		// instances; every other stanza is filtered out.
		connection.addPacketListener(packetListener, new StanzaFilter() {
				@Override
				public boolean accept(Stanza stanza) {
					if ((stanza instanceof MVMucMessage) || (stanza instanceof  MVMucIQHolder)){
						return true;
					}
					return false;
				}
		});
	}
	
	public boolean sendReceiptMessage(MVMucMessage msgIncoming)
	{
		
		Log.d(TAG, "sendReceiptMessage: " + msgIncoming.getPacketID());
		
		// A receipt has no group id, roster or body, so it serializes as a message holding only
		// the received element, addressed back to the incoming sender.
		MVMucMessage msg = new MVMucMessage();
		msg.receiptsId = msgIncoming.getPacketID();
		msg.setTo(msgIncoming.getFrom());
	
		
		Log.d(TAG, "sendReceiptMessage: " + msg.toXML());
		
		return sendMessage(msg);
		
	}
	
	public boolean sendMessage(Stanza stanza)
	{
		// A missing sender defaults to the connection's user, and a missing recipient defaults to
		// the MUC service host, so room messages built without addresses go to that service.
		if (stanza.getFrom() == null){
			stanza.setFrom(mConnection.getUser());
		}
		if (stanza.getTo() == null){
			stanza.setTo(mucHost);
		}
		try {
			Log.d(TAG, "send MUC Message: " + stanza.toXML());
			mConnection.sendPacket(stanza);
			return true;
		} catch (Throwable tr) {
			Log.e(TAG, "send MUC Message ERROR", tr);
			return false;
		} 
	}
	
	public void putRoom(String groupId, String subject, List<String> roster)
	{
		// Replaces any room already stored under the same group id.
		rooms.put(groupId, new MVMucRoom(groupId, subject, roster));
	}
	
	public String createRoom(String subject, String groupId)
	{
		// A null id gets a random UUID; an existing room with the given id is overwritten.
		if (groupId == null){
			groupId = UUID.randomUUID().toString();
		}
		rooms.put(groupId, new MVMucRoom(groupId, subject));
		return groupId;
	}
	
	public MVMucRoom getMVMucRoomByName(String name)
	{
		// Returns the first room whose subject matches; HashMap iteration order is unspecified, so
		// with duplicate subjects the room returned is arbitrary.
		for (MVMucRoom room: rooms.values()){
			if (room.subject != null && room.subject.equals(name)){
				return room;
			}
		}
		return null;
	}
	
	public MVMucRoom getMVMucRoom(String groupId)
	{
		return rooms.get(groupId);
	}
	
	public boolean invite(String groupId, List<String> contacts)
	{
		if (rooms.get(groupId) == null){
			return false;
		}
		else{
			// MVMucRoom.invite adds the new contacts to the room's roster before sending, so they
			// stay there even when the send fails.
			return sendMessage(rooms.get(groupId).invite(contacts));
		}
	}
	
	public boolean leaving(String groupId)
	{
		if (rooms.get(groupId) == null){
			return false;
		}
		else{
			// The room is dropped locally only when the leaving stanza was sent.
			boolean success = sendMessage(rooms.get(groupId).leaving());
			if (success){
				rooms.remove(groupId);
			}
			return success;
		}
	}

	public String message(String groupId, String body, String packetId)
	{
		if (rooms.get(groupId) == null){
			return "";
		}
		else{
			// The packet id, whether given or generated, is returned regardless of what
			// sendMessage reports.
			MVMucMessage msg = rooms.get(groupId).message(body);
			if (packetId != null){
				msg.setPacketID(packetId);
			}
			String id = msg.getPacketID();
			sendMessage(msg);
			return id;
		}
	}
	
	public String oob(String groupId, String media, String desc, String contentId, String accessToken, String packetId)
	{
		if (rooms.get(groupId) == null){
			return "";
		}
		else{
			MVMucMessage msg = rooms.get(groupId).oob(media, desc, contentId, accessToken);
			if (packetId != null){
				msg.setPacketID(packetId);
			}
			String id = msg.getPacketID();
			sendMessage(msg);
			return id;
		}
	}
	
	public boolean icon(String groupId, String uri)
	{
		if (rooms.get(groupId) == null){
			return false;
		}
		else{
			return sendMessage(rooms.get(groupId).icon(uri));
		}
	}
	
	public boolean subject(String groupId, String subject)
	{
		if (rooms.get(groupId) == null){
			return false;
		}
		else{
			MVMucRoom room = rooms.get(groupId);
			// room.subject already stores the new subject on the room before sending, so the room
			// keeps it even when the send fails.
			boolean success = sendMessage(room.subject(subject));
			if (success){
				room.subject = subject;
			}
			return success;
		}
	}
	
	public boolean roomsQuerying()
	{
		// The query has no recipient, so sendMessage addresses it to the MUC service host.
		MVRoomsQuerying iq = new MVRoomsQuerying();
		return sendMessage(iq);
	}
	

}

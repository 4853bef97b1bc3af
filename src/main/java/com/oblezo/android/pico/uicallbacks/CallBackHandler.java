/*
 * Acts as a static event hub. Each listener interface has its own static list, a register and
 * unregister pair, and a dispatch method that calls every listed callback in registration order
 * with the event's arguments. Most register methods clear their list first, so only the latest
 * registrant of that kind receives events. Transfer, PelephoneIn and connectivity listeners
 * accumulate instead, and the login GUI and terminated-call lists keep a bounded number of recent
 * entries. The lists are plain ArrayLists with no locking, so registration and dispatch should
 * happen on one thread.
 */
package com.oblezo.android.pico.uicallbacks;

import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.miniphone.Session;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.ArrayList;
import java.util.List;

public class CallBackHandler {
   
   /**
    * Called by onTransfer with the call id and a TransferState, and any number may be registered
    * at once.
    */
   public static interface TransferCallBack {
      public void onTransferEvent(String callId, TransferState state);
   }
   
   /**
    * Receives a StunResult for a Session through onStunResponse, and only the most recently
    * registered instance is held.
    */
   public static interface StunCallBack {
      public void stunResponse(Session session, StunResult result);
   }
   
   public static interface EarlyMediaCallback {
      public void earlyMediaEstablished();
   }
   
   /**
    * When called through reinviteAction, accepted receives that method's response argument and
    * regainConnection receives its reinvite argument.
    */
   public static interface ReiniviteCallback {
      public void reinviteResponse(boolean accepted, boolean regainConnection);
   }
   
   public static interface ContactListAction{
      public void ContactListEcexuteAction(boolean action );
   }
   
   public static interface RemoteSipMessageIncomingCallResultCallBack{
      public void remoteSipMessageIncomingCallResultEvent(RemoteSipMessageObject.RemoteSipResponseType remoteSipLoginResultResponseType);
   }
   
   public static interface RecentCallListAction{
      public void recentCallListEcexuteAction(boolean action );
   }

   
   public static interface PelephoneInCallback {
      public void onChange(boolean isPelephone);
   }
   
   public static interface ConnectivityChangeCallback {
      public void onConnectivityChange(boolean isConnected);
   }
   
   /**
    * Unlike most lists here, this one grows with each registration, so the same callback added
    * twice is called twice per event.
    */
   private static final List<TransferCallBack> transferCallbacks = new ArrayList<>();
   
   public static void registerTransferCallBack(TransferCallBack callback) {
      transferCallbacks.add(callback);
   }
   
   /**
    * ArrayList.remove(Object) drops only the first equal entry and does nothing if the callback is
    * absent.
    */
   public static void unregisterTransferCallBack(TransferCallBack callback) {
      transferCallbacks.remove(callback);
   }
   
   /**
    * Walks the live list with a for-each loop, so a callback that registers or unregisters a
    * TransferCallBack while being called makes the iterator throw ConcurrentModificationException.
    */
   public static void onTransfer(String callId, TransferState result) {
      for (TransferCallBack callback : transferCallbacks) 
         callback.onTransferEvent(callId, result);
   }
   
   private static List<StunCallBack> stunCallBacks = new ArrayList<StunCallBack>();
   
   /**
    * Clearing before adding replaces any earlier registrant, so registering here detaches the
    * previous callback instead of sharing events with it.
    */
   public static void registerStunCallBack(CallBackHandler.StunCallBack callback) {
      stunCallBacks.clear();
      stunCallBacks.add(callback);
   }
   
   /**
    * If another callback has registered since, this finds nothing to remove, and the newer
    * registrant stays in place.
    */
   public static void unregisterStunCallBack(CallBackHandler.StunCallBack callback) {
      stunCallBacks.remove(callback);
   }
   
   private static List<ContactListAction> contactListActionCallback = new ArrayList<ContactListAction>();
   
   /**
    * Uses the same single-slot replacement as the STUN registration, so only the last caller
    * receives contact list actions.
    */
   public static void registerContactListActionCallback(CallBackHandler.ContactListAction callback) {
      contactListActionCallback.clear();
      contactListActionCallback.add(callback);
   }
   
   public static void unregisterContactListActionCallback(CallBackHandler.ContactListAction callback) {
      contactListActionCallback.remove(callback);
   }
   
   private static List<RecentCallListAction> recentCallListActionCallback = new ArrayList<RecentCallListAction>();
   
   /**
    * Uses a single slot, so a new registration silently replaces the previous recent-call
    * listener.
    */
   public static void registerRecentCallListActionCallback(CallBackHandler.RecentCallListAction callback) {
      recentCallListActionCallback.clear();
      recentCallListActionCallback.add(callback);
   }
   
   public static void unregisterRecentCallListActionCallback(CallBackHandler.RecentCallListAction callback) {
      recentCallListActionCallback.remove(callback);
   }
   
   private static List<RemoteSipMessageIncomingCallResultCallBack> remoteSipMessageIncomingCallResultCallBacks = new ArrayList<RemoteSipMessageIncomingCallResultCallBack>();
   
   /**
    * Uses a single slot, so only the latest registrant hears remote SIP incoming-call results.
    */
   public static void registerRemoteSipMessageIncomingCallResultCallBack(CallBackHandler.RemoteSipMessageIncomingCallResultCallBack callback) {
      remoteSipMessageIncomingCallResultCallBacks.clear();
      remoteSipMessageIncomingCallResultCallBacks.add(callback);
   }
   
   public static void unregisterRemoteSipMessageIncomingCallResultCallBack(CallBackHandler.RemoteSipMessageIncomingCallResultCallBack callback) {
      remoteSipMessageIncomingCallResultCallBacks.remove(callback);
   }
   
   private static List<EarlyMediaCallback> earlyMediaCallCallback = new ArrayList<CallBackHandler.EarlyMediaCallback>();
   
   /**
    * Uses a single slot, so earlyMedia reaches only the most recent registrant.
    */
   public static void registerEarlyMediaCallBack(EarlyMediaCallback callback) {
      earlyMediaCallCallback.clear();
      earlyMediaCallCallback.add(callback);
   }
   
   public static void unregisterEarlyMediaCallBack(EarlyMediaCallback callback) {
      earlyMediaCallCallback.remove(callback);
   }
   
   private static List<ReiniviteCallback> reinviteCallback = new ArrayList<CallBackHandler.ReiniviteCallback>();
   
   /**
    * Uses a single slot, so reinviteAction reaches only the most recent registrant.
    */
   public static void registerReiniviteCallback(ReiniviteCallback callback) {
      reinviteCallback.clear();
      reinviteCallback.add(callback);
   }
   
   public static void unregisterReiniviteCallback(ReiniviteCallback callback) {
      reinviteCallback.remove(callback);
   }
	
	/**
	 * Holds at most one callback, because registration clears the list first.
	 */
	private static List<LoginStateChangeResponse> loginStateChangeResponseCallBacks = new ArrayList<CallBackHandler.LoginStateChangeResponse>();
	/**
	 * The index loop re-reads size() on each pass, so changing the list inside a callback does not
	 * throw. For example, if the callback registers a replacement, the list becomes that one
	 * entry, i advances to 1, and the loop ends without calling the new entry.
	 */
	public static void loginStateChangeResponse() {
		if (loginStateChangeResponseCallBacks != null) {
			for (int i = 0; i < loginStateChangeResponseCallBacks.size(); i++)
				loginStateChangeResponseCallBacks.get(i).LoginStateChangeResponse();
		}
	} 
	public static void unregisterLoginStateChangeResponse(LoginStateChangeResponse loginStateChangeResponse) {
		loginStateChangeResponseCallBacks.remove(loginStateChangeResponse);
	}
	/**
	 * Clearing first means an earlier login-response listener stops receiving events as soon as
	 * another registers.
	 */
	public static void registerLoginStateChangeResponse(LoginStateChangeResponse loginStateChangeResponse) {
		loginStateChangeResponseCallBacks.clear();
		loginStateChangeResponseCallBacks.add(loginStateChangeResponse);
	}
	
	/**
	 * Holds a bounded list rather than a single slot; the cap is enforced only in the register
	 * method.
	 */
	private static List<LoginStateChangeGUI> loginStateChangeGUICallBacks = new ArrayList<>();

	/**
	 * Notifies the listed GUI callbacks in order from oldest to newest. A callback that removes
	 * itself shifts the next entry into its index, so that entry is skipped for this event.
	 */
	public static void loginStateChangedGUI() {
		if (loginStateChangeGUICallBacks != null) {
			for (int i = 0; i < loginStateChangeGUICallBacks.size(); i++)
				loginStateChangeGUICallBacks.get(i).loginStateChangeGUI();
		}
	} 
	
	/**
	 * This is the only way to empty the GUI list at once, since its register method never clears
	 * it.
	 */
	public static void clearLoginStateChangeGUICallBack() {
		loginStateChangeGUICallBacks.clear();
	}
	
	/**
	 * Evicts the oldest entry before adding once more than ten are held. For example, with 11
	 * entries, index 0 is dropped and the new one is appended, which leaves 11, so the list never
	 * grows past 11. No duplicate check is made.
	 */
	public static void registerLoginStateChangeGUICallBack(LoginStateChangeGUI loginStateChangeGUI) {
		if (loginStateChangeGUICallBacks.size() > 10)
			loginStateChangeGUICallBacks.remove(0);
		loginStateChangeGUICallBacks.add(loginStateChangeGUI);
	}
	public static void unregisterLoginStateChangeGUICallBack(LoginStateChangeGUI loginStateChangeGUI) {
		loginStateChangeGUICallBacks.remove(loginStateChangeGUI);
	}
	
	private static List<EstablishedCallCallback> establishedCallCallbacks = new ArrayList<CallBackHandler.EstablishedCallCallback>();
	
	/**
	 * Passes the same sessionId to each listed callback, which here means at most one because
	 * registration clears the list.
	 */
	public static void establishedCall(String sessionId) {
		if (establishedCallCallbacks != null) {
			for (int i = 0; i < establishedCallCallbacks.size(); i++)
				establishedCallCallbacks.get(i).establishedCall(sessionId);
		}
	}
	
	public static void unregisterEstablishedCallCallback(
			EstablishedCallCallback establishedCallCallback) {
		establishedCallCallbacks.remove(establishedCallCallback);
	}
	
	/**
	 * Replaces any previous established-call listener instead of adding to it.
	 */
	public static void registerEstablishedCallCallback(
			EstablishedCallCallback establishedCallCallback) {
		establishedCallCallbacks.clear();
		establishedCallCallbacks.add(establishedCallCallback);
	}
	
	private static List<LoginStateChangeCallBack> loginStateChangeCallBacks = new ArrayList<CallBackHandler.LoginStateChangeCallBack>();
	/**
	 * Notifies at most one listener, and does nothing if none is registered.
	 */
	public static void loginStateChanged() {
		if (loginStateChangeCallBacks != null) {
			for (int i = 0; i < loginStateChangeCallBacks.size(); i++)
				loginStateChangeCallBacks.get(i).loginStateChange();
		}
	} 
	/**
	 * Clearing first makes this a single-slot registration.
	 */
	public static void registerLoginStateChangeCallBack(LoginStateChangeCallBack loginStateChangeCallBack) {
		loginStateChangeCallBacks.clear();
		loginStateChangeCallBacks.add(loginStateChangeCallBack);
	}
	public static void unregisterLoginStateChangeCallBack(LoginStateChangeCallBack loginStateChangeCallBack) {
		loginStateChangeCallBacks.remove(loginStateChangeCallBack);
	}
	
	private static List<TerminatedCallCallBack> terminatedCallCallBacks = new ArrayList<CallBackHandler.TerminatedCallCallBack>();
	/**
	 * Hands direction to each callback unchanged, as its reason argument.
	 */
	public static void terminateCall(SipResponse response, int direction) {
		if (terminatedCallCallBacks != null) {
			for (int i = 0; i < terminatedCallCallBacks.size(); i++)
				terminatedCallCallBacks.get(i).terminatedCall(response, direction);
		}
	}
	/**
	 * Keeps at most two entries. With two already held, the older one at index 0 is removed before
	 * appending, while with zero or one held the new callback is simply appended.
	 */
	public static void registerTerminatedCallCallBack(TerminatedCallCallBack terminatedCallCallBack) {
		if (terminatedCallCallBacks.size() > 1)
			terminatedCallCallBacks.remove(0);
		terminatedCallCallBacks.add(terminatedCallCallBack);
	}
	public static void unregisterTerminatedCallCallBack(TerminatedCallCallBack terminatedCallCallBack) {
		terminatedCallCallBacks.remove(terminatedCallCallBack);
	}
	
	private static List<IncomingMessageCallCallBack> incomingMessageCallCallBack = new ArrayList<CallBackHandler.IncomingMessageCallCallBack>();
	/**
	 * Forwards callerName and message unchanged to the single registered callback, if there is
	 * one.
	 */
	public static void incomingMessage(String callerName, String message) {
		if (incomingMessageCallCallBack != null) {
			for (int i = 0; i < incomingMessageCallCallBack.size(); i++)
				incomingMessageCallCallBack.get(i).incomingMessage(callerName, message);
		}
	}
	/**
	 * Clearing first means only the latest incoming-message listener is kept.
	 */
	public static void registerIncomingMessageCallCallBack(IncomingMessageCallCallBack callback) {
		incomingMessageCallCallBack.clear();
		incomingMessageCallCallBack.add(callback);
	}
	public static void unregisterIncomingMessageCallCallBack(IncomingMessageCallCallBack callback) {
		incomingMessageCallCallBack.remove(callback);
	}

	private static List<CallLogsChangeCallBack> callLogsChangeCallBack = new ArrayList<CallBackHandler.CallLogsChangeCallBack>();
	/**
	 * Fires with no arguments, so listeners must reload whatever call log data they show.
	 */
	public static void callLogChange() {
		if (callLogsChangeCallBack != null) {
			for (int i = 0; i < callLogsChangeCallBack.size(); i++)
				callLogsChangeCallBack.get(i).callLogChange();
		}
	}
	/**
	 * Single-slot registration, so an earlier call-log listener is dropped.
	 */
	public static void registerCallLogsChangeCallBack(CallLogsChangeCallBack callback) {
		callLogsChangeCallBack.clear();
		callLogsChangeCallBack.add(callback);
	}
	public static void unregisterCallLogsChangeCallBack(CallLogsChangeCallBack callback) {
		callLogsChangeCallBack.remove(callback);
	}
	
	private static List<SipStateChangeCallBack> sipStateChangeCallBack = new ArrayList<CallBackHandler.SipStateChangeCallBack>();
	/**
	 * Passes the DialogState through unchanged to the single registered listener.
	 */
	public static void sipStateChange(DialogState state) {
		if (sipStateChangeCallBack != null) {
			for (int i = 0; i < sipStateChangeCallBack.size(); i++)
				sipStateChangeCallBack.get(i).sipStateChange(state);
		}
	}
	/**
	 * Single-slot registration, which replaces any previous SIP state listener.
	 */
	public static void registerSipStateChangeCallBack(SipStateChangeCallBack callback) {
		sipStateChangeCallBack.clear();
		sipStateChangeCallBack.add(callback);
	}
	public static void unregisterSipStateChangeCallBack(SipStateChangeCallBack callback) {
		sipStateChangeCallBack.remove(callback);
	}
	
	private static List<ActiveCallsChangeCallBack> activeCallsChangeCallBack = new ArrayList<CallBackHandler.ActiveCallsChangeCallBack>();
	/**
	 * Fires with no arguments, so the listener must query the current active calls itself.
	 */
	public static void activeCallsChange() {
		if (activeCallsChangeCallBack != null) {
			for (int i = 0; i < activeCallsChangeCallBack.size(); i++)
				activeCallsChangeCallBack.get(i).activeCallsChange();
		}
	}
	public static void unregisterActiveCallsChangeCallBack(ActiveCallsChangeCallBack task) {
		activeCallsChangeCallBack.remove(task);
	}
	/**
	 * Clearing first keeps only the newest active-calls listener.
	 */
	public static void registerActiveCallsChangeCallBack(ActiveCallsChangeCallBack task) {
		activeCallsChangeCallBack.clear();
		activeCallsChangeCallBack.add(task);
	}
	
   
   /**
    * This list accumulates registrations without clearing or any cap.
    */
   private static List<PelephoneInCallback> pelephoneInCallbacks = new ArrayList<CallBackHandler.PelephoneInCallback>();

   public static void registerPelephoneInCallback(PelephoneInCallback callback) {
      pelephoneInCallbacks.add(callback);
   }

   public static void unregisterPelephoneInCallback(PelephoneInCallback callback) {
      pelephoneInCallbacks.remove(callback);
   }
   
   /**
    * This list accumulates registrations, and duplicates are kept and called repeatedly.
    */
   private static List<ConnectivityChangeCallback> connectivityChangeCallback = new ArrayList<ConnectivityChangeCallback>();

   public static void registerConnectivityChangeCallback(ConnectivityChangeCallback callback) {
      connectivityChangeCallback.add(callback);
   }

   public static void unregisterConnectivityChangeCallback(ConnectivityChangeCallback callback) {
      connectivityChangeCallback.remove(callback);
   }


   
   /**
    * Notifies every registered PelephoneIn listener. The same for-each rule as onTransfer applies:
    * registering or unregistering during the call throws.
    */
   public static void pelephoneInChanged(boolean pelephone){
      for (PelephoneInCallback callback : pelephoneInCallbacks) 
         callback.onChange(pelephone);
   }
   
   /**
    * Reaches at most one callback, and when none is registered the result is dropped.
    */
   public static void onStunResponse(Session session, StunResult result) {
      for (StunCallBack callback : stunCallBacks) 
         callback.stunResponse(session, result);
   }

   /**
    * Forwards the arguments in order, so response becomes accepted and reinvite becomes
    * regainConnection.
    */
   public static void reinviteAction(boolean response, boolean reinvite) {
   for (ReiniviteCallback callback : reinviteCallback) 
      callback.reinviteResponse(response, reinvite);  
   }

   /**
    * Does nothing when no EarlyMediaCallback is registered.
    */
   public static void earlyMedia() {
      for (EarlyMediaCallback callback : earlyMediaCallCallback) 
         callback.earlyMediaEstablished();
      
   }


   /**
    * The index loop tolerates a callback that unregisters itself, because size() is re-read after
    * each call.
    */
   public static void ContactListEcexuteAction(boolean action){
      if (contactListActionCallback != null) {
         for (int i = 0; i < contactListActionCallback.size(); i++)
            contactListActionCallback.get(i).ContactListEcexuteAction(action);
      }
   }
   
   /**
    * Forwards the response type to the single registered result callback, if present.
    */
   public static void remoteSipMessageIncomingCallResultEvent(RemoteSipMessageObject.RemoteSipResponseType remoteSipLoginResultResponseType){
      if (remoteSipMessageIncomingCallResultCallBacks != null) {
         for (int i = 0; i < remoteSipMessageIncomingCallResultCallBacks.size(); i++)
            remoteSipMessageIncomingCallResultCallBacks.get(i).remoteSipMessageIncomingCallResultEvent(remoteSipLoginResultResponseType);
      }
   }
   
   /**
    * Uses the same index-loop dispatch as the contact list action, reaching at most one
    * registrant.
    */
   public static void recentCallListEcexuteAction(boolean action){
      if (recentCallListActionCallback != null) {
         for (int i = 0; i < recentCallListActionCallback.size(); i++)
            recentCallListActionCallback.get(i).recentCallListEcexuteAction(action);
      }
   }
   
   /**
    * Notifies every connectivity listener. Modifying the list from inside onConnectivityChange
    * throws ConcurrentModificationException.
    */
   public static void connectivityChange(boolean isConnected) {
      for (ConnectivityChangeCallback callback : connectivityChangeCallback) 
         callback.onConnectivityChange(isConnected);
   }

   
   /**
    * Called by loginStateChangedGUI, which may hold up to 11 of these at once.
    */
   public static interface LoginStateChangeGUI {
		public void loginStateChangeGUI();
	}
	public static interface LoginStateChangeResponse {
		public void LoginStateChangeResponse();
	}
	public static interface LoginStateChangeCallBack {
		public void loginStateChange();
	}
	public static interface EstablishedCallCallback {
		public void establishedCall(String sessionId);
	}
	/**
	 * The reason value is the direction argument that terminateCall received.
	 */
	public static interface TerminatedCallCallBack {
		public void terminatedCall(SipResponse response, int reason);
	}
	public static interface IncomingMessageCallCallBack {
		public void incomingMessage(String user, String message);
	}
	public static interface CallLogsChangeCallBack {
		public void callLogChange();
	}
	public static interface SipStateChangeCallBack {
		public void sipStateChange(DialogState state);
	}
	public static interface ActiveCallsChangeCallBack {
		public void activeCallsChange();
	}
   
   
   /**
    * Outcome reported through onTransfer for a call id; PROGRESS marks an intermediate update
    * between start and a final SUCCESS or FAIL.
    */
   public static enum TransferState {
      SUCCESS, FAIL, PROGRESS
   }
   
   /**
    * Outcome passed to StunCallBack.stunResponse: a success or one of three failure kinds.
    */
   public static enum StunResult {
      SUCCESS, RESPONSE_TIMEOUT, BAD_RESPONSE, CANNOT_SEND_REQUEST
   }
}

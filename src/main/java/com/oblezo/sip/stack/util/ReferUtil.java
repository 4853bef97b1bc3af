package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.transaction.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReferUtil {
	
	private static final Logger log = LoggerFactory.getLogger("ReferUtil");

	/**
	 * 发送 NOTIFY 消息<p/>
	 * 不管收到 NOTIFY 的回应; <p/>
	 * @param _SubState Subscription-State 值
	 * @param _Body message/sipfrag 消息体
	 * @param _Dialog 必须处于 OPEN 状态的 dialog
	 * @param _Refer REFER 请求, 其 CSeq 作为 id 参数
	 * @throws com.oblezo.sip.stack.SipException
	 */ 
	public static void sendNotify(String _SubState, String _Body, Dialog _Dialog, SipRequest _Refer) throws SipException {

		// The dialog must be OPEN; any other state throws before a NOTIFY is built, so nothing is
		// sent.
		if(_Dialog.getState() != DialogState.OPEN) {
			throw new SipException("sendNotify() - illegal state:" + _Dialog.getState().name());
		}
		
		SipRequest Notify = new SipRequest();
		Notify.setMethod("NOTIFY");		
		Event _Event = new Event();
		_Event.setEventType("refer");
		// The Event id is the REFER's CSeq number, e.g. CSeq 17 gives "refer;id=17", which lets
		// the referrer match this NOTIFY to its REFER.
		_Event.setParameter("id", Long.toString(_Refer.getCSeq().getSequenceNumber()));		
		Notify.setEvent(_Event);		
		Notify.setBody(_Body, "message/sipfrag");		
		Notify.setSubscriptionState(new SubscriptionState(_SubState));
		
		// The NOTIFY goes out through the dialog, which supplies the dialog headers; no listener
		// is passed, so the NOTIFY's response is ignored.
		_Dialog.createClientTransaction(Notify, _Dialog, null);
	}
	
	/**
	 * <p>
	 * 从事务初始请求的 CSeq 获取 id 参数;<br/>
	 * <p> 
	 * @return 出错时为 null
	 */
	public static String getIdByCSeq(Transaction _Tx) {
		// Returns the same id form that sendNotify writes, so both sides of a REFER agree.
		try {
			return Long.toString(_Tx.getInitialRequest().getCSeq().getSequenceNumber());
		}
		catch (SipException e) {
			log.error("Can't get id from CSeq, transaction " + _Tx, e);
			return null;
		}
	}
	
	/**
	 * Returns null when the request is not a NOTIFY, has no Event, or has a non-refer Event; it
	 * also returns null when the id parameter is absent, which logs nothing.
	 */
	public static String getIdByEvent(SipRequest _Notify) {
		// 从 NOTIFY 的 Event 头 获取 id 参数
		String id;
		try {
			String m = _Notify.getMethod();
			if(!m.equals("NOTIFY")) {
				throw new SipException("request isn't NOTIFY, but " + m);
			}
			
			Event e = _Notify.getEvent(true);
			if(e == null) {
				throw new SipException("NOTIFY without Event");
			}		
			m = e.getEventType();
			// The event type is compared without regard to case, so "Refer" is also accepted.
			if(!m.equalsIgnoreCase("refer")) {
				throw new SipException("NOTIFY has Event " + m + " (instead Event refer)");
			}			
			// refer 参数 id, 可能不存在
			id = e.getParameter("id");
		}
		catch(SipException e) {
			log.error("Can't get id from: Event refer", e);
			return null;
		}
		return id;
	}
}

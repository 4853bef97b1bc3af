/*
 * Parses a message-waiting NOTIFY body into a waiting flag, an account string and new/old voice
 * message counts, including urgent counts. All parsing happens in the constructor, line by line,
 * and the results are read through the accessors; a missing body or a malformed voice line raises
 * IllegalArgumentException.
 */
package com.oblezo.miniphone;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MWIParser {

	// ----------------------- INSTANCE variables
	boolean msgWaiting;
	String msgAccount;
	long newCount, oldCount, newUrgentCount, oldUrgentCount;

	// ----------------------- accessors
	public boolean hasMsgWaiting() {
		return msgWaiting;
	}

	public long getNewVoiceMsgCount() {
		return newCount;
	}

	public long getOldVoiceMsgCount() {
		return oldCount;
	}

	public long getNewVoiceUrgentMsgCount() {
		return newUrgentCount;
	}

	public long getOldVoiceUrgentMsgCount() {
		return oldUrgentCount;
	}

	public String getMsgAccount() {
		return msgAccount;
	}

	@Override
	public String toString() {
		return "waiting=" + msgWaiting + " new=" + newCount + " old=" + oldCount
				+ " unew=" + newUrgentCount + " uold=" + oldUrgentCount
				+ " account=" + msgAccount;
	}

	// -----------------------
	public MWIParser(byte[] notifyBody) {
		if (notifyBody == null) {
			throw new IllegalArgumentException("MWI: no body");
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(notifyBody)));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Lowercasing lets header names match regardless of case, but it also lowercases
				// the values, including the account.
				line = line.toLowerCase();
				int n;
				// Lines without a colon are skipped, and a header that never appears leaves its
				// field at false, null or 0.
				if ((n = line.indexOf(':')) == -1) {
					continue;
				}
				String value = line.substring(n + 1).trim();
				if (line.startsWith("messages-waiting")) {
					msgWaiting = value.equals("yes");
				} else if (line.startsWith("message-account")) {
					msgAccount = value;
				} else if (line.startsWith("voice-message")) {
					// For the value 3/5 (1/2), bn is 4, so 3 and 5 become the new and old counts;
					// bc is 8, and 1 and 2 become the urgent counts. A non-numeric count throws
					// NumberFormatException, itself an IllegalArgumentException.
					int bn, bc;
					if ((bn = value.indexOf('(')) == -1) {
						bn = value.length();
					}
					String str = value.substring(0, bn);
					if ((n = str.indexOf("/")) == -1) {
						throw new IllegalArgumentException(
								"MWI: no '/' in Voice-Message:" + value);
					}
					String newApp = str.substring(0, n).trim();
					String oldApp = str.substring(n + 1).trim();
					newCount = Long.parseLong(newApp);
					oldCount = Long.parseLong(oldApp);

					if (bn == value.length()) {
						// fine, no urgent voice messages
						continue;
					}
					if ((bc = value.indexOf(')', bn + 1)) == -1) {
						throw new IllegalArgumentException(
								"MWI: ( without closing ) in Voice-Message:"
										+ value);
					}
					// only urgent
					str = value.substring(bn + 1, bc).trim();
					if ((n = str.indexOf("/")) == -1) {
						throw new IllegalArgumentException(
								"MWI: no '/' within (...) in Voice-Message:"
										+ value);
					}
					newApp = str.substring(0, n).trim();
					oldApp = str.substring(n + 1).trim();
					newUrgentCount = Long.parseLong(newApp);
					oldUrgentCount = Long.parseLong(oldApp);
				}
			}
		} catch (IOException e) {
			// Reading from a byte array does not normally fail, but any IOException is still
			// turned into IllegalArgumentException.
			throw new IllegalArgumentException("", e);
		}
	} // MWIParser
}

/*
 * Builds the key that matches incoming requests to server transactions. create chooses New when
 * the top Via branch carries the "z9hG4bK" cookie; New matches on the branch without the cookie,
 * the lowercased send-by and the method. Otherwise Old matches on a normalised request URI,
 * Call-ID, tags, CSeq number, method and a top-Via key. Both turn ACK into INVITE so an ACK finds
 * its INVITE transaction. Both cache their hash code and clear it when a field that feeds it
 * changes. getModifiedToSearchCancelingTransaction copies an id into the form the INVITE targeted
 * by a CANCEL would have.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;

public abstract class ServerTransactionId extends TransactionId {
	
	public static ServerTransactionId create(SipRequest request) throws SipException {
		Via vh = request.getVia(true);
        if (vh == null) throw new SipException("ServerTransactionId: request without Via");
        String branch = vh.getBranch();
        // A null branch, or one without the cookie prefix, falls back to the Old rules.
        if (branch != null && branch.startsWith("z9hG4bK"))
            return new New(request);
        else
            return new Old(request);
    }
	
	/**
	 * Only Old ids use to-tags; New throws UnsupportedOperationException for both to-tag methods.
	 */
	abstract public boolean hasToTag();
	
	abstract public boolean isOldFormat();
	
	abstract public void setUseToTag(boolean useToTag);
	abstract public ServerTransactionId getModifiedToSearchCancelingTransaction();
	
	public static class New extends ServerTransactionId implements Cloneable {
		String branch;
		/**
		 * Zero means the hash is not yet computed; a hash that really is 0 is simply recomputed to
		 * the same value on each call.
		 */
		int hash;
	    /** send-by */ String sendBy;
	    /** method without ACK for INVITE */ String method;
	   
	    @Override 
	    public boolean hasToTag() {
            throw new UnsupportedOperationException("Works only if isOldFormat() returns true");
        }

	    @Override 
        public void setUseToTag(boolean useToTag) {
            throw new UnsupportedOperationException("Works only if isOldFormat() returns true");
        }
	    
	    /**
	     * The shallow clone keeps branch and send-by but switches the method to INVITE and clears
	     * the cached hash. For example, a CANCEL id "abc#h#CANCEL" becomes "abc#h#INVITE", which
	     * equals the INVITE's own id.
	     */
	    public ServerTransactionId getModifiedToSearchCancelingTransaction() 
	    {
	        try
	        {
	            New dup = (New) clone();
	            dup.method = "INVITE";
	            dup.hash = 0;
	            return dup;
	        }
	        catch (CloneNotSupportedException ex)
	        {
	            // This catch is unreachable in practice because the class implements Cloneable.
	            return null;
	        }
	    }
	    
	    private New(SipRequest request) throws SipException {
            Via topVia = request.getVia(true);
            branch = topVia.getBranch();
            if (branch == null)
                throw new SipException("ServerTransactionId.New: top Via without branch");
            // The constructor is reached only through create, which has checked the 7-character
            // cookie, so the cut is always valid. The rest of the branch is compared
            // case-sensitively, while the host is lowercased.
            branch = branch.substring(7); // remove branch magic cookie
            sendBy = topVia.getHost().toLowerCase();
            // The port is appended only when it is not the default. For example, host H with port
            // 5070 gives "h:5070", but with the default port it gives just "h".
            if (!topVia.isDefaultPort())
                sendBy += ":" + topVia.getPort();
            method = request.getMethod();
            if (method.equals("ACK"))
                method = "INVITE";
        }

        @Override 
        public int hashCode() {
            if (hash == 0)
            {
                // The cache is filled on first use by combining the three fields with multiplier
                // 29, the same fields that equals compares.
                hash = sendBy.hashCode();
                hash = hash * 29 + branch.hashCode();
                hash = hash * 29 + method.hashCode();
            }
            return hash;
        }
        
        @Override 
        public boolean equals(Object o) {
            // A New id never equals an Old id, so requests with and without the cookie never share
            // a transaction.
            if (!(o instanceof New)) return false;
            New sti = (New) o;
            if (!branch.equals(sti.branch))
                return false;
            if (!sendBy.equals(sti.sendBy))
                return false;
            if (!method.equals(sti.method))
                return false;
            return true;
        }
        
        @Override 
        public String toString() {
        	StringBuffer sb = new StringBuffer();
            sb.append("stid:");
            sb.append(branch);
            sb.append('#');
            sb.append(sendBy);
            sb.append('#');
            sb.append(method);
            return sb.toString();
        }

        @Override 
        public boolean isOldFormat() { return false; }
	}
	
	
	 public static class Old extends ServerTransactionId implements Cloneable
     {
         String requestURL;
         String callId;
         String fromTag;
         String toTag;
         /**
          * When this is false, this id's to-tag is left out of the hash, equals and toString.
          */
         boolean useToTag;
         long sequenceNumber;
         String method;
         /** send-by'branch if branch or send-by otherwice (for RFC-2543) */
         String topViaKey;
         int hash;

         @Override 
         public boolean hasToTag() {
             return toTag != null;
         }

         @Override 
         public void setUseToTag(boolean useToTag) {
             // The flag feeds hashCode, so changing it clears the cache; an unchanged value keeps
             // it.
             if (this.useToTag != useToTag)
                 hash = 0;
             this.useToTag = useToTag;
         }

         /**
          * The copy uses method INVITE and no to-tag, so it can match an INVITE received before
          * any to-tag existed.
          */
         public ServerTransactionId getModifiedToSearchCancelingTransaction()
         {
             try
             {
                 Old dup = (Old) clone();
                 dup.method = "INVITE";
                 dup.toTag = null;
                 dup.hash = 0;
                 return dup;
             }
             catch (CloneNotSupportedException ex)
             {
                 return null;
             }
         }
         
         private Old(SipRequest request) throws SipException {
             SipURL url1 = request.getRequestURL();
             StringBuffer sb = new StringBuffer();
             // The request URI is normalised to scheme, user, lowercased host and any port other
             // than 5060. For example, "sip:u@Host:5060" becomes "sip:u@host".
             if (url1.hasProtocol())
             {
                 sb.append(url1.getProtocol());
                 sb.append(':');
             }
             if (url1.hasUserName())
             {
                 sb.append(url1.getUserName());
                 sb.append('@');
             }
             sb.append(url1.getHost().toLowerCase());
             if (url1.hasPort() && url1.getPort() != 5060)
             {
                 sb.append(':');
                 sb.append(url1.getPort());
             }
             requestURL = sb.toString();
             callId = request.getCallId();
             fromTag = request.getFrom().getTag(); // can be null
             toTag = request.getTo().getTag(); // can be null
             useToTag = true;
             sequenceNumber = request.getCSeq().getSequenceNumber();
             
             method = request.getMethod();
             if (method.equals("ACK"))
                 method = "INVITE";
             Via vh = request.getVia(true);
             sb = new StringBuffer();
             sb.append(vh.getHost().toLowerCase());
             String branch = vh.getBranch();
             if (branch != null)
                 sb.append(';').append(branch);
             // The port follows the branch. For example, host H, branch b and port 5070 give
             // "h;b:5070", and with port 5060 the key is "h;b".
             if (vh.getPort() != 5060)
                 sb.append(':').append(vh.getPort());
             topViaKey = sb.toString();
         }

         @Override 
         public int hashCode() {
             if (hash == 0)
             {
                 hash = requestURL.hashCode();
                 hash = hash * 29 + callId.hashCode();
                 // The CSeq number is cut to int for hashing only; equals compares the full long.
                 hash = hash * 29 + (int) sequenceNumber;
                 hash = hash * 29 + method.hashCode();
                 hash = hash * 29 + topViaKey.hashCode();
                 // The to-tag counts only when it is in use and present, the same rule equals
                 // applies through toTagValue.
                 hash = hash * 29 + ((useToTag && toTag != null) ? toTag.hashCode() : 0);
                 hash = hash * 29 + ((fromTag != null) ? fromTag.hashCode() : 0);
             }
             return hash;
         }
         
         @Override 
         public boolean equals(Object o) {
             if (!(o instanceof Old)) return false;
             Old sti = (Old) o;
             if (!requestURL.equals(sti.requestURL))
                 return false;
             if (!callId.equals(sti.callId))
                 return false;
             // A missing from-tag matches only another missing from-tag.
             if (fromTag == null)
             {
                 if (sti.fromTag != null)
                     return false;
             }
             else if (!fromTag.equals(sti.fromTag))
             {
                 return false;
             }
             
             // Only this id's useToTag is checked; the other id's toTag is compared as stored.
             String toTagValue = useToTag ? toTag : null;
             if (toTagValue == null)
             {
                 if (sti.toTag != null)
                     return false;
             }
             else if (!toTagValue.equals(sti.toTag))
             {
                 return false;
             }
             
             if (sequenceNumber != sti.sequenceNumber)
                 return false;
             if (!method.equals(sti.method))
                 return false;
             if (!topViaKey.equals(sti.topViaKey))
                 return false;
             return true;
         }
         
         @Override 
         public String toString() {
             return new StringBuffer()
                 .append("stid:")
                 .append(requestURL)
                 .append('#')
                 .append(callId)
                 .append('#')
                 .append(fromTag)
                 .append('#')
                 .append(useToTag ? toTag : null)
                 .append('#')
                 .append(sequenceNumber)
                 .append(':')
                 .append(method)
                 .append('#')
                 .append(topViaKey)
                 .toString();
         }

         @Override 
         public boolean isOldFormat() { return true; }
     }
}

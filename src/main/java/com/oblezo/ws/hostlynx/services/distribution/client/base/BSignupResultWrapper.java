/*
 * Holds two strings, a boolean, a failure reason and a set of typed attributes, with plain getters
 * and setters for each. The helpers getAttribute, setAttribute and removeAttribute search that set
 * by type, and they accept entries that are either BClientAttribute objects or raw HashMaps with
 * "type" and "value" keys. The set starts null and is created on first write by addDa or
 * setAttribute, while setDa replaces it with the caller's own set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BSignupResultWrapper implements Serializable {

    private String at;
    
    private String st;    
    
    private boolean or;
    
    private OperationFailureReasons fr;
    
    /**
     * Null until setDa, addDa or setAttribute assigns it; getDa and each attribute helper check
     * for null before use.
     */
    private Set<BClientAttribute> da;

    public String getAt() {
        return at;
    }

    public void setAt(String authorizationToken) {
        this.at = authorizationToken;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String serverToken) {
        this.st = serverToken;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean operationResult) {
        this.or = operationResult;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons failureReason) {
        this.fr = failureReason;
    }

    public Set<BClientAttribute> getDa() {
        // Returns null while da is unset; callers can read the set but not change
        // it through this view.
        if (da == null) {
            return null;
        }
        return Collections.unmodifiableSet(da);
    }

    public void setDa(Set<BClientAttribute> dynamicAttributes) {
        // Stores the caller's set itself, so later changes the caller makes to it show up here,
        // and passing null clears all attributes.
        this.da = dynamicAttributes;
    }
    
    public void addDa(BClientAttribute attr) {
        if (da == null) {
            da = new HashSet<>();
        }
        da.add(attr);
    }

    public String getAttribute(String type) {
        // Returns null for a null type or a missing or empty set; otherwise the first matching
        // entry met while iterating wins, and null is returned when none matches.
        if (da == null || type == null || da.isEmpty()) {
            return null;
        }		
        // Deserialized sets may hold raw maps instead of BClientAttribute instances
        if (da instanceof HashSet) {
            // LinkedHashSet also passes the instanceof test; elements are taken as Object so each
            // one can be checked as either a HashMap or a BClientAttribute.
            for (Object attrObj : (HashSet) da) {
                if (attrObj instanceof HashMap) {
                    HashMap attrHashMap = (HashMap) attrObj;
                    if (attrHashMap.get("type").equals(type)) {
                        return (String) attrHashMap.get("value");
                    }
                } else if (attrObj instanceof BClientAttribute) {
                    BClientAttribute attr = (BClientAttribute) attrObj;
                    if (attr.getType().equals(type)) {
                        return attr.getValue();
                    }
                }
            } 
        } else {
            // Any other Set implementation is treated as holding only BClientAttribute elements.
            for (BClientAttribute attr : da) {
                if (attr.getType().equals(type)) {
                    return attr.getValue();
                }
            }
        }        
        return null;
    }
	
    public void setAttribute(String type, String value) {
        // A null type or value is ignored and leaves the set unchanged.
        if (type == null || value == null) {
            return;
        }
        if (da == null) {
            da = new HashSet<BClientAttribute>();
        }
        BClientAttribute attr = new BClientAttribute(type, value);
        // HashSet.add keeps an existing equal element and discards the new one, so removing first
        // makes sure this new object, with its value, is the one stored.
        if (da.contains(attr)) {
            da.remove(attr);
        }
        da.add(attr);        
    }
	
    public void removeAttribute(String type) {
        if (da == null || type == null || da.isEmpty()) {
            return;
        }		
        if (da instanceof HashSet) {			
            HashSet attrHashSet = (HashSet) da;
            // Only the first matching entry is removed.
            for (Object attrObj : attrHashSet) {
                if (attrObj instanceof HashMap) {
                    HashMap attrHashMap = (HashMap) attrObj;
                    if (attrHashMap.get("type").equals(type)) {
                        attrHashSet.remove(attrHashMap);
                        // Leaving the loop right after the remove is required, because continuing
                        // to iterate a HashSet after changing it directly throws
                        // ConcurrentModificationException.
                        break;
                    }
                } else if (attrObj instanceof BClientAttribute) {
                    BClientAttribute attr = (BClientAttribute) attrObj;
                    if (attr.getType().equals(type)) {
                        attrHashSet.remove(attr);
                        break;
                    }
                }
            }            
        } else {
            for (BClientAttribute attr : da) {
                if (attr.getType().equals(type)) {
                    da.remove(attr);
                    break;
                }
            }
        }
    }

    @Override
    public String toString() {
        // The attribute set is printed through its own toString, or as null when unset.
        return "SignupResultWrapper{" + "authorizationToken='" + at + "', serverToken='" + st + "', operationResult=" + or + ", failureReason=" + fr + ", dynamicAttributes=" + da + '}';
    }

}

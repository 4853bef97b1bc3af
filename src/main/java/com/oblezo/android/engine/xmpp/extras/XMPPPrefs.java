/*
 * Stores per-account XMPP settings in a private SharedPreferences file named "XMPPPrefs-" plus the
 * local JID. The settings are a MUC host, two resource strings and a boolean under MUC_QUEARY.
 * setLocalUser must run first, because it opens the file and creates the editor that every getter
 * and setter uses. Until then those calls throw NullPointerException, except clear, which checks
 * the editor. Each setter commits at once. Calling setLocalUser again points all later reads and
 * writes at another account's file.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

public class XMPPPrefs {
  
  private static final String TAG = "XMPPPrefs";
  
  public static final String MUC_HOST = "MUC_HOST";
  public static final String RESOURCE = "RESOURCE";
  public static final String RESOURCE2 = "RESOURCE_2";
  public static final String MUC_QUEARY = "MUC_QUEARY";
  
  private SharedPreferences sharedPreferences;
  private SharedPreferences.Editor editor;
  
  public void setLocalUser(String localJid){
    sharedPreferences = 
        AndroidAdapter.getContext().getSharedPreferences(TAG+"-"+localJid, Context.MODE_PRIVATE);
    editor = sharedPreferences.edit();
    Log.i(TAG,"Prefs initialized, using '"+localJid+"'");
  }

  public String getMucHost() {
    return sharedPreferences.getString(MUC_HOST, null);
  }

  public void setMucHost(String mucHost) {
    editor.putString(MUC_HOST, mucHost);
    editor.commit();
  }

  public String getXmppResource() {
    return sharedPreferences.getString(RESOURCE, null);
  }

  public void setXmppResource(String tResource) {
    editor.putString(RESOURCE, tResource);
    editor.commit();
  }
  
  public String getXmpp2Resource() {
    return sharedPreferences.getString(RESOURCE2, null);
  }

  public void setXmpp2Resource(String tResource) {
    editor.putString(RESOURCE2, tResource);
    editor.commit();
  }

  public boolean isMucQuearyAlredy() {
    return sharedPreferences.getBoolean(MUC_QUEARY, false);
  }

  public void setMucQuearyAlredy(boolean b) {
    editor.putBoolean(MUC_QUEARY, b);
    editor.commit();
  }

  /**
   * Removes every key from the current account's file only. Before setLocalUser has run, this does
   * nothing.
   */
  public void clear(){
    if(editor!=null){
      editor.clear();
      editor.commit();
    }
  }
}

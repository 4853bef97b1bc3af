/*
 * Keeps three lists of codec rows, each row with an enabled flag, for default, Wi-Fi and 3G use,
 * behind one lazily created instance. On first use it restores the lists from a string saved in
 * preferences. Only when nothing is saved does it build them from the codec lists of the login
 * configuration, with every row enabled. Callers toggle rows, call saveCodecs to persist them, and
 * read the enabled codecs through the three getters.
 */
package com.oblezo.android.pico.codec;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CodecManager {

	private static final String TAG = "CodecManager";
	
	/**
	 * loadCodecs swaps in new list objects, so a reference to one of these lists taken before a
	 * load no longer tracks the field.
	 */
	public List<CodecRow> codecsDefalut;
	public List<CodecRow> codecsWifi;
	public List<CodecRow> codecs3g;
	
	private static CodecManager instance;
	
	/**
	 * The lists start empty, so a missing login result or client configuration still leaves
	 * usable, empty lists.
	 */
	private CodecManager(){
		codecsDefalut = new ArrayList<CodecRow>();
		codecsWifi = new ArrayList<CodecRow>();
		codecs3g = new ArrayList<CodecRow>();
		
		// Saved choices win over the server configuration; the login lists are read only when
		// loadCodecs finds nothing stored.
		boolean isLoaded = loadCodecs();
		if(isLoaded){
			return;
		}
		
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		if(clrw == null){
			Log.e(TAG,"setCodecsForCms(): CombinedLoginResultWrapper is null!");
			return ;
		}
		
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if(cc == null){
			Log.e(TAG,"setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			return;
		}
		
		List<BCodec> codecs = cc.getCp();
		if(codecs != null){
			for (BCodec bCodec : codecs) {
				codecsDefalut.add(new CodecRow(bCodec,true));
			}
		}
		codecs = cc.getCpWifi();
		if(codecs != null){
			for (BCodec bCodec : codecs) {
				codecsWifi.add(new CodecRow(bCodec,true));
			}
		}
	
		codecs = cc.getCp3G();
		if(codecs != null){
			for (BCodec bCodec : codecs) {
				codecs3g.add(new CodecRow(bCodec,true));
			}
		}
	}
	/**
	 * The constructor, and with it the load from preferences or login data, runs only on the call
	 * that finds no instance yet.
	 */
	public static CodecManager getInstance() {
		if(instance == null){
			instance = new CodecManager();
		}
		return instance;
	}

	/**
	 * Copies the codec of each enabled row into a fresh list, in list order; disabled rows are
	 * left out, and the result is empty when no row is enabled.
	 */
	public List<BCodec> getCodecsDefault() {
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codecRow : codecsDefalut) {
			if(codecRow.isEnabled()){
				codecs.add(codecRow.codec);
			}
		}
		return codecs;
	}
	
	/**
	 * Same filtering as getCodecsDefault, applied to the Wi-Fi rows.
	 */
	public List<BCodec> getCodecsWifi() {
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codecRow : codecsWifi) {
			if(codecRow.isEnabled()){
				codecs.add(codecRow.codec);
			}
		}
		return codecs;
	}
	
	public List<BCodec> getCodecs3g() {
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codecRow : codecs3g) {
			if(codecRow.isEnabled()){
				codecs.add(codecRow.codec);
			}
		}
		return codecs;
	}

	/**
	 * Stores the three lists as one string joined by '@' in the fixed order default, Wi-Fi, 3G,
	 * which loadCodecs relies on when it reads the parts by position.
	 */
	public void saveCodecs(){
		String defaultCodecs = getListAsString(codecsDefalut);
		String wifiCodecs = getListAsString(codecsWifi);
		String _3gCodecs = getListAsString(codecs3g);
		
		String allCodecs = defaultCodecs+"@"+wifiCodecs+"@"+_3gCodecs;
		Prefs2.setString(Prefs2.PF.CODECS, allCodecs);
	}
	
	public boolean loadCodecs(){ 
		String allCodecs = Prefs2.getString(Prefs2.PF.CODECS);
		if(allCodecs == null){
			return false;
		}
		
		// Each part is either rows or the 'X' placeholder and never empty, so a string written by
		// saveCodecs splits into exactly three parts.
		String[] codecLists = allCodecs.split("@");
		codecsDefalut = parseListFromString(codecLists[0]);
		codecsWifi = parseListFromString(codecLists[1]);
		codecs3g = parseListFromString(codecLists[2]);
		
		return true;
	}
	
	/**
	 * Encodes each row as name&payload&ptime&params,enabled followed by '#', writing null params
	 * as 'null'. For example, an enabled PCMU/8000 codec with payload 0, ptime 20 and no params
	 * becomes 'PCMU/8000&0&20&null,true#'.
	 */
	private  String getListAsString(List<CodecRow> list){
		String result="";
		for (CodecRow codecRow : list) {
			result += codecRow.codec.getCdc()+"&"+
					codecRow.codec.getPt()+"&"+
					codecRow.codec.getPtm()+"&"+
					(codecRow.codec.getPr() != null?codecRow.codec.getPr():"null")+","+
					codecRow.isEnabled()+"#";
		}
		
		// An empty list becomes 'X' so that its slot is never empty, because String.split in
		// loadCodecs drops trailing empty parts.
		return (result.equals(""))?"X":result;
	}
	
	/**
	 * Reverses getListAsString: it splits rows on '#', takes the enabled flag after ',', then
	 * splits the four codec fields on '&'. The text 'null' leaves params unset, and the flag is
	 * true only for 'true' in any letter case.
	 */
	private  List<CodecRow> parseListFromString(String listString){
		List<CodecRow> codecsList = new ArrayList<CodecRow>();
		if(listString.equals("X")){
			return codecsList;
		}
		String[] rows = listString.split("#");
		for (int i = 0; i < rows.length; i++) {
			String[] row = rows[i].split(",");
			String[] rawCodec = row[0].split("&");
			
			BCodec codec = new BCodec();

			String cdc = rawCodec[0].trim();
			int pt = Integer.parseInt(rawCodec[1].trim());
			int ptm = Integer.parseInt(rawCodec[2].trim());
			String pr = rawCodec[3].trim();
			
			codec.setCdc(cdc);
			codec.setPt(pt);
			codec.setPtm(ptm);
			if(!pr.equals("null"))
				codec.setPr(pr);
			
			codecsList.add( new CodecRow(codec,Boolean.valueOf(row[1])));
		}
		
		return codecsList;
	}
	
	/**
	 * Stores null under the codecs key, and loadCodecs returns false when the stored value reads
	 * back as null; the current instance keeps its lists.
	 */
	public void reset() {
		Prefs2.setString(Prefs2.PF.CODECS, null);
	}
	
	/**
	 * Pairs a codec with an enabled flag; as an inner class, each row is created through a
	 * CodecManager instance.
	 */
	public class CodecRow{
		public BCodec codec;
		private boolean isEnabled;
		public void setEnable(boolean enable){
			isEnabled = enable;
		}
		
		public boolean isEnabled(){
			return isEnabled;
		}
		
		public CodecRow(BCodec codec, boolean isEnabled) {
			super();
			this.codec = codec;
			this.isEnabled = isEnabled;
		}
	}
}

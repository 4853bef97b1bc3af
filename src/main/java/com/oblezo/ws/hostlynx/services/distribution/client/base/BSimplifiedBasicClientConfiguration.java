/*
 * Holds a client configuration of boolean flags, enum choices, string collections and nested
 * codec, short-number and prefix-manipulator objects, and converts it to and from JSON. The
 * JSONObject constructor fills every field except the NumberManipulationRules list from short
 * keys, accepting either a single element or an array for each collection. toJsonObject writes
 * those same keys back as a JSONObject, while toJsonString builds the JSON text by hand with its
 * own rules for quoting and nulls. Getters and setters hand the fields over by reference with no
 * checks. The NumberManipulationRules list changes only through setNmr and never appears in any
 * JSON or string output.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseJsonObject, whose inherited helpers do the key lookups in the constructor and the
 * collection rendering in toJsonString. Because the class is Serializable, serializing an instance
 * also serializes the nested BCodec, BShortNumber, BPrefixManipulator and NumberManipulationRules
 * objects it holds.
 */
public class BSimplifiedBasicClientConfiguration extends BaseJsonObject implements Jsonable,Serializable {

    /**
     * Leaves every boolean false and every other field null, including hnp, vnp, ccp, ovl and oml,
     * which the JSON constructor would set to empty collections instead; code that reads those
     * from an instance built here must allow for null.
     */
    @Deprecated
    public BSimplifiedBasicClientConfiguration(){
    }

    /**
     * Reads the scalar keys first, then the codec lists, short numbers, prefix manipulators, enum
     * names and string collections. Any exception thrown partway aborts construction, such as a
     * JSONException from a nested element or an IllegalArgumentException from an unknown enum
     * name.
     */
    public BSimplifiedBasicClientConfiguration(JSONObject jsonObject) throws JSONException {
        // Each boolean is read through the inherited helper, so what an absent or non-boolean key
        // yields is decided there, not in this class.
        ehncc = getJsonBooleanValue(jsonObject, "ehncc");
        evncc = getJsonBooleanValue(jsonObject, "evncc");
        ccpwl = getJsonBooleanValue(jsonObject, "ccpwl");
        eudsn = getJsonBooleanValue(jsonObject, "eudsn");
        esms = getJsonBooleanValue(jsonObject, "esms");
        ebi = getJsonBooleanValue(jsonObject, "ebi");
        er = getJsonBooleanValue(jsonObject, "er");
        ep = getJsonBooleanValue(jsonObject, "ep");
        etsd = getJsonBooleanValue(jsonObject, "etsd");
        eci = getJsonBooleanValue(jsonObject, "eci");
        esi = getJsonBooleanValue(jsonObject, "esi");
        afm = getJsonBooleanValue(jsonObject, "afm");
        ewr = getJsonBooleanValue(jsonObject, "ewr");
        ehnr = getJsonBooleanValue(jsonObject, "ehnr");
        evnr = getJsonBooleanValue(jsonObject, "evnr");
        aigc = getJsonBooleanValue(jsonObject, "aigc");
        amocp = getJsonBooleanValue(jsonObject, "amocp");
        // tsdin is the only plain string field; it is stored exactly as the helper returns it,
        // with no empty or null check.
        tsdin = getJsonStringValue(jsonObject,"tsdin");
        // Codec priorities accept one JSON object or an array of them: {"cp":{...}} yields a
        // one-element list, and {"cp":[{...},{...}]} a two-element list in array order. If the
        // lookup gives null, the field stays null rather than empty. A value of any other type,
        // such as a string, fails the JSONArray cast with ClassCastException.
        Object objCp = getObjectValue(jsonObject, "cp");
        if(objCp != null){
            cp = new ArrayList<>();
            if(objCp instanceof JSONObject){
                JSONObject jso = (JSONObject) objCp;
                BCodec bc = new BCodec(jso);
                cp.add(bc);
            }else{
                JSONArray objArr = (JSONArray) objCp;
                // Every array element must itself be an object, because getJSONObject throws
                // JSONException for any other element.
                for(int i=0;i<objArr.length();i++){
                    JSONObject jObj = objArr.getJSONObject(i);
                    BCodec bc = new BCodec(jObj);
                    cp.add(bc);
                }
            }
        }


        // Follows the same single-or-array rule as cp, but fills its own separate list.
        Object objCp3G = getObjectValue(jsonObject, "cp3G");
        if(objCp3G != null){
            cp3G = new ArrayList<>();
            if(objCp3G instanceof JSONObject){
                JSONObject jso = (JSONObject) objCp3G;
                BCodec bc = new BCodec(jso);
                cp3G.add(bc);
            }else{
                JSONArray objArr = (JSONArray) objCp3G;
                for(int i=0;i<objArr.length();i++){
                    JSONObject jObj = objArr.getJSONObject(i);
                    BCodec bc = new BCodec(jObj);
                    cp3G.add(bc);
                }
            }
        }

        // Follows the same rule again for the Wi-Fi codec list; all three codec lists stay null
        // when their key gives nothing.
        Object objCpWifi = getObjectValue(jsonObject, "cpWifi");
        if(objCpWifi != null){
            cpWifi = new ArrayList<>();
            if(objCpWifi instanceof JSONObject){
                JSONObject jso = (JSONObject) objCpWifi;
                BCodec bc = new BCodec(jso);
                cpWifi.add(bc);
            }else{
                JSONArray objArr = (JSONArray) objCpWifi;
                for(int i=0;i<objArr.length();i++){
                    JSONObject jObj = objArr.getJSONObject(i);
                    BCodec bc = new BCodec(jObj);
                    cpWifi.add(bc);
                }
            }
        }

        // Short numbers go into a HashSet. Elements that BShortNumber's equals and hashCode treat
        // as equal collapse to one, and the order of the JSON array is not kept.
        Object objShortNumber = getObjectValue(jsonObject, "sn");
        if(objShortNumber != null){
            shortNumber = new HashSet<>();
            if(objShortNumber instanceof JSONObject){
                JSONObject jso = (JSONObject) objShortNumber;
                BShortNumber bsn = new BShortNumber(jso);
                shortNumber.add(bsn);
            }else{
                JSONArray objArr = (JSONArray) objShortNumber;
                for(int i=0;i<objArr.length();i++){
                    JSONObject jObj = objArr.getJSONObject(i);
                    BShortNumber bsn = new BShortNumber(jObj);
                    shortNumber.add(bsn);
                }
            }
        }


        // Prefix manipulators follow the short-number pattern: a single object or an array, stored
        // in a HashSet with no fixed order.
        Object objPm = getObjectValue(jsonObject, "pm");
        if(objPm != null){
            pm = new HashSet<>();
            if(objPm instanceof JSONObject){
                JSONObject jso = (JSONObject) objPm;
                BPrefixManipulator bpm = new BPrefixManipulator(jso);
                pm.add(bpm);
            }else{
                JSONArray objArr = (JSONArray) objPm;
                for(int i=0;i<objArr.length();i++){
                    JSONObject jObj = objArr.getJSONObject(i);
                    BPrefixManipulator bpm = new BPrefixManipulator(jObj);
                    pm.add(bpm);
                }
            }
        }

        // enums
        String smstValue = getJsonStringValue(jsonObject, "smst");
        // A missing or empty name leaves the enum null. Any other text must match a constant's
        // name exactly, case included, or valueOf throws IllegalArgumentException.
        if(smstValue != null && !smstValue.equals(""))
            smst = DistributionEnums.FeatureTransportTypes.valueOf(smstValue);


        String bitValue = getJsonStringValue(jsonObject, "bit");
        if(bitValue != null && !bitValue.equals(""))
            bit = DistributionEnums.FeatureTransportTypes.valueOf(bitValue);

        // pt, tsddm, dsm, asm, cpl and asp follow the same rule, each with its own enum type.
        String ptValue = getJsonStringValue(jsonObject, "pt");
        if(ptValue != null && !ptValue.equals(""))
            pt = DistributionEnums.PresenceTypes.valueOf(ptValue);

        String tsddmValue = getJsonStringValue(jsonObject, "tsddm");
        if(tsddmValue != null && !tsddmValue.equals(""))
            tsddm = DistributionEnums.TwoStageDialingDeliveryMethod.valueOf(tsddmValue);

        String dsmValue = getJsonStringValue(jsonObject, "dsm");
        if(dsmValue != null && !dsmValue.equals(""))
            dsm = DistributionEnums.DtmfSendMode.valueOf(dsmValue);

        String asmValue = getJsonStringValue(jsonObject, "asm");
        if(asmValue != null && !asmValue.equals(""))
            asm = DistributionEnums.AutoStartupMode.valueOf(asmValue);

        String cplValue = getJsonStringValue(jsonObject, "cpl");
        if(cplValue != null && !cplValue.equals(""))
            cpl = DistributionEnums.ConnectionPolicy.valueOf(cplValue);

        String aspValue = getJsonStringValue(jsonObject, "asp");
        if(aspValue != null && !aspValue.equals(""))
            asp = DistributionEnums.ApnSelectionPolicy.valueOf(aspValue);




        // Unlike the codec, short-number and prefix collections, the string collections are
        // created before the key is checked, so an absent key gives an empty list, never null. A
        // lone string is shorthand for one element: "hnp":"x" gives [x], while "hnp":["x","y"]
        // gives [x, y] in array order.
        Object objHNP = getObjectValue(jsonObject, "hnp");
        hnp = new ArrayList<>();
        if(objHNP != null){
            // Only a String or a JSONArray is expected here; any other value type fails the
            // JSONArray cast below.
            if(objHNP instanceof String){
                String string = (String) objHNP;
                hnp.add(string);
            }else{
                JSONArray objArr = (JSONArray) objHNP;
                for(int i=0;i<objArr.length();i++){
                    String string = objArr.getString(i);
                    hnp.add(string);
                }
            }
        }

        // vnp follows the same rule as hnp and also keeps the array's order.
        Object objVNP = getObjectValue(jsonObject, "vnp");
        vnp = new ArrayList<>();
        if(objVNP != null){
            if(objVNP instanceof String){
                String string = (String) objVNP;
                vnp.add(string);
            }else{
                JSONArray objArr = (JSONArray) objVNP;
                for(int i=0;i<objArr.length();i++){
                    String string = objArr.getString(i);
                    vnp.add(string);
                }
            }
        }

        // ccp, ovl and oml use HashSet, so repeated strings collapse: ["a","a","b"] yields two
        // entries, and the array's order is not kept.
        Object objCCP = getObjectValue(jsonObject, "ccp");
        ccp = new HashSet<>();
        if(objCCP != null){
            if(objCCP instanceof String){
                String string = (String) objCCP;
                ccp.add(string);
            }else{
                JSONArray objArr = (JSONArray) objCCP;
                for(int i=0;i<objArr.length();i++){
                    String string = objArr.getString(i);
                    ccp.add(string);
                }
            }
        }

        // Same single-string-or-array parsing as ccp, into a set.
        Object objOVL = getObjectValue(jsonObject, "ovl");
        ovl = new HashSet<>();
        if(objOVL != null){
            if(objOVL instanceof String){
                String string = (String) objOVL;
                ovl.add(string);
            }else{
                JSONArray objArr = (JSONArray) objOVL;
                for(int i=0;i<objArr.length();i++){
                    String string = objArr.getString(i);
                    ovl.add(string);
                }
            }
        }

        // Same again for oml, the last collection read; it also starts as an empty set.
        Object objOML = getObjectValue(jsonObject, "oml");
        oml = new HashSet<>();
        if(objOML != null){
            if(objOML instanceof String){
                String string = (String) objOML;
                oml.add(string);
            }else{
                JSONArray objArr = (JSONArray) objOML;
                for(int i=0;i<objArr.length();i++){
                    String string = objArr.getString(i);
                    oml.add(string);
                }
            }
        }
    }

    public boolean isEr(){
        return er;
    }

    public void setEr(boolean er){
        this.er = er;
    }

    public boolean isAfm(){
        return afm;
    }

    public void setAfm(boolean afm){
        this.afm = afm;
    }

    public boolean isEci(){
        return eci;
    }

    public void setEci(boolean eci){
        this.eci = eci;
    }

    public boolean isEsi(){
        return esi;
    }

    public void setEsi(boolean esi){
        this.esi = esi;
    }

    public boolean isEhncc() {
        return ehncc;
    }

    public void setEhncc(boolean ehncc) {
        this.ehncc = ehncc;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it alter this configuration and
     * whatever is later written as JSON.
     */
    public List<String> getHnp() {
        return hnp;
    }

    /**
     * Stores the caller's list as given. A null here makes toJsonString write the quoted text null
     * for hnp and makes toJsonObject drop the key.
     */
    public void setHnp(List<String> hnp) {
        this.hnp = hnp;
    }

    public boolean isEvncc() {
        return evncc;
    }

    public void setEvncc(boolean evncc) {
        this.evncc = evncc;
    }

    public List<String> getVnp() {
        return vnp;
    }

    public void setVnp(List<String> vnp) {
        this.vnp = vnp;
    }

    public Set<String> getCcp() {
        return ccp;
    }

    public void setCcp(Set<String> ccp) {
        this.ccp = ccp;
    }

    public boolean isCcpwl() {
        return ccpwl;
    }

    public void setCcpwl(boolean ccpwl) {
        this.ccpwl = ccpwl;
    }

    public Set<String> getOvl() {
        return ovl;
    }

    public void setOvl(Set<String> ovl) {
        this.ovl = ovl;
    }

    public Set<String> getOml() {
        return oml;
    }

    public void setOml(Set<String> oml) {
        this.oml = oml;
    }

    /**
     * Accessor pair for the shortNumber field, which appears in JSON under the key sn.
     */
    public Set<BShortNumber> getSn() {
        return shortNumber;
    }

    /**
     * A null set leaves the sn key out of toJsonString entirely, so reading that text back also
     * gives null.
     */
    public void setSn(Set<BShortNumber> shortNumber) {
        this.shortNumber = shortNumber;
    }

    public boolean isEudsn() {
        return eudsn;
    }

    public void setEudsn(boolean eudsn) {
        this.eudsn = eudsn;
    }

    public Set<BPrefixManipulator> getPm() {
        return pm;
    }

    public void setPm(Set<BPrefixManipulator> pm) {
        this.pm = pm;
    }

    public boolean isEsms() {
        return esms;
    }

    public void setEsms(boolean esms) {
        this.esms = esms;
    }

    public DistributionEnums.FeatureTransportTypes getSmst() {
        return smst;
    }

    public void setSmst(DistributionEnums.FeatureTransportTypes smst) {
        this.smst = smst;
    }

    public boolean isEbi() {
        return ebi;
    }

    public void setEbi(boolean ebi) {
        this.ebi = ebi;
    }

    public DistributionEnums.FeatureTransportTypes getBit() {
        return bit;
    }

    public void setBit(DistributionEnums.FeatureTransportTypes bit) {
        this.bit = bit;
    }

    /**
     * Null when the parsed JSON gave no cp value or when the no-argument constructor was used;
     * otherwise it is the live list in the parsed order.
     */
    public List<BCodec> getCp() {
        return cp;
    }

    public void setCp(List<BCodec> cp) {
        this.cp = cp;
    }

    public List<BCodec> getCp3G() {
        return cp3G;
    }

    public void setCp3G(List<BCodec> cp3G) {
        this.cp3G = cp3G;
    }

    public List<BCodec> getCpWifi() {
        return cpWifi;
    }

    public void setCpWifi(List<BCodec> cpWifi) {
        this.cpWifi = cpWifi;
    }

    public boolean isEp() {
        return ep;
    }

    public void setEp(boolean ep) {
        this.ep = ep;
    }

    public DistributionEnums.PresenceTypes getPt() {
        return pt;
    }

    public void setPt(DistributionEnums.PresenceTypes pt) {
        this.pt = pt;
    }

    public boolean isEtsd() {
        return etsd;
    }

    public void setEtsd(boolean etsd) {
        this.etsd = etsd;
    }

    /**
     * Null after the no-argument constructor; toJsonString then writes the text null in quotes,
     * since this value is concatenated with no check.
     */
    public String getTsdin() {
        return tsdin;
    }

    public void setTsdin(String tsdin) {
        this.tsdin = tsdin;
    }

    public DistributionEnums.TwoStageDialingDeliveryMethod getTsddm() {
        return tsddm;
    }

    public void setTsddm(DistributionEnums.TwoStageDialingDeliveryMethod tsddm) {
        this.tsddm = tsddm;
    }

    public DistributionEnums.DtmfSendMode getDsm() {
        return dsm;
    }

    public void setDsm(DistributionEnums.DtmfSendMode dsm) {
        this.dsm = dsm;
    }

    public DistributionEnums.AutoStartupMode getAsm() {
        return asm;
    }

    public void setAsm(DistributionEnums.AutoStartupMode asm) {
        this.asm = asm;
    }

    public boolean isEwr() {
        return ewr;
    }

    public void setEwr(boolean ewr) {
        this.ewr = ewr;
    }

    public boolean isEhnr() {
        return ehnr;
    }

    public void setEhnr(boolean ehnr) {
        this.ehnr = ehnr;
    }

    public boolean isEvnr() {
        return evnr;
    }

    public void setEvnr(boolean evnr) {
        this.evnr = evnr;
    }

    public DistributionEnums.ConnectionPolicy getCpl() {
        return cpl;
    }

    public void setCpl(DistributionEnums.ConnectionPolicy cpl) {
        this.cpl = cpl;
    }

    public DistributionEnums.ApnSelectionPolicy getAsp() {
        return asp;
    }

    public void setAsp(DistributionEnums.ApnSelectionPolicy asp) {
        this.asp = asp;
    }

    public boolean isAigc() {
        return aigc;
    }

    public void setAigc(boolean aigc) {
        this.aigc = aigc;
    }

    public boolean isAmocp() {
        return amocp;
    }

    public void setAmocp(boolean amocp) {
        this.amocp = amocp;
    }

    /**
     * The rules exist only in memory: the JSON constructor does not read them, and toString,
     * toJsonObject and toJsonString do not write them.
     */
    public List<NumberManipulationRules> getNmr() {
        return numberManipulationRules;
    }

    /**
     * Stores the list reference as given; there is no copy and no null check.
     */
    public void setNmr(List<NumberManipulationRules> numberManipulationRules) {
        this.numberManipulationRules = numberManipulationRules;
    }

    /**
     * Each field's JSON key is its own name, except shortNumber, which is written as sn, and
     * numberManipulationRules, which has no key.
     */
    private boolean ehncc;
    private List<String> hnp;
    private boolean evncc;
    private List<String> vnp;
    private Set<String> ccp;
    private boolean ccpwl;
    private Set<String> ovl;
    private Set<String> oml;
    private Set<BShortNumber> shortNumber;
    private boolean eudsn;
    private Set<BPrefixManipulator> pm;
    private boolean esms;
    private DistributionEnums.FeatureTransportTypes smst;
    private boolean ebi;
    private boolean er;
    private DistributionEnums.FeatureTransportTypes bit;
    private List<BCodec> cp;
    private List<BCodec> cp3G;
    private List<BCodec> cpWifi;
    private boolean ep;
    private DistributionEnums.PresenceTypes pt;
    private boolean etsd;
    private String tsdin;
    private DistributionEnums.TwoStageDialingDeliveryMethod tsddm;
    private boolean eci;
    private boolean esi;
    private boolean afm;
    private DistributionEnums.DtmfSendMode dsm;
    private DistributionEnums.AutoStartupMode asm;
    private boolean ewr;
    private boolean ehnr;
    private boolean evnr;
    private DistributionEnums.ConnectionPolicy cpl;
    private DistributionEnums.ApnSelectionPolicy asp;
    private boolean aigc;
    private boolean amocp;

    private List<NumberManipulationRules> numberManipulationRules;

    /**
     * Labels each field with a long descriptive name instead of its JSON key and leaves out
     * numberManipulationRules.
     */
    @Override
    public String toString() {
        // Collections and nested objects print through their own toString, and the tsdin value is
        // the only one wrapped in single quotes.
        return "SimplifiedBasicClientConfiguration{" +
                "enableHomeNetworkCallCompletion=" + ehncc +
                ", homeNetworkPreferences=" + hnp +
                ", enableVisitingNetworkCallCompletion=" + evncc +
                ", visitingNetworkPreferences=" + vnp +
                ", callCompletionPrefixes=" + ccp +
                ", callCompletionPrefixesWhiteList=" + ccpwl +
                ", overrideVoipList=" + ovl +
                ", overrideMobileList=" + oml +
                ", shortNumbers=" + shortNumber +
                ", enableUserDefinedShortNumbers=" + eudsn +
                ", prefixManipulators=" + pm +
                ", enableShortMessageService=" + esms +
                ", shortMessageServiceTransport=" + smst +
                ", enableBillingIntegration=" + ebi +
                ", enableRecharge=" + er +
                ", billingIntegrationTransport=" + bit +
                ", codecsPriorities=" + cp +
                ", codecsPriorities3G=" + cp3G +
                ", codecsPrioritiesWifi=" + cpWifi +
                ", enablePresence=" + ep +
                ", presenceType=" + pt +
                ", enableTwoStageDialing=" + etsd +
                ", twoStageDialingInitialNumber='" + tsdin + '\'' +
                ", twoStageDialingDeliveryMethod=" + tsddm +
                ", enableCallInterception=" + eci +
                ", enableSmsInterception=" + esi +
                ", allowFlightMode=" + afm +
                ", dtmfSendMode=" + dsm +
                ", autoStartupMode=" + asm +
                ", enableWifiReconnect=" + ewr +
                ", enableHomeNetworkReconnect=" + ehnr +
                ", enableVisitingNetworkReconnect=" + evnr +
                ", connectionPolicy=" + cpl +
                ", apnSelectionPolicy=" + asp +
                ", allowImpliedGsmCalls=" + aigc +
                ", allowMobileOperatorCallPermissions=" + amocp +
                '}';
    }

    //region jsonable
    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Writes the same 36 keys that the JSON constructor reads, in a different order, keeping
        // booleans and enums as values rather than quoted text.
        JSONObject jObj = new JSONObject();
            jObj.put("ehncc", ehncc);
            jObj.put("amocp", amocp);
            jObj.put("aigc", aigc);
            // Enum fields go in as enum objects. A null enum, like any null value passed to put,
            // leaves its key out of the result.
            jObj.put("asp", asp);
            jObj.put("cpl", cpl);
            jObj.put("ewr", ewr);

            jObj.put("ehnr", ehnr);
            jObj.put("evnr", evnr);

            jObj.put("dsm", dsm);
            jObj.put("asm", asm);

            jObj.put("eci", eci);
            jObj.put("esi", esi);
            jObj.put("afm", afm);

            jObj.put("etsd", etsd);
            jObj.put("tsdin", tsdin);
            jObj.put("tsddm", tsddm);

            jObj.put("ep", ep);
            jObj.put("pt", pt);

            // The cast to Object selects the put(String, Object) overload; every collection below
            // is passed the same way.
            jObj.put("cp", (Object) cp);
            jObj.put("cp3G", (Object) cp3G);
            jObj.put("cpWifi", (Object) cpWifi);

            jObj.put("bit", bit);
            jObj.put("er", er);
            jObj.put("ebi", ebi);

            jObj.put("smst", smst);
            jObj.put("esms", esms);
            jObj.put("pm", (Object) pm);

            jObj.put("hnp", (Object) hnp);
            jObj.put("evncc", evncc);
            jObj.put("vnp", (Object) vnp);
            jObj.put("ccp", (Object) ccp);
            jObj.put("ccpwl", ccpwl);
            jObj.put("ovl", (Object) ovl);
            jObj.put("oml", (Object) oml);

            jObj.put("sn", (Object) shortNumber);
            jObj.put("eudsn", eudsn);
        return jObj;
    }

    /**
     * Builds its text separately from toJsonObject, so the two outputs differ. Here booleans and
     * enums become quoted strings and a null enum or tsdin becomes the quoted text null, while
     * toJsonObject keeps values unquoted and leaves null ones out.
     */
    @Override
    public String toJsonString() throws JSONException {

        // The JSON text is built by hand. Every other value, booleans included, is wrapped in
        // quotes, and enums are rendered with their toString. Collections are written as JSON
        // arrays; a null string collection appears as the text "null" inside quotes, and a null
        // codec, short-number or prefix-manipulator collection is left out, so it reads back null.
        String result = "{\"ehncc\":\"" + ehncc + "\","
                    + "\"hnp\":" + (hnp == null ? "\"null\"" : jsonStringCollectionStr(hnp, true, true)) + ","
                    + "\"evncc\":\"" + evncc + "\","
                    + "\"vnp\":" + (vnp == null ? "\"null\"" : jsonStringCollectionStr(vnp, true, true)) + ","
                    + "\"ccp\":" + (ccp == null ? "\"null\"" : jsonStringCollectionStr(ccp, true, true)) + ","
                    + "\"ccpwl\":\"" + ccpwl + "\","
                    + "\"ovl\":" + (ovl == null ? "\"null\"" : jsonStringCollectionStr(ovl, true, true)) + ","
                    + "\"oml\":" + (oml == null ? "\"null\"" : jsonStringCollectionStr(oml, true, true)) + ","
                    + (shortNumber == null ? "" : "\"sn\":" + jsonCollectionStr(shortNumber, true) + ",")
                    + "\"eudsn\":\"" + eudsn + "\","
                    + (pm == null ? "" : "\"pm\":" + jsonCollectionStr(pm, true) + ",")
                    + "\"esms\":\"" + esms + "\","
                    + "\"smst\":\"" + smst + "\","

                    + "\"ebi\":\"" + ebi + "\","
                    + "\"er\":\"" + er + "\","
                    + "\"bit\":\"" + bit + "\","

                    + (cp == null ? "" : "\"cp\":" + jsonCollectionStr(cp, true) + ",")
                    + (cp3G == null ? "" : "\"cp3G\":" + jsonCollectionStr(cp3G, true) + ",")
                    + (cpWifi == null ? "" : "\"cpWifi\":" + jsonCollectionStr(cpWifi, true) + ",")
                    + "\"ep\":\"" + ep + "\","
                    + "\"pt\":\"" + pt + "\","

                    + "\"etsd\":\"" + etsd + "\","
                    + "\"tsdin\":\"" + tsdin + "\","
                    + "\"tsddm\":\"" + tsddm + "\","

                    + "\"eci\":\"" + eci + "\","
                    + "\"esi\":\"" + esi + "\","
                    + "\"afm\":\"" + afm + "\","

                    + "\"dsm\":\"" + dsm + "\","
                    + "\"asm\":\"" + asm + "\","

                    + "\"ewr\":\"" + ewr + "\","
                    + "\"ehnr\":\"" + ehnr + "\","
                    + "\"evnr\":\"" + evnr + "\","

                    + "\"cpl\":\"" + cpl + "\","
                    + "\"asp\":\"" + asp + "\","

                    + "\"aigc\":\"" + aigc + "\","
                    + "\"amocp\":\"" + amocp+ "\"}";

        // Every "/" is escaped as "\/". JSON readers decode this back to "/", so the value is
        // unchanged for them, except inside codec, short-number and prefix-manipulator values,
        // whose own text has escaped it already: there it reads back as "\/".
        return result.replace("/", "\\/");
    }
    //endregion
}

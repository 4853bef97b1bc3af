/*
 * Holds fifteen settings stored under short JSON keys and converts them both ways. The JSON
 * constructor reads each key through BaseJsonObject's typed getters and turns the text of "sst",
 * "rtt" and "ct" into TransportType constants. Getters and setters then read and replace fields
 * with no checks. toJsonObject and toJsonString write the same fifteen keys back: the first with
 * native values, the second as hand-built text in which every value is quoted and every slash is
 * escaped. toString prints every field under a long label but shows ap only as "*".
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.mvutil.enums.TransportType;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BSipConfiguration  extends BaseJsonObject implements Jsonable, Serializable {

    private String un;
    private String an;
    private String ap;
    private String dn;
    private String ssa;
    private int ssp;
    private TransportType sst;
    private boolean ute;
    private long re;
    /**
     * rtt, eis, eci, cia, cp and ct are protected, so subclasses can read and set them directly;
     * the other fields are reached only through the accessors.
     */
    protected TransportType rtt;
    protected boolean eis;

    /*
     * Fields used to configure compression integration.
     */
    protected boolean eci;
    protected String cia;
    protected int cp;
    protected TransportType ct;

    /**
     * Leaves strings and TransportType fields null, numbers 0 and booleans false, to be filled
     * through the setters.
     */
    public BSipConfiguration() {
    }

    /**
     * Reads each field from its same-named key; the three TransportType fields stay null unless
     * their text names a constant, as the checks below set out.
     */
    public BSipConfiguration(JSONObject jObj) {
        un = getJsonStringValue(jObj, "un");
        an = getJsonStringValue(jObj, "an");
        ap = getJsonStringValue(jObj, "ap");
        dn = getJsonStringValue(jObj, "dn");
        ssa = getJsonStringValue(jObj, "ssa");
        ssp = getJsonIntValue(jObj, "ssp");
        // This local String shadows the enum field of the same name, which is why the assignment
        // below goes through this; the same holds for rtt and ct.
        String sst = getJsonStringValue(jObj, "sst");
        // A missing, empty or "null" "sst" leaves the field null; any other text must match a
        // TransportType constant exactly, or valueOf throws IllegalArgumentException.
        if (sst != null && !sst.equals("") && !sst.equals("null")) {
            this.sst = TransportType.valueOf(sst);
        }
        ute = getJsonBooleanValue(jObj, "ute");
        re = getJsonLongValue(jObj, "re");
        String rtt = getJsonStringValue(jObj, "rtt");
        // Same rule as "sst": empty or "null" means null, an unknown name throws.
        if (rtt != null && !rtt.equals("") && !rtt.equals("null")) {
            this.rtt = TransportType.valueOf(rtt);
        }
        eis = getJsonBooleanValue(jObj, "eis");
        eci = getJsonBooleanValue(jObj, "eci");
        cia = getJsonStringValue(jObj, "cia");
        cp = getJsonIntValue(jObj, "cp");
        String ct = getJsonStringValue(jObj, "ct");
        // Same rule as "sst": empty or "null" means null, an unknown name throws.
        if (ct != null && !ct.equals("") && !ct.equals("null")) {
            this.ct = TransportType.valueOf(ct);
        }
    }

    public boolean isEci() {
        return eci;
    }

    public void setEci(boolean eci) {
        this.eci = eci;
    }

    public String getCia() {
        return cia;
    }

    public void setCia(String cia) {
        this.cia = cia;
    }

    public int getCp() {
        return cp;
    }

    public void setCp(int cp) {
        this.cp = cp;
    }

    public TransportType getCt() {
        return ct;
    }

    public void setCt(TransportType ct) {
        this.ct = ct;
    }

    public TransportType getRtt() {
        return rtt;
    }

    public void setRtt(TransportType rtt) {
        this.rtt = rtt;
    }

    public boolean isEis() {
        return eis;
    }

    public void setEis(boolean eis) {
        this.eis = eis;
    }

    public TransportType getSst() {
        return sst;
    }

    public void setSst(TransportType sst) {
        this.sst = sst;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSsa() {
        return ssa;
    }

    public void setSsa(String ssa) {
        this.ssa = ssa;
    }

    public int getSsp() {
        return ssp;
    }

    public void setSsp(int ssp) {
        this.ssp = ssp;
    }

    public boolean isUte() {
        return ute;
    }

    public void setUte(boolean ute) {
        this.ute = ute;
    }

    public long getRe() {
        return re;
    }

    public void setRe(long re) {
        this.re = re;
    }

    @Override
    public String toString() {
        // ap is never printed: a single "*" takes its place whatever it holds, null included,
        // while every other field is printed as it is, with strings in quotes.
        return "SipConfiguration{" +
                "userName='" + un + '\'' +
                ", authorizationName='" + an + '\'' +
                ", authorizationPassword='" + "*" + '\'' +
                ", domainName='" + dn + '\'' +
                ", softSwitchAddress='" + ssa + '\'' +
                ", softSwitchPort=" + ssp +
                ", softSwitchTransport=" + sst +
                ", useTcpEncryption=" + ute +
                ", registrarExpires=" + re +
                ", rtpTunnelingTransport=" + rtt +
                ", enableIceSupport=" + eis +
                ", enableCompressionIntegration=" + eci +
                ", compressionIpAddress='" + cia + '\'' +
                ", compressionPort=" + cp +
                ", compressionTransport=" + ct +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // org.json removes a key whose value is put as null, so null strings and null
        // TransportType fields are absent here, while toJsonString writes them as "null"; ssp, re,
        // cp and the booleans keep their number and boolean types.
        JSONObject json = new JSONObject();
        json.put("un", un);
        json.put("an", an);
        json.put("ap", ap);
        json.put("dn", dn);
        json.put("ssa", ssa);
        json.put("ssp", ssp);
        json.put("sst", sst);
        json.put("ute", ute);
        json.put("re", re);
        json.put("rtt", rtt);
        json.put("eis", eis);
        json.put("eci", eci);
        json.put("cia", cia);
        json.put("cp", cp);
        json.put("ct", ct);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Every value is quoted, numbers and booleans included, so "ssp" comes out as "5060"
        // rather than 5060, and a null field as the text "null". Quotes and backslashes inside
        // un, an, ap, dn and ssa are escaped.
        String s = "{\"un\":\"" + escapeJson(un) + "\"," +
                "\"an\":\"" + escapeJson(an) + "\"," +
                "\"ap\":\"" + escapeJson(ap) + "\"," +
                "\"dn\":\"" + escapeJson(dn) + "\"," +
                "\"ssa\":\"" + escapeJson(ssa) + "\"," +
                "\"ssp\":\"" + ssp + "\"," +
                "\"sst\":\"" + sst + "\"," +
                "\"ute\":\"" + ute + "\"," +
                "\"re\":\"" + re + "\"," +
                "\"rtt\":\"" + rtt + "\"," +
                "\"eis\":\"" + eis + "\"," +
                "\"eci\":\"" + eci + "\"," +
                "\"cia\":\"" + cia + "\"," +
                "\"cp\":\"" + cp + "\"," +
                "\"ct\":\"" + ct + "\"}";
        s = s.replace("/", "\\/");
        return s;
    }

}

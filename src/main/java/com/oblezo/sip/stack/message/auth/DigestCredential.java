/*
 * Holds the fields of a Digest credential and converts them to and from header text. The two
 * building constructors copy realm, nonce, opaque and algorithm from a DigestChallenge, pick a qop
 * option, fill nc and cnonce only when a qop was picked, and then compute response from the
 * request and password. parse goes the other way: it reads name/value parameters from a ParseState
 * into the fields, and check() rejects the result unless the five required ones are present.
 * generateBody writes the fields back in a fixed order, and its qop form depends on a static flag
 * shared by every instance.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.Map;
import java.util.TreeMap;

public class DigestCredential extends Credential
{
    /**
     * Read on every generateBody call, so setting it through setUseQopWithoutQuotes changes the
     * output of all instances at once, including ones already built.
     */
    static boolean useQopWithoutQuotes;

    public static void setUseQopWithoutQuotes(boolean b)
    {
        useQopWithoutQuotes = b;
    }

    @Override
    public String getScheme()
    {
        return "Digest";
    }

    String username;

    String realm;

    String nonce;

    String uri;

    String opaque;

    String algorithm;

    String qop;

    String nc;

    String cnonce;

    String response;

    /**
     * Leaves every field null; parse fills them afterwards and then validates them with check().
     */
    public DigestCredential()
    {
    }

    /**
     * Throws SipException naming the algorithm when the challenge's algorithm matches none of the
     * accepted values.
     */
    public DigestCredential(SipRequest request, DigestChallenge challenge, String username, String password) throws SipException
    {
        this.username = username;
        realm = challenge.getRealm();
        nonce = challenge.getNonce();
        // uri is built from the host of the request URL alone, not from the whole URL.
        uri = "" + request.getRequestURL().getHost();
        opaque = challenge.getOpaque();
        algorithm = challenge.getAlgorithm();
        // qop stays null unless the challenge offers one of the two options; auth is tested first,
        // so it wins when both are offered.
        qop = null;
        if (challenge.qopContains("auth"))
        {
            qop = "";
        }
        else if (challenge.qopContains("auth-int"))
        {
            qop = "";
        }

        // nc and cnonce are set only together with qop, so when there is no qop they stay null and
        // generateBody leaves them out.
        if (qop != null)
        {
            nc = "";
            cnonce = DigestChallenge.generateRandomString("Acme Corp 2002");
        }

        // A null algorithm also takes the first branch, so a challenge without an algorithm still
        // gets a response; any value that matches no branch ends in the exception below.
        if (algorithm == null || "".equalsIgnoreCase(algorithm))
        {
            response = DigestChallenge.createResponse(request, realm, this.username, password, algorithm, uri, nonce, qop, nc, cnonce);
        }
        else if ("".equalsIgnoreCase(algorithm))
        {
            response = AkaMD5.createResponse(request, realm, this.username, password, 1, uri, nonce, qop, nc, cnonce);
        }
        else if ("".equalsIgnoreCase(algorithm))
        {
            response = AkaMD5.createResponse(request, realm, this.username, password, 2, uri, nonce, qop, nc, cnonce);
        }
        else
        {
            throw new SipException("algorithm " + algorithm + " is not supported");
        }
    }

    /**
     * The caller supplies cnonce and the nonce count, and there is no algorithm check, so the
     * response always comes from DigestChallenge.createResponse.
     */
    public DigestCredential(SipRequest request, DigestChallenge challenge, String username, String password, String cnonce, long nonceCounter)
            throws SipException
    {
        this.username = username;
        realm = challenge.getRealm();
        nonce = challenge.getNonce();
        uri = "" + request.getRequestURL().getHost();
        opaque = challenge.getOpaque();
        algorithm = challenge.getAlgorithm();
        qop = null;
        if (challenge.qopContains("auth"))
        {
            qop = "";
        }
        else if (challenge.qopContains("auth-int"))
        {
            qop = "";
        }
        if (qop != null)
        {
            // The cnonce argument is kept only when a qop was picked; otherwise this.cnonce stays
            // null, and null is what reaches createResponse below.
            this.cnonce = cnonce;
            // nc is the counter in lowercase hex, left-padded with zeros to 8 characters: 26 gives
            // 1a, pad is 6, so nc is 0000001a. At 2^32 or more the hex has at least 9 digits, pad
            // is negative and the loop adds nothing. A negative counter prints as 16 hex digits.
            String hexNonceCount = Long.toHexString(nonceCounter);
            StringBuilder ncBuffer = new StringBuilder();
            int pad = 8 - hexNonceCount.length();
            for (int i = 0; i < pad; i++)
            {
                ncBuffer.append('0');
            }
            ncBuffer.append(hexNonceCount);
            nc = ncBuffer.toString();
        }
        response = DigestChallenge.createResponse(request, realm, this.username, password, algorithm, uri, nonce, qop, nc, this.cnonce);
    }

    public String getUserName()
    {
        return username;
    }

    /**
     * Each setter calls the inherited change() before assigning, so if change() throws, the field
     * keeps its old value. No setter recomputes response, so changing an input leaves response as
     * it was.
     */
    public void setUserName(String username) throws SipException
    {
        change();
        this.username = username;
    }

    public String getRealm()
    {
        return realm;
    }

    public void setRealm(String realm) throws SipException
    {
        change();
        this.realm = realm;
    }

    public String getNonce()
    {
        return nonce;
    }

    public void setNonce(String nonce) throws SipException
    {
        change();
        this.nonce = nonce;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri) throws SipException
    {
        change();
        this.uri = uri;
    }

    public String getResponse()
    {
        return response;
    }

    public void setResponse(String response) throws SipException
    {
        change();
        this.response = response;
    }

    /**
     * Replaces a null algorithm with a fixed default, and equals relies on this so that a missing
     * algorithm and that default compare equal.
     */
    public String getAlgorithmWithDefault()
    {
        return algorithm != null ? algorithm : "";
    }

    public boolean hasAlgorithm()
    {
        return algorithm != null;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) throws SipException
    {
        change();
        this.algorithm = algorithm;
    }

    public String getCnonce()
    {
        return cnonce;
    }

    public void setCnonce(String cnonce) throws SipException
    {
        change();
        this.cnonce = cnonce;
    }

    public String getOpaque()
    {
        return opaque;
    }

    public void setOpaque(String opaque) throws SipException
    {
        change();
        this.opaque = opaque;
    }

    public String getQop()
    {
        return qop;
    }

    public void setQop(String qop) throws SipException
    {
        change();
        this.qop = qop;
    }

    public String getNc()
    {
        return nc;
    }

    public void setNc(String nc) throws SipException
    {
        change();
        this.nc = nc;
    }

    @Override
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Digest ");
        // username, realm, nonce and response are always written quoted, and StringBuilder writes
        // a null one as the text null. The optional fields that follow appear only when they are
        // non-null.
        sb.append("username").append("=\"").append(username).append('"');
        sb.append(",realm").append("=\"").append(realm).append('"');
        sb.append(",nonce").append("=\"").append(nonce).append('"');
        sb.append(",response").append("=\"").append(response).append('"');
        if (uri != null)
        {
            sb.append(",uri").append("=\"").append(uri).append('"');
        }
        if (algorithm != null)
        {
            // algorithm is written without quotes, unlike the other values.
            sb.append(",algorithm").append("=").append(algorithm);
        }
        if (opaque != null)
        {
            sb.append(",opaque").append("=\"").append(opaque).append('"');
        }
        if (qop != null)
        {
            // The static flag picks one of two qop forms, and only the second one appends a
            // closing quote.
            if (useQopWithoutQuotes)
            {
                sb.append("").append("").append(qop);
            }
            else
            {
                sb.append("").append("").append(qop).append('"');
            }
        }
        // nc is written whenever it is set, independent of qop, so a parsed credential with nc but
        // no qop still emits it.
        if (nc != null)
        {
            sb.append("").append("").append(nc);
        }
        if (cnonce != null)
        {
            sb.append(",cnonce").append("=\"").append(cnonce).append('"');
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return generateBody();
    }

    public static Credential parse(ParseState state) throws SipException
    {
        // Blank input yields null rather than an exception, so callers must handle a missing
        // credential.
        state.skipSpaces();
        if (state.isEOL())
        {
            return null;
        }
        DigestCredential dh = new DigestCredential();
        // The TreeMap makes the loop below visit parameters in key order; a key that matches no
        // branch is dropped without error.
        Map<String, String> m = new TreeMap<String, String>();
        SipHeaderWithParam.parseAuthenticationParameters(m, state);
        for (Map.Entry<String, String> e : m.entrySet())
        {
            String key = e.getKey();
            String value = e.getValue();
            if (key.equals("username"))
            {
                dh.username = value;
            }
            else if (key.equals("realm"))
            {
                dh.realm = value;
            }
            else if (key.equals("nonce"))
            {
                dh.nonce = value;
            }
            else if (key.equals("uri"))
            {
                dh.uri = value;
            }
            else if (key.equals("response"))
            {
                dh.response = value;
            }
            else if (key.equals("algorithm"))
            {
                dh.algorithm = value;
            }
            else if (key.equals("cnonce"))
            {
                dh.cnonce = value;
            }
            else if (key.equals("opaque"))
            {
                dh.opaque = value;
            }
            else if (key.equals(""))
            {
                dh.qop = value;
            }
            else if (key.equals(""))
            {
                dh.nc = value;
            }
        }
        // Runs only after every parameter has been copied, so a required field counts as present
        // wherever it appeared in the input.
        dh.check();
        return dh;
    }

    /**
     * opaque, algorithm, qop, nc and cnonce are optional. The five fields checked here are
     * required, and the first one missing, in this order, names the exception.
     */
    void check() throws SipException
    {
        if (username == null)
        {
            throw new SipException("no username");
        }
        if (realm == null)
        {
            throw new SipException("no realm");
        }
        if (nonce == null)
        {
            throw new SipException("no nonce");
        }
        if (response == null)
        {
            throw new SipException("no response");
        }
        if (uri == null)
        {
            throw new SipException("no uri");
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and null is not equal to a non-null value.
     */
    private static boolean strEquals(String l, String r)
    {
        return (l != null) ? l.equals(r) : r == null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DigestCredential))
        {
            return false;
        }
        DigestCredential r = (DigestCredential) obj;
        if (!strEquals(username, r.username))
        {
            return false;
        }
        if (!strEquals(realm, r.realm))
        {
            return false;
        }
        if (!strEquals(uri, r.uri))
        {
            return false;
        }
        if (!strEquals(response, r.response))
        {
            return false;
        }
        // Compared through getAlgorithmWithDefault rather than strEquals, so a null algorithm
        // matches the default value.
        if (!getAlgorithmWithDefault().equals(r.getAlgorithmWithDefault()))
        {
            return false;
        }
        if (!strEquals(nonce, r.nonce))
        {
            return false;
        }
        if (!strEquals(cnonce, r.cnonce))
        {
            return false;
        }
        if (!strEquals(qop, r.qop))
        {
            return false;
        }
        if (!strEquals(nc, r.nc))
        {
            return false;
        }
        if (!strEquals(opaque, r.opaque))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the ten fields with multiplier 29 in the same order as equals, counting null as 0,
        // and int overflow wraps. With only username "a" (hash 97) set, r is 97, then 2813 after
        // realm, and it keeps multiplying by 29 for each later field.
        int r = username != null ? username.hashCode() : 0;
        r = 29 * r + (realm != null ? realm.hashCode() : 0);
        r = 29 * r + (uri != null ? uri.hashCode() : 0);
        r = 29 * r + (response != null ? response.hashCode() : 0);
        r = 29 * r + (algorithm != null ? algorithm.hashCode() : 0);
        r = 29 * r + (nonce != null ? nonce.hashCode() : 0);
        r = 29 * r + (cnonce != null ? cnonce.hashCode() : 0);
        r = 29 * r + (qop != null ? qop.hashCode() : 0);
        r = 29 * r + (nc != null ? nc.hashCode() : 0);
        r = 29 * r + (opaque != null ? opaque.hashCode() : 0);
        return r;
    }

}

package com.oblezo.cmsstub;

/*
 * STAND-IN part: the Hessian services of the CMS stand-in (see CmsStandIn), published under the
 * names the managers append to their base URL and served through hessian's HessianSkeleton. Only
 * the operations the managers call are implemented; each checks the authorization token it was
 * given (AUTHORIZATION_REQUIRED with a fresh token when it is unknown or stale), the user and the
 * client token, then does its work on the stand-in's state.
 */

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.oblezo.cmsstub.CmsStandIn.Sms;
import com.oblezo.cmsstub.CmsStandIn.User;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationDomain;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class HessianServices {

    static final String CMS_UNIQUE_ID = "com.oblezo.cms.unique.identifier";

    private final CmsStandIn cms;
    private final Map<String, HessianSkeleton> skeletons = new LinkedHashMap<String, HessianSkeleton>();
    private final SerializerFactory serializerFactory = new SerializerFactory(HessianServices.class.getClassLoader());

    HessianServices(CmsStandIn cms) {
        this.cms = cms;
        skeletons.put("DistributionHessianClientServiceV4", new HessianSkeleton(new V4(),
                com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService.class));
        skeletons.put("DistributionHessianClientTokenServiceV4", new HessianSkeleton(new TokenV4(),
                com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService.class));
        skeletons.put("DistributionHessianClientServiceV5", new HessianSkeleton(new V5(),
                com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService.class));
        skeletons.put("DistributionHessianClientTokenServiceV5", new HessianSkeleton(new TokenV5(),
                com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService.class));
        skeletons.put("DistributionHessianClientServiceV6", new HessianSkeleton(new V6(),
                com.oblezo.ws.hostlynx.services.distribution.client.v6.DistributionHessianClientService.class));
        skeletons.put("DistributionHessianClientTokenServiceV6", new HessianSkeleton(new TokenV6(),
                com.oblezo.ws.hostlynx.services.distribution.client.v6.token.DistributionHessianClientTokenService.class));
        skeletons.put("IntegrationHessianClientServiceV2", new HessianSkeleton(new IntegrationV2(), IntegrationHessianClientService.class));
    }

    private HessianSkeleton skeleton(String path) {
        for (Map.Entry<String, HessianSkeleton> e : skeletons.entrySet()) {
            if (path.endsWith("/" + e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    boolean serves(String path) {
        return skeleton(path) != null;
    }

    byte[] invoke(String path, byte[] request) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        skeleton(path).invoke(new ByteArrayInputStream(request), out, serializerFactory);
        return out.toByteArray();
    }

    // ---- checks

    /**
     * The outcome of checking a request: the failure reason (NONE when it passed), the token to
     * answer with and the user it is for.
     */
    static class Check {
        OperationFailureReasons reason = OperationFailureReasons.NONE;
        String at;
        User user;

        boolean passed() {
            return reason == OperationFailureReasons.NONE;
        }
    }

    /**
     * Token, then user (by unique id), then client token: the v4/v5 hash of token and unique id,
     * or with hmac the v6 hash over the user's credentials.
     */
    Check check(BMobileDeviceRequestParams params, boolean hmac) {
        Check check = new Check();
        check.at = params.getAt();
        if (!cms.tokenValid(params.getAt())) {
            check.reason = OperationFailureReasons.AUTHORIZATION_REQUIRED;
            check.at = cms.issueToken();
            return check;
        }
        check.user = cms.usersByUid.get(params.getUid());
        if (check.user == null) {
            check.reason = OperationFailureReasons.USER_DOES_NOT_EXIST;
            return check;
        }
        String expected = hmac ? CmsStandIn.hmacClientToken(params.getAt(), check.user) : CmsStandIn.md5ClientToken(params.getAt(), check.user.uid);
        if (!expected.equals(params.getCt())) {
            check.reason = hmac ? OperationFailureReasons.AUTHORIZATION_REQUIRED : OperationFailureReasons.WRONG_AUTHORIZATION_TOKEN;
            if (hmac) {
                check.at = cms.issueToken();
            }
        }
        return check;
    }

    // ---- results

    <T extends BCombinedLoginResultWrapper> T login(T clrw, Check check, BMobileDeviceRequestParamsWithUiInfo withUi,
            BAdditionalClientConfiguration acc, BSipConfiguration sc, BConfigurationVisibility fv, BSimplifiedBasicClientConfiguration cc, BUiInfoUpdate uiu) {
        clrw.setAt(check.at);
        clrw.setFr(check.reason);
        clrw.setOr(check.passed());
        if (!check.passed()) {
            return clrw;
        }
        User user = check.user;
        synchronized (cms) {
            cms.online.add(user.uid);
        }
        clrw.setSt(cms.issueToken());
        clrw.setUn(user.username);
        clrw.setEka(true);
        clrw.setKasi(CmsStandIn.KEEP_ALIVE_SECONDS);
        sc.setSsa(cms.registrarHost);
        sc.setSsp(cms.registrarPort);
        sc.setSst(TransportType.UDP);
        sc.setDn(CmsStandIn.DOMAIN);
        sc.setUn(user.msisdn);
        sc.setAn(user.msisdn);
        sc.setAp(user.sipPassword);
        fv.setUv(FieldVisibilityStatus.READ_ONLY);
        fv.setAnv(FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setApv(FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setDnv(FieldVisibilityStatus.READ_ONLY);
        fv.setSsav(FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSspv(FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSstv(FieldVisibilityStatus.READ_ONLY_HIDDEN);
        acc.setSc(sc);
        acc.setFv(fv);
        clrw.setAcc(acc);
        cc.setDsm(DistributionEnums.DtmfSendMode.RTP_OUTOFBAND);
        cc.setAsm(DistributionEnums.AutoStartupMode.USER_CONTROLLED);
        cc.setCpl(DistributionEnums.ConnectionPolicy.WIFI_AND_CELLULAR);
        cc.setSmst(DistributionEnums.FeatureTransportTypes.WEBSERVICES);
        List<BCodec> codecs = new ArrayList<BCodec>();
        synchronized (cms) {
            cc.setEsms(cms.smsEnabled);
            for (CmsStandIn.Codec c : cms.codecs) {
                BCodec codec = new BCodec();
                codec.setCdc(c.name);
                codec.setPt(c.payloadType);
                codec.setPtm(c.ptime);
                codecs.add(codec);
            }
        }
        cc.setCp(codecs);
        cc.setCpWifi(codecs);
        cc.setCp3G(codecs);
        synchronized (cms) {
            cc.setOml(new java.util.HashSet<String>(cms.managedNumbers));
        }
        clrw.setCc(cc);
        if (withUi != null && withUi.getUi() != null && withUi.getUi().getCp() != null) {
            List<ContentPageUpdate> pages = new ArrayList<ContentPageUpdate>();
            for (ContentPageDescription cpd : withUi.getUi().getCp()) {
                pages.add(new ContentPageUpdate(cpd.getType(), 1L, CmsStandIn.contentPage(cpd.getType().name())));
            }
            uiu.setCp(pages);
            clrw.setUiu(uiu);
        }
        return clrw;
    }

    <T extends BKeepAliveResultWrapper> T keepAlive(T karw, Check check) {
        karw.setAt(check.at);
        karw.setFr(check.reason);
        karw.setOr(check.passed());
        if (check.passed()) {
            cms.keepAlive(check.user);
        }
        return karw;
    }

    <T extends BApplicationUsersQueryResultWrapper> T query(T result, Check check, BApplicationUsersQueryRequest request, Class<? extends BNativeAddressBookEntry> entryClass) {
        result.setAuthorizationToken(check.at);
        result.setFailureReason(check.reason);
        result.setOperationResult(check.passed());
        if (!check.passed()) {
            return result;
        }
        List<String> numbers = new ArrayList<String>();
        for (BNativeAddressBookEntry entry : request.getEntries()) {
            numbers.add(entry.getPhoneNumber());
        }
        List<BNativeAddressBookEntry> users = new ArrayList<BNativeAddressBookEntry>();
        for (User user : cms.addressBookUpload(check.user, numbers)) {
            try {
                BNativeAddressBookEntry entry = entryClass.newInstance();
                entry.setUid(user.uid);
                entry.setPhoneNumber(user.msisdn);
                entry.setDisplayName(user.username);
                entry.setHasApp(true);
                users.add(entry);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        result.setApplicationUsers(users);
        return result;
    }

    void sms(Check check, String to, String text) {
        if (check.passed()) {
            synchronized (cms) {
                cms.sms.add(new Sms(check.user.msisdn, to, text));
            }
        }
    }

    // ---- version 4

    class TokenV4 implements com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService {
        @Override
        public TokenResultWrapper getToken() {
            TokenResultWrapper trw = new TokenResultWrapper(cms.issueToken());
            trw.setAf(0);
            trw.setOr(true);
            trw.setFr(OperationFailureReasons.NONE);
            return trw;
        }
    }

    class V4 implements com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService {
        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper getInfo(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams params) {
            Check check = check(params, false);
            com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper info = new com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper(check.at);
            info.setFr(check.reason);
            info.setOr(check.passed());
            return info;
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper combinedLogin(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams params) {
            return login4(params, null);
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper combinedLoginWithUiInfo(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParamsWithUiInfo params) {
            return login4(params.getMdrp(), params);
        }

        private com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper login4(BMobileDeviceRequestParams params, BMobileDeviceRequestParamsWithUiInfo withUi) {
            return login(new com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper(), check(params, false), withUi,
                    new com.oblezo.ws.hostlynx.services.distribution.client.v4.AdditionalClientConfiguration(),
                    new com.oblezo.ws.hostlynx.services.distribution.client.v4.SipConfiguration(),
                    new com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility(),
                    new com.oblezo.ws.hostlynx.services.distribution.client.v4.SimplifiedBasicClientConfiguration(),
                    new com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfoUpdate());
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper keepAlive(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams params) {
            return HessianServices.this.keepAlive(new com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper(), check(params, false));
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper sendSms(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams params, String destinationMsisdn, String text) {
            Check check = check(params, false);
            sms(check, destinationMsisdn, text);
            com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper result = new com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper(check.at);
            result.setFr(check.reason);
            result.setOr(check.passed());
            return result;
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper triggerCallback(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams params, String calledUser) {
            Check check = check(params, false);
            com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper result = new com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper(check.at);
            result.setFr(check.reason);
            result.setOr(check.passed() ? 1 : 0);
            return result;
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper queryApplicationUsers(com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams params,
                com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryRequest request, boolean deviceAddressBookIsFull) {
            return query(new com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper(), check(params, false), request,
                    com.oblezo.ws.hostlynx.services.distribution.client.v4.NativeAddressBookEntry.class);
        }
    }

    // ---- version 5

    class TokenV5 implements com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService {
        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.token.TokenResultWrapper getToken() {
            com.oblezo.ws.hostlynx.services.distribution.client.v5.token.TokenResultWrapper trw = new com.oblezo.ws.hostlynx.services.distribution.client.v5.token.TokenResultWrapper(cms.issueToken());
            trw.setAf(0);
            trw.setOr(true);
            trw.setFr(OperationFailureReasons.NONE);
            return trw;
        }
    }

    class V5 implements com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService {
        /**
         * Signs up the user known by the given number: the client token is checked against the
         * unique id the request carries, and the result names the user's unique id.
         */
        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper signup(String uniqueUserIdentifier, com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams params) {
            com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper srw = new com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper();
            srw.setAt(params.getAt());
            if (!cms.tokenValid(params.getAt())) {
                srw.setAt(cms.issueToken());
                srw.setFr(OperationFailureReasons.AUTHORIZATION_REQUIRED);
                return srw;
            }
            if (!CmsStandIn.md5ClientToken(params.getAt(), params.getUid()).equals(params.getCt())) {
                srw.setFr(OperationFailureReasons.WRONG_AUTHORIZATION_TOKEN);
                return srw;
            }
            User user = cms.userByNumber(uniqueUserIdentifier);
            if (user == null) {
                srw.setFr(OperationFailureReasons.USER_DOES_NOT_EXIST);
                return srw;
            }
            srw.setSt(cms.issueToken());
            srw.setOr(true);
            srw.setFr(OperationFailureReasons.NONE);
            srw.setAttribute(CMS_UNIQUE_ID, user.uid);
            return srw;
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper combinedLogin(com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams params) {
            return login5(params, null);
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper combinedLoginWithUiInfo(com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo params) {
            return login5(params.getMdrp(), params);
        }

        private com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper login5(BMobileDeviceRequestParams params, BMobileDeviceRequestParamsWithUiInfo withUi) {
            return login(new com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper(), check(params, false), withUi,
                    new BAdditionalClientConfiguration(), new BSipConfiguration(), new BConfigurationVisibility(),
                    new BSimplifiedBasicClientConfiguration(), new BUiInfoUpdate());
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper keepAlive(com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams params) {
            return HessianServices.this.keepAlive(new com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper(), check(params, false));
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper sendSms(com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams params, String phoneNumber, String text) {
            Check check = check(params, false);
            sms(check, phoneNumber, text);
            com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper result = new com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper(check.at);
            result.setFr(check.reason);
            result.setOr(check.passed());
            return result;
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper triggerCallback(com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams params, String phoneNumber) {
            Check check = check(params, false);
            com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper result = new com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper(check.at);
            result.setFr(check.reason);
            result.setOr(check.passed() ? 1 : 0);
            return result;
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper queryApplicationUsers(com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams params,
                com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest query, boolean deviceAddressBookIsFull) {
            return query(new com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper(), check(params, false), query,
                    com.oblezo.ws.hostlynx.services.distribution.client.v5.NativeAddressBookEntry.class);
        }
    }

    // ---- version 6

    class TokenV6 implements com.oblezo.ws.hostlynx.services.distribution.client.v6.token.DistributionHessianClientTokenService {
        @Override
        public BTokenResultWrapper getToken() {
            return new TokenV4().getToken();
        }
    }

    class V6 implements com.oblezo.ws.hostlynx.services.distribution.client.v6.DistributionHessianClientService {
        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper combinedLogin(com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
            return login6(params, null);
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper combinedLoginWithUiInfo(com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo params) {
            return login6(params.getMdrp(), params);
        }

        private com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper login6(BMobileDeviceRequestParams params, BMobileDeviceRequestParamsWithUiInfo withUi) {
            return login(new com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper(), check(params, true), withUi,
                    new BAdditionalClientConfiguration(), new BSipConfiguration(), new BConfigurationVisibility(),
                    new BSimplifiedBasicClientConfiguration(), new BUiInfoUpdate());
        }

        @Override
        public com.oblezo.ws.hostlynx.services.distribution.client.v6.KeepAliveResultWrapper keepAlive(com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
            return HessianServices.this.keepAlive(new com.oblezo.ws.hostlynx.services.distribution.client.v6.KeepAliveResultWrapper(), check(params, true));
        }
    }

    /**
     * The credentials check of the integration calls: token, user by name, password, then the
     * client token computed from them. A wrong password is answered AUTHORIZATION_REQUIRED.
     */
    Check authenticate(String username, String password, com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
        Check check = new Check();
        check.at = params.getAt();
        if (!cms.tokenValid(params.getAt())) {
            check.reason = OperationFailureReasons.AUTHORIZATION_REQUIRED;
            check.at = cms.issueToken();
            return check;
        }
        check.user = cms.userByName(username);
        if (check.user == null) {
            check.reason = OperationFailureReasons.USER_DOES_NOT_EXIST;
        } else if (password != null && !check.user.password.equals(password)) {
            check.reason = OperationFailureReasons.AUTHORIZATION_REQUIRED;
            check.at = cms.issueToken();
        } else if (!CmsStandIn.hmacClientToken(params.getAt(), check.user).equals(params.getCt())) {
            check.reason = OperationFailureReasons.WRONG_AUTHORIZATION_TOKEN;
        }
        return check;
    }

    class IntegrationV2 implements IntegrationHessianClientService {
        @Override
        public AvailableDomainsResultWrapperV2 getAvailableDomainsV2(com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
            AvailableDomainsResultWrapperV2 result = new AvailableDomainsResultWrapperV2(params.getAt());
            if (!cms.tokenValid(params.getAt())) {
                result.setAuthorizationToken(cms.issueToken());
                result.setFailureReason(OperationFailureReasons.AUTHORIZATION_REQUIRED);
                return result;
            }
            IntegrationDomain domain = new IntegrationDomain((JSONObject) null);
            domain.setDomainName(CmsStandIn.DOMAIN);
            List<IntegrationDomain> domains = new ArrayList<IntegrationDomain>();
            domains.add(domain);
            result.setAvailableDomain(domains);
            result.setOperationResult(true);
            result.setFailureReason(OperationFailureReasons.NONE);
            return result;
        }

        @Override
        public AuthenticateResultWrapper firstAuthenticate(String username, String password, String customerId, com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
            return authenticated(authenticate(username, password, params));
        }

        @Override
        public AuthenticateResultWrapper secondAuthenticate(String username, String key, String customerId, com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
            Check check = authenticate(username, null, params);
            if (check.passed() && (key == null || !key.equals(cms.encryptionKeys.get(check.user.uid)))) {
                check.reason = OperationFailureReasons.ACCESS_DENIED;
            }
            return authenticated(check);
        }

        private AuthenticateResultWrapper authenticated(Check check) {
            AuthenticateResultWrapper arw = new AuthenticateResultWrapper(null);
            arw.setAuthorizationToken(check.at);
            arw.setFailureReason(check.reason);
            arw.setOperationResult(check.passed());
            if (check.passed()) {
                arw.setCustomerId(CmsStandIn.DOMAIN);
                arw.setServerToken(cms.issueToken());
            }
            return arw;
        }

        /**
         * Activates the device for the user whose log-in PIN (password) is given: the result
         * carries the user's unique id and the encryption key of later logins.
         */
        @Override
        public ActivateResultWrapperV2 activateV2(String domain, String username, String password, String customerId, com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams params) {
            Check check = authenticate(username, password, params);
            ActivateResultWrapperV2 arw = new ActivateResultWrapperV2(null);
            arw.setAuthorizationToken(check.at);
            arw.setFailureReason(check.reason);
            arw.setOperationResult(check.passed());
            if (check.passed()) {
                arw.setUniqueUserIdentifier(check.user.uid);
                arw.setEncryptionKey(cms.activate(check.user));
                arw.setServerToken(cms.issueToken());
            }
            return arw;
        }
    }
}

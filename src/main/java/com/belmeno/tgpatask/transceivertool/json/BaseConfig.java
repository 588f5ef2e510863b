/*
 * Holds the game's SDK settings and answers the host white-list check that detection tasks such as
 * PingTask run before probing. parseJson may be called again and again; each call overlays only
 * the keys it carries on the current values, and the getters hand out whatever is current.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's settings for the SDK, given to setTaskConfig as JSON: host (the cloud host), v6Host,
 * ldnsDomain, ldnsSwitch, cosDefaultDomain, qcloudAppid, tdmPackage and whiteList (the hosts the
 * cloud's tasks may probe). Keys left out keep their values.
 */
public class BaseConfig {
    private String host = ConfigConsts.CLOUD_URL;
    private String v6Host = ConfigConsts.V6IP_DOMAIN;
    private String ldnsDomain = ConfigConsts.LDNS_DOMAIN;
    private boolean ldnsSwitch = false;
    private String cosDefaultDomain = ConfigConsts.QCLOUD_URL;
    private String qcloudAppid = "";
    private String tdmPackage = "com.tencent.tdm.TDataMaster";
    /**
     * Entries are stored lower-cased so checkDetectValidByWhiteList can compare without regard to
     * case.
     */
    private ArrayList<String> whiteList = new ArrayList<>();

    public boolean parseJson(String json) {
        try {
            JSONObject config = new JSONObject(json);
            // Each optString falls back to the current value, so an absent key leaves the field
            // untouched.
            host = config.optString("host", host);
            v6Host = config.optString("v6Host", v6Host);
            ldnsDomain = config.optString("ldnsDomain", ldnsDomain);
            ldnsSwitch = config.optBoolean("ldnsSwitch", ldnsSwitch);
            cosDefaultDomain = config.optString("cosDefaultDomain", cosDefaultDomain);
            qcloudAppid = config.optString("qcloudAppid", qcloudAppid);
            tdmPackage = config.optString("tdmPackage", tdmPackage);
            // The list is replaced only when whiteList is an array; an empty array clears it, and
            // a missing key keeps it.
            JSONArray hosts = config.optJSONArray("whiteList");
            if (hosts != null) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < hosts.length(); i++) {
                    list.add(hosts.getString(i).toLowerCase(Locale.ENGLISH));
                }
                // Assigned only after every entry is read, so a JSONException part-way keeps the
                // old list, though the fields read before it are already updated.
                whiteList = list;
            }
            return true;
        } catch (JSONException e) {
            LogUtil.e("TGPA", "parse base config failed:" + e.toString());
            return false;
        }
    }

    public String getHost() {
        return host;
    }

    public String getV6Host() {
        return v6Host;
    }

    public String getLdnsDomain() {
        return ldnsDomain;
    }

    public boolean getLdnsSwitch() {
        return ldnsSwitch;
    }

    public String getCosDefaultDomain() {
        return cosDefaultDomain;
    }

    public String getQcloudAppid() {
        return qcloudAppid;
    }

    public String getTdmPackage() {
        return tdmPackage;
    }

    /**
     * True when the host, or a domain it lies under, is on the white list; an empty list allows
     * none.
     */
    public boolean checkDetectValidByWhiteList(String host) {
        if (host == null) {
            return false;
        }
        String name = host.toLowerCase(Locale.ENGLISH);
        for (String allowed : whiteList) {
            // The dot keeps suffix matches on label boundaries: with "example.com" allowed,
            // "a.example.com" passes but "badexample.com" does not.
            if (name.equals(allowed) || name.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }
}

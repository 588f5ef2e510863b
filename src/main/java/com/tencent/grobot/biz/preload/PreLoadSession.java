/*
 * Builds the list of packs to preload. The no-argument constructor always starts the list with a
 * built-in GRobotSDK entry, whose url and md5 come from remote strings. parse() appends one entry
 * per object in a JSON array. Each entry carries a module id, name, package url, MD5 and optional
 * orientation. The list crosses process boundaries by being written as a count followed by each
 * Biz parcelable.
 */
package com.tencent.grobot.biz.preload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoadSession extends Session {
    private static final String TAG = "PreLoadSession";

    public static final Parcelable.Creator<PreLoadSession> CREATOR = new Creator<PreLoadSession>() {
        @Override
        public PreLoadSession createFromParcel(Parcel in) {
            return new PreLoadSession(in);
        }

        @Override
        public PreLoadSession[] newArray(int size) {
            return new PreLoadSession[size];
        }
    };

    /**
     * Read in order by PreloadBusiness, which walks it by index.
     */
    final List<Biz> bizList = new ArrayList<>();

    /**
     * An empty or null string is not an error: it yields only the built-in entry. Invalid JSON
     * throws SessionsException(0).
     */
    public static PreLoadSession parse(String json) throws SessionsException {
        PreLoadSession session = new PreLoadSession();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                if (jsonArray.length() > 0) {
                    for (int index = 0; index < jsonArray.length(); ++index) {
                        JSONObject jo = jsonArray.optJSONObject(index);
                        // Array items that are not objects are skipped; entries with missing
                        // fields are still added, and PreloadBusiness passes over them.
                        if (jo != null) {
                            Biz biz = new Biz();
                            biz.name = jo.optString("moduleName", "");
                            biz.id = jo.optString("moduleId", "");
                            if (biz.fromRemote) {
                                biz.url = JNIManager.getStringFromRemote(jo.optString("package", ""));
                                biz.md5 = JNIManager.getStringFromRemote(jo.optString("md5", ""));
                            } else {
                                biz.url = jo.optString("package", "");
                                biz.md5 = jo.optString("md5", "");
                            }
                            // An empty orientation means the pack is stored under the plain module
                            // id; otherwise id and orientation are joined with an underscore.
                            biz.oriented = jo.optString("oriented", "");
                            session.bizList.add(biz);
                        }
                    }
                }
            } catch (JSONException e) {
                TLog.d(TAG, "parse, failed"+e);
                throw new SessionsException(0);
            }
        }
        return session;
    }

    /**
     * Seeds the list, so a parsed session has one more entry than its JSON array.
     */
    PreLoadSession() {
        Biz biz = new Biz();
        biz.name = "";
        biz.id = "GRobotSDK";
        biz.url = JNIManager.getStringFromRemote("XYPackageURL");
        biz.md5 = JNIManager.getStringFromRemote("XYPackageMD5");
        biz.fromRemote = true;
        bizList.add(biz);
    }

    /**
     * Calls super(in) instead of this(), so no built-in entry is added and the list holds exactly
     * what was written.
     */
    PreLoadSession(Parcel  in) {
        super(in);
        // read biz list
        int size = in.readInt();
        for (int index = 0; index < size; ++index) {
            bizList.add((Biz)in.readParcelable(PreLoadSession.class.getClassLoader()));
        }
    }

    /**
     * The count is written first, because the Parcel constructor reads it to know how many entries
     * follow.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // write biz list
        int size = bizList.size();
        dest.writeInt(size);
        for (int index = 0; index < size; ++index) {
            dest.writeParcelable(bizList.get(index), size);
        }
    }

    /**
     * One pack to preload; fromRemote marks values that were resolved through
     * JNIManager.getStringFromRemote.
     */
    protected static final class Biz implements Parcelable {
        public String name = "";
        public String id = "";
        public String url = "";
        public String md5 = "";
        public boolean fromRemote = false;
        public String oriented = "";

        private Biz() { }

        /**
         * Field order here must match writeToParcel below; fromRemote travels as an int, 1 for
         * true.
         */
        private Biz(Parcel in) {
            name = in.readString();
            id = in.readString();
            url = in.readString();
            md5 = in.readString();
            fromRemote = in.readInt() == 1;
            oriented = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(id);
            dest.writeString(url);
            dest.writeString(md5);
            dest.writeInt(fromRemote ? 1 : 0);
            dest.writeString(oriented);
        }

        public static final Creator<PreLoadSession.Biz> CREATOR = new Creator<PreLoadSession.Biz>() {
            @Override
            public PreLoadSession.Biz createFromParcel(Parcel in) {
                return new PreLoadSession.Biz(in);
            }

            @Override
            public PreLoadSession.Biz[] newArray(int size) {
                return new PreLoadSession.Biz[size];
            }
        };
    }
}

/*
 * Abstract Parcelable base that carries one module's launch settings between activities: module
 * name and id, package url and md5, a params string and four flags. Fields start as empty strings,
 * with landscape and new-activity on and debug and force off. Paired setter and getter methods
 * named after each field read and write them, and the Parcel constructor restores exactly what
 * writeToParcel wrote.
 */
package com.tencent.grobot.biz;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Session implements Parcelable {

    private String moduleName = "";
    private String moduleId = "";
    private boolean debugNB = false;
    private String url = "";
    private String md5 = "";
    private String params = "";
    private boolean isLandscape = true;
    private boolean newActivity = true;
    private boolean isForce = false;

    protected Session() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so any new field must go at the
     * same position in both methods or every later value shifts. A boolean comes back true only
     * for the int 1.
     */
    protected Session(Parcel in) {
        this.moduleName = in.readString();
        this.moduleId = in.readString();
        this.debugNB = in.readInt() == 1;
        this.url = in.readString();
        this.md5 = in.readString();
        this.params = in.readString();
        this.isLandscape = in.readInt() == 1;
        this.newActivity = in.readInt() == 1;
        this.isForce = in.readInt() == 1;
    }

    /**
     * Booleans are written as 1 or 0 so the Parcel constructor can rebuild them with an equality
     * test.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(moduleName);
        dest.writeString(moduleId);
        dest.writeInt(debugNB ? 1 : 0);
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeString(params);
        dest.writeInt(isLandscape ? 1 : 0);
        dest.writeInt(newActivity ? 1 : 0);
        dest.writeInt(isForce ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Session{" +
                "moduleName='" + moduleName + '\'' +
                ", moduleId='" + moduleId + '\'' +
                ", debugNB=" + debugNB +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", params='" + params + '\'' +
                ", isLandscape=" + isLandscape +
                ", newActivity=" + newActivity +
                ", isForce=" + isForce +
                '}';
    }

    public void moduleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String moduleName() {
        return moduleName;
    }

    public void moduleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String moduleId() {
        return moduleId;
    }

    public void debugNB(boolean debugNB) {
        this.debugNB = debugNB;
    }

    public boolean debugNB() {
        return debugNB;
    }

    public void url(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    public void md5(String md5) {
        this.md5 = md5;
    }

    public String md5() {
        return md5;
    }

    public void params(String params) {
        this.params = params;
    }

    public String params() {
        return params;
    }

    public void isLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public void isNewActivity(boolean newActivity) {
        this.newActivity = newActivity;
    }

    public boolean isNewActivity() {
        return newActivity;
    }

    public boolean isForce() {
        return isForce;
    }

    public void isForce(boolean isForce) {
        this.isForce = isForce;
    }

    /**
     * The base check always passes; it is public and non-final, so a subclass can override it to
     * validate its own values.
     */
    public boolean checkValuePassed() {
        return true;
    }
}

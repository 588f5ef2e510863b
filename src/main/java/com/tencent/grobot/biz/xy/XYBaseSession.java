/*
 * Holds the game, user and environment parameters shared by XY sessions and carries them across
 * parcels. The parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * after the superclass's own fields, so the two lists must change together. moduleId is derived
 * from the orientation and names the module under which packs and saved pack settings are kept.
 * moduleName returns the game id.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;

public abstract class XYBaseSession extends Session {

  /**
   * 游戏ID
   */
  protected String gameId = "";

  /**
   * 请求来源，默认"xy_sdk"
   */
  protected String source = "xy_sdk";

  /**
   * 系统ID，枚举值：1，Android； 2，iOS
   */
  protected int systemId = 1;

  /**
   * 平台ID，微信1 手Q 2
   */
  protected int platId;

  /**
   * 游戏分区ID
   */
  protected int areaId;

  /**
   * 游戏区服ID，默认1
   */
  protected int regionId = 1;

  /**
   * 游戏区组ID，默认为空
   */
  protected String partitionId = "";

  /**
   * 游戏角色ID
   */
  protected String roleId = "";

  /**
   * 游戏权限签名
   */
  protected String sig = "";

  protected String appid = "";

  /**
   * Still written to and read from the parcel, so this field keeps its slot and both sides stay
   * aligned.
   */
  @Deprecated
  protected String msdkEncodeParam = "";

  /**
   * 玩家游戏头像
   */
  protected String headerUrlStr = "";

  /**
   * 玩家游戏昵称
   */
  protected String userName = "";

  protected String question = "";

  /**
   * 玩家登录态标识
   */
  protected int enc;

  /**
   * 玩家登录方式，枚举值：1，QQ； 2，微信
   */
  protected int loginType;

  /**
   * 玩家登录态加密
   */
  protected String accessToken = "";

  /**
   * 游戏码，针对多游戏同平台
   */
  protected String gameCode = "";

  /**
   * 0 (默认)：线上环境，1 测试环境, 2：体验服
   */
  protected int debug = 0;
  /**
   * 日志级别0(默认)：线上环境，1 打开日志
   */
  protected int debugLog = 0;

  // 拍卖行专用字段
  /**
   * scene 业务标识，第三方无需传参
   */
  protected String scene = "";
  /**
   * ext jsbridge内部使用，H5使用的token，第三方无需传参
   */
  protected String ext = "";
  /**
   * debzon登陆态环境,此有值有2类：
   1.	登陆的态来源为msdk，debzon也需要指向msdk,请传1, 无需传msdkSigKey;
   2.	登陆的态来源除了msdk，还有其他，debzon需要指向正式，请传0
   */
  protected int msdkEnv = 0;
  /**
   * oriented 取值landscape或者portrait，用于横版拍卖行服务
   */
  protected String oriented = "";
  /**
   * tbsDisable 默认值为0，如需使用传1
   */
  protected int tbsDisable = 0;

  /**
   * Leaves every field at its initializer, for example source "xy_sdk", systemId 1 and regionId 1.
   */
  public XYBaseSession(){

  }

  /**
   * Each read must match writeToParcel one for one, including ext before scene; a mismatch would
   * shift every later value into the wrong field. Every field is overwritten with whatever the
   * parcel holds, replacing the initial defaults.
   */
  public XYBaseSession(Parcel in) {
    super(in);
    this.gameId = in.readString();
    this.source = in.readString();
    this.systemId = in.readInt();
    this.platId = in.readInt();
    this.areaId = in.readInt();
    this.regionId = in.readInt();
    this.partitionId = in.readString();
    this.roleId = in.readString();
    this.sig = in.readString();
    this.appid = in.readString();
    this.msdkEncodeParam = in.readString();
    this.headerUrlStr = in.readString();
    this.userName = in.readString();
    this.question = in.readString();
    this.enc = in.readInt();
    this.loginType = in.readInt();
    this.accessToken = in.readString();
    this.gameCode = in.readString();
    this.debug = in.readInt();
    this.debugLog = in.readInt();
    this.ext = in.readString();
    this.scene = in.readString();
    this.msdkEnv = in.readInt();
    this.oriented = in.readString();
    this.tbsDisable = in.readInt();
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // The superclass writes first so that super(in) in the parcel constructor consumes its part
    // before these fields are read.
    super.writeToParcel(dest, flags);
    dest.writeString(this.gameId);
    dest.writeString(this.source);
    dest.writeInt(this.systemId);
    dest.writeInt(this.platId);
    dest.writeInt(this.areaId);
    dest.writeInt(this.regionId);
    dest.writeString(this.partitionId);
    dest.writeString(this.roleId);
    dest.writeString(this.sig);
    dest.writeString(this.appid);
    dest.writeString(this.msdkEncodeParam);
    dest.writeString(this.headerUrlStr);
    dest.writeString(this.userName);
    dest.writeString(this.question);
    dest.writeInt(this.enc);
    dest.writeInt(this.loginType);
    dest.writeString(this.accessToken);
    dest.writeString(this.gameCode);
    dest.writeInt(this.debug);
    dest.writeInt(this.debugLog);
    dest.writeString(this.ext);
    dest.writeString(this.scene);
    dest.writeInt(this.msdkEnv);
    dest.writeString(this.oriented);
    dest.writeInt(this.tbsDisable);
  }

  @Override public String toString() {
    return "XYBaseSession{" +
      "gameId='" + gameId + '\'' +
      ", source='" + source + '\'' +
      ", systemId=" + systemId +
      ", platId=" + platId +
      ", areaId=" + areaId +
      ", regionId=" + regionId +
      ", partitionId='" + partitionId + '\'' +
      ", roleId='" + roleId + '\'' +
      ", sig='" + sig + '\'' +
      ", appid='" + appid + '\'' +
      ", msdkEncodeParam='" + msdkEncodeParam + '\'' +
      ", headerUrlStr='" + headerUrlStr + '\'' +
      ", userName='" + userName + '\'' +
      ", question='" + question + '\'' +
      ", enc=" + enc +
      ", loginType=" + loginType +
      ", accessToken='" + accessToken + '\'' +
      ", gameCode='" + gameCode + '\'' +
      ", debug=" + debug +
      ", debugLog=" + debugLog +
      ", ext='" + ext + '\'' +
      ", scene='" + scene + '\'' +
      ", msdkEnv=" + msdkEnv +
      ", oriented='" + oriented + '\'' +
      "} " + super.toString();
  }

  public abstract XYLoginInfo loginInfo();

  /**
   * The game id serves as the module name, which close() logs and XYBusiness passes when it
   * initializes the core.
   */
  @Override public String moduleName() {
    return this.gameId();
  }

  /**
   * An empty orientation gives "GRobotSDK", and orientation "landscape" gives
   * "GRobotSDK_landscape". Each orientation therefore has its own saved pack keys, local resources
   * and default asset folder.
   */
  @Override public String moduleId() {
    return TextUtils.isEmpty(this.oriented) ? "GRobotSDK" : ("GRobotSDK" + "_" + this.oriented);
  }

  public abstract XYUserInfo userInfo();

  /**
   * XYBusiness passes openid to both pack loaders, the log upload label and the voice service
   * setup.
   */
  public abstract String openid();

  public void gameId(String gameId) {
    this.gameId = gameId;
  }

  public String gameId() {
    return this.gameId;
  }

  public String source() {
    return this.source;
  }

  public int systemId() {
    return this.systemId;
  }

  public int platId() {
    return this.platId;
  }

  public int areaId() {
    return this.areaId;
  }

  public int regionId() {
    return this.regionId;
  }

  public String partitionId() {
    return this.partitionId;
  }

  public String roleId() {
    return this.roleId;
  }

  public String sig() {
    return this.sig;
  }

  public String appid() {
    return this.appid;
  }

  public String msdkEncodeParam() {
    return this.msdkEncodeParam;
  }

  public String headerUrlStr() {
    return this.headerUrlStr;
  }

  public String userName() {
    return this.userName;
  }

  public String question() {
    return this.question;
  }

  public int enc() {
    return this.enc;
  }

  public int loginType() {
    return this.loginType;
  }

  public String accessToken() {
    return this.accessToken;
  }

  public String gameCode() {
    return this.gameCode;
  }

  public int debug() {
    return this.debug;
  }

  public int debugLog() {
    return this.debugLog;
  }

  public String ext() {
    return this.ext;
  }

  public String scene() {
    return this.scene;
  }

  public int msdkEnv() {
    return this.msdkEnv;
  }

  /**
   * moduleId reads this value on every call, while XYBusiness takes the v2 loader key from it only
   * once, in its constructor.
   */
  public void oriented(String orientation) {
    this.oriented = orientation;
  }

  public String oriented() {
    return this.oriented;
  }

  /**
   * Only the value 1 counts as disabled; 0, 2 or any other value returns false.
   */
  public boolean tbsDisable() {
    return this.tbsDisable == 1;
  }
}

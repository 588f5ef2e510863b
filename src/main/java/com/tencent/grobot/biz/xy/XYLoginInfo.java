package com.tencent.grobot.biz.xy;

/**
 * Plain holder for login credentials returned by XYBaseSession.loginInfo(). Its fields are public
 * and never validated here.
 */
public class XYLoginInfo {

  /**
   * 玩家登录态标识
   */
  public int enc;

  /**
   * 玩家登录方式，枚举值：1，QQ； 2，微信
   */
  public int loginType;

  /**
   * 玩家登录态
   */
  public String token;

  /**
   * 玩家登录方式来源
   */
  public String source;

  /**
   * msdk加密sig
   */
  public String sig;

  /**
   * msdk加密key
   */
  public String msdkSigKey;

  /**
   * msdk票据类型
   */
  public int ticketType;

  /**
   * msdk时间戳
   */
  public long timestamp;

  /**
   * msdk grobot游戏id
   */
  public int msdkGameId;

  /**
   * msdk grobot游戏渠道字
   */
  public int msdkChannelId;

  /**
   * GT–APPID
   */
  public String appId;

  /**
   * 玩家游戏Openid，玩家在该游戏里唯一标识
   */
  public String openId;

  /**
   * grobot游戏sdk直接传递过来的令牌，用于灰度开关的校验
   */
  public String msdkToken;

}

package com.tencent.grobot.biz.xy;

/**
 * Plain holder filled by XYSession.userInfo(). source and regionId keep these defaults there.
 */
public class XYUserInfo {
    public String source = "xy_sdk"; // 用户账户来源
    public int platId; // 平台ID
    public int areaId; // 区服ID。
    public String partitionId; // 大区ID
    public String roleId; // 角色ID
    public String gameId; // 游戏类型
    public String hreadUrlStr; // 用户头像url
    // 个性化字段
    public int systemId; // 操作系统ID
    public int regionId = 1; // 区域
    public String gameCode; // 个性化字段
    public String userName; // 用户昵称
    public String msdkGameId; // msdkGameId
    public String question; // 个性化字段
    public String scene; // 个性化字段
    public String ext; // 个性化字段

    public XYUserInfo() {
    }
}

/*
 * Stores and reads chat messages through NBDataTabel, under a key made of the current account and
 * a session group name. loadMsg and save are shortcuts for the group "default". The table object
 * is created lazily by whichever entry method runs first, and all later calls share it. Loads
 * convert stored rows into a HippyArray of {timestamp, value} maps, and an empty result is
 * rejected rather than resolved.
 */
package com.tencent.grobot.nb.modules;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.nb.db.NBDataTabel;
import com.tencent.grobot.nb.model.NBStoreModel;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.List;

@HippyNativeModule(name = "XYStoreModule")
public class XYStoreModule extends HippyNativeModuleBase {
  static final String CLASSNAME = "XYStoreModule";
  /**
   * Created on first use by loadMsgWithGroup, saveWithGroup or delete, since any of them may be
   * the first call after construction.
   */
  NBDataTabel nbDataTabel;
  /**
   * Messages one load returns at most.
   */
  static final int LOAD_LIMIT = 20;

  public XYStoreModule(HippyEngineContext context) {
    super(context);
    TLog.e(CLASSNAME, "Enter");
  }

  /**
   * 根据timestamp，查询对应的消息数据
   * @param direction 查询方向，小于 时间戳 【0】 /  大于时间戳 【1】 0表示查询早期的消息，1表示查询最新的消息
   * @param timestamp 起始时间戳 大于 0 / 小于 -1。 -1： 表示查询最新消息；大于0则表示查询该 时间戳之前/之后的消息数据
   * @param promise 消息数组NBStroeModel Array
   */
  @HippyMethod(name = "loadMsg")
  public void loadMsg(int direction, long timestamp, Promise promise) {
    loadMsgWithGroup(direction, "default", timestamp, promise);
  }

  /**
   * SessionGroup 概念，用于切分同一个Session的消息存储问题
   * @param direction 查询方向，小于 时间戳 【0】 /  大于时间戳 【1】 0表示查询早期的消息，1表示查询最新的消息
   * @param sessionGroup 会话组采用默认初始化的话，传"default"即可；若动态切换新会话组，则传新会话组唯一标识即可
   * @param timestamp 起始时间戳 大于 0 / 小于 -1。 -1： 表示查询最新消息；大于0则表示查询该 时间戳之前/之后的消息数据
   * @param promise 消息数组NBStroeModel Array
   */
  @HippyMethod(name = "loadMsgWithGroup")
  public void loadMsgWithGroup(int direction, String sessionGroup, long timestamp, Promise promise) {
    TLog.e(CLASSNAME, "loadMsg : timestamp = " + timestamp);
    if(nbDataTabel == null) {
      nbDataTabel = new NBDataTabel();
    }
    // A negative timestamp such as -1 becomes Long.MAX_VALUE with direction forced to 0, which
    // asks for up to 20 rows older than the largest possible time, meaning the newest ones. A
    // timestamp of 0 or more is passed through with the caller's direction.
    ArrayList<NBStoreModel> arrayList = nbDataTabel.getDatasFromDB(this.getStoreKey(sessionGroup),
        timestamp < 0 ? Long.MAX_VALUE : timestamp, LOAD_LIMIT, timestamp < 0 ? 0 : direction);
    HippyArray hippyArray = new HippyArray();
    if (arrayList!=null && arrayList.size()>0) {
      for (NBStoreModel model : arrayList) {
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushLong("timestamp", model.timestamp);
        hippyMap.pushString("value", model.value);
        hippyArray.pushMap(hippyMap);
      }
      promise.resolve(hippyArray);
    } else {
      // An empty or null result rejects with code "1" (a string) instead of resolving an empty
      // array, so the script side must treat this rejection as "no messages".
      HippyMap hippyMap = new HippyMap();
      hippyMap.pushString("code","1");
      promise.reject(hippyMap);
    }
  }

  /**
   * 保存消息数据到默认会话组
   * @param messages 消息数组
   * @param promise no return
   */
  @HippyMethod(name = "save")
  public void save(HippyArray messages, Promise promise) {
    saveWithGroup(messages, "default", promise);
  }

  /**
   * SessionGroup 概念，用于切分同一个Session的消息存储问题
   * @param messages 消息数组
   * @param sessionGroup 会话组采用默认初始化的话，传"default"即可；若动态切换新会话组，则传新会话组唯一标识即可
   * @param promise no return
   */
  @HippyMethod(name = "saveWithGroup")
  public void saveWithGroup(HippyArray messages, String sessionGroup, Promise promise) {
    TLog.e(CLASSNAME, "saveWithGroup : size = " + (messages != null ? messages.size() : 0));
    if(nbDataTabel == null) {
      nbDataTabel = new NBDataTabel();
    }
    if (messages != null && messages.size() != 0) {
      List<NBStoreModel> storeModels = new ArrayList<>();
      for (int i=0; i<messages.size(); i++) {
        // Null entries are skipped, but i still advances, so the offset added below is the
        // position in the input array, not among the kept entries.
        HippyMap hippyMap = messages.getMap(i);
        if (hippyMap != null) {
          NBStoreModel model = new NBStoreModel();
          // Adding the index spreads out equal timestamps: three messages all stamped 1000 are
          // stored as 1000, 1001 and 1002, so stored times can differ from the times sent in.
          model.timestamp = hippyMap.getLong("timestamp") + i;
          model.value = hippyMap.getString("value");
          storeModels.add(model);
        }
      }
      if (storeModels.size() > 0) {
        nbDataTabel.saveDatasToDB(this.getStoreKey(sessionGroup), storeModels);
      }
    }
    // Resolves with null even when nothing was saved, because the array was empty or every entry
    // was null.
    promise.resolve(null);
  }

  /**
   * 生成SessionKey
   * @return openid_roleId_会话组 for Native Storage
   */
  public String getStoreKey(String sessionGroup) {
    // With openid "o1", roleId "r2" and group "default" the key is "o1_r2_default"; without a
    // matching session it is "unkonwn_default".
    return this.account() +"_" + sessionGroup;
  }

  /**
   * 根据timestamp，删除对应的消息数据
   * @param timestamp 起始时间戳，大于0
   * @param promise no return
   */
  @HippyMethod(name = "delete")
  public void delete(long timestamp, Promise promise) {
    TLog.e(CLASSNAME, "delete ");
    if(nbDataTabel == null) {
      nbDataTabel = new NBDataTabel();
    }
    // Deletes from the default group, where loadMsg and save keep the messages.
    nbDataTabel.deleteData(this.getStoreKey("default"), timestamp);
    promise.resolve(null);
  }

  /**
   * Only an XYBaseSession supplies ids. Any other session, or none at all, yields the fixed
   * placeholder, so all such callers share one storage key.
   */
  private String account() {
    String openId = "unkonwn";
    Session session = Sessions.get("current_session");
    if (session instanceof XYBaseSession) {
      XYBaseSession xySession = (XYBaseSession) session;
      openId = xySession.openid() + "_" + xySession.roleId();
    }
    return openId;
  }
}

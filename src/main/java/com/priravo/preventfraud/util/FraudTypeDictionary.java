/*
 * Maps fraud-type codes to the Chinese labels shown to the user, with a fixed default for any code
 * it doesn't know.
 */
package com.priravo.preventfraud.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 诈骗类型编码与显示文字的对照表
 * 编码来自预置黑名单的fraud_type与服务器检测结果的desc
 */

public class FraudTypeDictionary {

    public enum TAG {
        TAG_APK
    }

    //未收录的编码统一显示为此文字
    private static final String DEFAULT_APK_TYPE = "疑似诈骗";

    private static final Map<String, String> APK_TYPES = new HashMap<>();

    static {
        APK_TYPES.put("1", "仿冒应用");
        APK_TYPES.put("2", "钓鱼欺诈");
        APK_TYPES.put("3", "虚假金融");
        APK_TYPES.put("4", "赌博诈骗");
        APK_TYPES.put("5", "色情诈骗");
        APK_TYPES.put("6", "恶意扣费");
    }

    /**
     * 获取诈骗类型编码对应的文字,从不返回null
     */
    public static String getFraudType(TAG tag, String code) {
        String type = APK_TYPES.get(code);
        // The tag isn't consulted; every lookup uses the app table. An unknown code or null gives
        // the default, so "3" gives its label and "9" gives "疑似诈骗".
        return type == null ? DEFAULT_APK_TYPE : type;
    }
}

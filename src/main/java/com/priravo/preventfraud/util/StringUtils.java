/*
 * Holds string helpers: MD5 hex digests and two regular-expression checks on input text.
 */
package com.priravo.preventfraud.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * 字符串相关工具类
 */

public class StringUtils {
    /**
     * 获取String类型数据的MD5值
     * @param content String类型数据
     * @return 生成的MD5字符串
     */
    public static String md5(String content) {
        // Text is turned into bytes with the platform default charset, so the same text can hash
        // differently under another default.
        return md5(content.getBytes());
    }

    /**
     * 获取byte[]类型数据的MD5值
     * @param bytes byte[]类型数据
     * @return 生成的MD5字符串
     */
    public static String md5(byte[] bytes) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.update(bytes);
        byte[] digest = messageDigest.digest();
        // Signum 1 keeps the number positive, and toString(16) drops leading zero digits. A digest
        // starting with byte 0x0a gives 31 hex digits, so one "0" is prepended to reach 32.
        BigInteger number = new BigInteger(1, digest);
        String md5Str = number.toString(16);
        while (md5Str.length() < 32)
            md5Str = "0" + md5Str;
        return md5Str;
    }

    public static boolean isPhoneNumber(String content) {
        if (content == null) {
            return false;
        }
        // Accepts exactly 11 digits starting with 13x, 15x, 18x, 19x, 145, 147, 170, 176, 177 or
        // 178, e.g. "14512345678". A leading "+86" or spaces make it fail.
        String regex = "^((1[3589][0-9])|(14[57])|(17[0678]))\\d{8}$";
        return Pattern.compile(regex).matcher(content).matches();
    }

    public static boolean isNonLetter(String content) {
        if (content == null) {
            return false;
        }
        // Returns true when no ASCII letter and no CJK ideograph in U+4E00 to U+9FA5 occurs. For
        // example "123!" and "" give true, while "a1" gives false.
        String regex = "[a-zA-Z\u4e00-\u9fa5]+";
        return !Pattern.compile(regex).matcher(content).find();
    }
}

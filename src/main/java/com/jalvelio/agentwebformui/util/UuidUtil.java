/*
 * Keeps one stored identifier, cached in memory and saved through PreUtil under KEY_UUID. It can
 * also return that identifier AES-encrypted with a key built from an account and today's date. get
 * reads the stored value first and generates a new one only when none exists. getWithAes forces
 * the key to 24 characters before encrypting. The shared def instance and synchronized methods
 * stop two concurrent first calls from each creating and saving a different id.
 */
package com.jalvelio.agentwebformui.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 唯一标识管理器
 */
public class UuidUtil {

    private String uuid;
    public static final String KEY_UUID = "KEY_UUID";

    public static UuidUtil def = new UuidUtil();

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

    public synchronized String get(Context context) {
        if (uuid == null) {
            uuid = PreUtil.getString(context, KEY_UUID);
        }

        if (uuid == null) {
            uuid = makeUuid(context);
        }
        return uuid;
    }

    private String makeUuid(Context context) {
        // The id is a random UUID, then "-", then the current epoch milliseconds.
        String str = UUID.randomUUID().toString() + "-" + System.currentTimeMillis();

        PreUtil.saveString(context, KEY_UUID, str);

        return str;

    }

    public synchronized String getWithAes(Context context, String account) {
        // For example, account "abc" plus 8 date digits is 11 characters, so 13 zeros are appended
        // to reach 24.
        account = accountLen24(account);

        String str = get(context);

        try {
            // If encryption throws, the unencrypted id is returned instead.
            str = AesUtil.aesEncrypt(str, account);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;

    }

    // 转成24位的key
    private String accountLen24(String account) {
        StringBuilder sb = new StringBuilder(account);

        // The date is part of the key, so the same account yields a different encrypted value on
        // each day.
        sb.append(simpleDateFormat.format(new Date()));

        if (sb.length() > 24) {
            sb.setLength(24);
        } else if (sb.length() < 24) {
            sb.append(makeZeroStr(24 - sb.length()));
        }

        return sb.toString();

    }

    private String accountLen16(String account) {
        StringBuilder sb = new StringBuilder(account);

        if (sb.length() > 16) {
            sb.setLength(16);
        } else if (sb.length() < 16) {
            sb.append(makeZeroStr(16 - sb.length()));
        }

        return sb.toString();

    }


    private String makeZeroStr(int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append("0");
        }

        return sb.toString();

    }


}

/*
 * Gathers app-wide static values: server endpoints, default login values, update bookkeeping keys,
 * camera and UI variant codes, fixed test paths, fragment tags, and a helper for the external
 * storage root. Only cur_version and new_version are mutable, and both start at -1.
 */
package com.vs98.PlaySDK;

import android.os.Environment;

public class Constants
{
    /**
     * Both endpoints end in a question mark, so text appended to them forms the query string
     * directly.
     */
    public static final String SHARE_HEAD = "https://camera-server.example/app/share?";
    public static final String UPDATE_FIRMWARE = "http://camera-server.example:8080/api/v1/updatecheck?";

    public static final String DEFAULT_ACCOUNT_USER = "admin";
    public static final String DEFAULT_ACCOUNT_PASS = "YOUR_DEFAULT_PASSWORD";
    public static final int pwd_length = 5;

    public static final boolean DEVELOPER_MODE = false;

    public static final String DOWNLOAD_CODE_FAILED = "-1";
    public static final String DOWNLOAD_CODE_SUCCESS = "0";
    public static final String HAS_DONE_UPDATE_KYE = "has_done_update";
    public static final String IGNORE_KEY = "ignore_version";
    /**
     * Mutable shared fields; -1 is their value until something assigns them.
     */
    public static int cur_version = -1;
    public static int new_version = -1;

    /**
     * Distinct camera type codes from -1 to 3.
     */
    public static final int NORMAL_CAMERA_TYPE = -1;
    public static final int CEILING_CAMERA_TYPE = 0;
    public static final int WALL_HANGING_TYPE = 1;
    public static final int WALL_HANGING_WIDE_TYPE = 2;
    public static final int CARD_CAMERA_TYPE = 3;

    /**
     * UI variant codes numbered 0 through 6 in sequence.
     */
    public static final int UI_SMARTVR = 0;
    public static final int UI_KONKA = 1;
    public static final int UI_ZHONGLIAN = 2;
    public static final int UI_WIFICARES = 3;
    public static final int UI_HONVR = 4;
    public static final int UI_NZND = 5;
    public static final int UI_LONGSHIAN = 6;

    /**
     * TEST_WEN_JIAN is the file-name part of TEST_URL.
     */
    public static final String TEST_URL = "/mnt/sdcard/test/csh.mp4";
    public static final String TEST_WEN_JIAN = "csh.mp4";

    /**
     * Each string equals the name of a native method declared in AVPlaySDK.
     */
    public static final String native_setup = "native_setup";
    public static final String native_init = "native_init";
    public static final String native_release = "native_release";
    public static final String native_finalize = "native_finalize";

    public static final String TAG_FRAGMENT_ONE = "tagfragment_one";
    public static final String TAG_FRAGMENT_TWO = "tagfragment_two";
    public static final String TAG_FRAGMENT_THREE = "tagfragment_three";
    public static final String TAG_FRAGMENT_FOUR = "tagfragment_four";
    public static final String TAG_FRAGMENT_FIVE = "tagfragment_five";
    public static final String TAG_FRAGMENT_SIX = "tagfragment_six";
    public static final String TAG_FRAGMENT_SEVEN = "tagfragment_seven";

    public static final int TITLE_OF_RIGHT_SIZE = 4;

    public static String getExternalStorePath()
    {
        // Recomputed on every call from Environment's primary external storage directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
};

/*
 * Holds the compile-time codes and strings shared across the library: network-type flags, local
 * error codes offset from 100, HTTP status numbers, server result codes, server addresses, a key
 * string and login role numbers. It has no state or behaviour.
 */
package com.privitia.lecturecapturelib.utils;

/**
 * This class defines some constants.
 *
 */
public class ConstantMap {

    //config constants
    public static final int CLOUD_NETWORK = 1;              // Network type credential are on cloud
    public static final int PRIVATE_NETWORK = 0;       // Network type credential are on private network (within college)
    /**
     * Third value beside CLOUD_NETWORK (1) and PRIVATE_NETWORK (0); being negative, it cannot be
     * confused with either.
     */
    public static final int NO_NETWORK = -1;

    //error code
    public static final int NO_ERROR = 0;
    /**
     * Local error codes run from 100 (ERROR_GENERAL) to 111 (ERROR_LOCAL_DIR_NOT_FOUND), while
     * NO_ERROR stays at 0 outside that range.
     */
    public static final int ERROR_BASE = 100;
    public static final int ERROR_GENERAL = ERROR_BASE;      // base number
    public static final int ERROR_REMOTE_URL_NOT_FOUND = ERROR_BASE + 1;
    public static final int ERROR_HTTP_REQUEST_FAILED = ERROR_BASE + 2;
    public static final int ERROR_HTTP_SOCKET_TIME_OUT = ERROR_BASE + 3;
    public static final int ERROR_USER_INTERUPT = ERROR_BASE + 4;
    public static final int ERROR_NO_SPACE_LEFT_ON_DEVICE = ERROR_BASE + 5;
    public static final int ERROR_NOT_ENOUGH_MEMORY = ERROR_BASE + 6;
    public static final int ERROR_NETWORK_DIFFERENT_THAN_REGISTERED = ERROR_BASE + 7;
    public static final int ERROR_SERVER_TIME_UNKNOWN = ERROR_BASE + 8;
    public static final int ERROR_SDCARD_UNAVAILABLE = ERROR_BASE + 9;
    public static final int ERROR_SDCARD_UNMOUNTED = ERROR_BASE + 10;
    public static final int ERROR_LOCAL_DIR_NOT_FOUND = ERROR_BASE + 11;
    //http error
    private static final int ERROR_CODE_BASE = 100;
    /**
     * Plain HTTP status numbers, equal to the same-named constants in ErrorUtils and separate from
     * the ERROR_CODE_BASE results below.
     */
    public static final int ERROR_CODE_HTTP_OK = 200;
    public static final int ERROR_CODE_HTTP_BAD_REQUEST = 400;
    public static final int ERROR_CODE_HTTP_AUTH_REQUIRED = 401;
    public static final int ERROR_CODE_HTTP_REQUEST_FORBIDDEN = 403;
    public static final int ERROR_CODE_HTTP_URL_NOT_FOUND = 404;
    public static final int ERROR_CODE_HTTP_HOST_NOT_FOUND = 504;
    public static final int ERROR_CODE_METHOD_NOT_ALLOWED = 405;

    /**
     * Offsets from ERROR_CODE_BASE give 99 general, 101 success, 102 invalid remote IP, 103
     * invalid local share, 104 failure, 105 invalid creds, 106 no route, 107 timeout and 108
     * untrusted certificate. These numbers overlap the local error codes (101 is success here but
     * ERROR_REMOTE_URL_NOT_FOUND above), so a value must be compared only within its own set.
     */
    public static final int ERROR_CODE_GENERAL = ERROR_CODE_BASE - 1;
    public static final int ERROR_CODE_INVALID_REMOTE_IP = ERROR_CODE_BASE + 2;
    public static final int ERROR_CODE_INVALID_LOCAL_SHARE = ERROR_CODE_BASE + 3;
    public static final int ERROR_CODE_SUCCESS = ERROR_CODE_BASE + 1;
    public static final int ERROR_CODE_FAILURE = ERROR_CODE_BASE + 4;
    public static final int ERROR_CODE_INVALID_CREDS = ERROR_CODE_BASE + 5;
    public static final int ERROR_CODE_NO_ROUTE_TO_HOST = ERROR_CODE_BASE + 6;
    public static final int ERROR_CODE_CONNECTION_TIME_OUT = ERROR_CODE_BASE + 7;
    public static final int ERROR_CODE_UNTRUSTED_CERTIFICATE = ERROR_CODE_BASE + 8;


    public static final String CLOUD_SERVER = "http://a.cloud.example";
    public static final String CLOUD_STORAGE_SERVER = "http://b.cloud.example";


    /**
     * Its value equals its own name, so the key reads the same wherever it is stored and looked
     * up.
     */
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    //constants related to login
    public static final int PROF = 2;
    /**
     * PROF is 2 and STUDENT is 6; any other role number matches neither constant.
     */
    public static final int STUDENT = 6;

}

/*
 * Holds the app's shared constants as public static final fields of one class with no methods.
 * They cover storage names, server paths and query fragments, separator characters, string status
 * codes, and int request, result, dialog and index codes. Nothing here is computed. Every field is
 * a compile-time constant, so Java copies its value into each class that reads it, and a changed
 * value takes effect there only after those classes are recompiled. Several groups reuse the same
 * short values ("0", "1", "M", "98"), so a value only has meaning inside the field it is compared
 * against.
 */
package com.dorsavan.relation.content;

public class Constants {
    /**
     * DIRECTORY is a bare folder name, while DIRECTORY_PICTURES and DIRECTORY_DOWNLOAD start with
     * a slash, so they append directly after it with no extra separator: "Relation" + "/Pictures"
     * gives "Relation/Pictures".
     */
    public static final String DIRECTORY = "Relation";
    public static final String DIRECTORY_PICTURES = "/Pictures";
    public static final String DIRECTORY_DOWNLOAD = "/Download";
    /**
     * A plain prefix with no separator of its own: prepending it to a file name such as "a.jpg"
     * gives "thumb_a.jpg".
     */
    public static final String PREFIX_THUMBNAIL = "thumb_";

    /**
     * Each PREFS_ name starts with the package name from the package line and differs only in its
     * last segment, whose case is not uniform ("password" beside "GUIDE"), so code should
     * reference these constants rather than retype the strings.
     */
    public static final String PREFS_PASSWORD = "com.dorsavan.relation.prefs.password";
    public static final String PREFS_GUIDE = "com.dorsavan.relation.prefs.GUIDE";
    public static final String PREFS_MY_PROFILE = "com.dorsavan.relation.prefs.MY_PROFILE";
    public static final String PREFS_SETTINGS = "com.dorsavan.relation.prefs.settings";
    public static final String PREFS_SYNC_CONTACTS = "com.dorsavan.relation.prefs.sync_contacts";
    public static final String PREFS_GCM = "com.dorsavan.relation.prefs.GCM";

    // ##### Password #####
    public static final String KEY_PASSWORD = "password";

    // ##### Tutorial #####
    public static final String KEY_GUIDE = "guide";

    // ##### My Profile #####
    public static final String KEY_MY_PROFILE = "myProfile";

    // ##### SyncContacts #####
    public static final String KEY_SYNC_CONTACTS = "syncContacts";

    // ##### GCM #####
    public static final String KEY_GCM_REGISTRATION_ID = "registrationId";
    public static final String KEY_ROOM_TEXT_SIZE = "roomTextSize";

    // Server
    public static final String CONTENT_HOST_ADDRESS = "http://content.example/";
    /**
     * The content paths are relative and CONTENT_HOST_ADDRESS ends with a slash, so plain
     * concatenation gives a full location, e.g. host + "Human/" + a file name.
     */
    public static final String DOWNLOAD_APK = "apk/Relation_release.apk";
    public static final String DOWNLOAD_CONTENT = "Human/";
    public static final String HUB_NAME = "myhub";
    /**
     * HOST_URL and MESSENGER_HOST_URL differ only in port and final path segment. Both end with a
     * slash, so an operation name such as "UploadProfile?mc=" can be appended directly.
     */
    public static final String HOST_URL = "http://203.0.113.10:60010/PersonalConnections/";
    public static final String MESSENGER_HOST_URL = "http://203.0.113.10:60020/signalr/";
    /**
     * OPERATION_REQUEST_DATA carries no query marker, unlike OPERATION_UPLOAD_PROFILE, which
     * already ends in "?mc=" and takes the code value right after it.
     */
    public static final String OPERATION_REQUEST_DATA = "requestData";

    public static final String OPERATION_UPLOAD_PROFILE = "UploadProfile?mc=";
    public static final String OPERATION_UPLOAD_GROUP_IMAGE = "UploadGroupImage";
    /**
     * The three group-image pieces join in order with values between them: "UploadGroupImage" +
     * "?mc=" + "A12" + "&gs=" + "5" gives "UploadGroupImage?mc=A12&gs=5". The "?" piece must come
     * before the "&" piece for the query to be well formed.
     */
    public static final String OPERATION_UPLOAD_GROUP_IMAGE_PARAM_MAN_CODE = "?mc=";
    public static final String OPERATION_UPLOAD_GROUP_IMAGE_PARAM_GROUP_SEQ = "&gs=";

    /**
     * The colon is already part of the prefix, so prefixing a room identifier gives a key
     * directly, e.g. "room:" + "42" gives "room:42".
     */
    public static final String MESSAGE_KEY_PREFIX = "room:";

    public static final String GOOGLE_CONSOLE_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    public static final String GOOGLE_PLAY_URI = "market://details?id=com.dorsavan.relation";

    // common codes
    public static final String COMMON_REGION_CODE = "300";
    /**
     * COMMON_RELATION_CODE_NAME holds the same "%" as DELIMITER_PERCENT, so the two constants
     * compare equal.
     */
    public static final String COMMON_RELATION_CODE_NAME = "%";

    // COUNTRY CODE
    public static final String COUNTRY_CODE_PHONE_KOREA = "+82";

    // Sex
    public static final String SEX_MAN = "M";
    /**
     * SEX_MAN's "M" is also the value of JOB_GBN_M, JOB_GBN_MEMO and ROOM_TYPE_GROUP. These
     * letters can only be told apart by which field they are compared against.
     */
    public static final String SEX_WOMAN = "W";

    // delimiter
    public static final String DELIMITER_SPACE = " ";
    public static final String DELIMITER_LINE_FEED = "\n";
    /**
     * DELIMITER_ROW and DELIMITER_CELL are control characters outside printable text, so unlike
     * the comma or pipe they do not occur in ordinary typed input. A value that did contain one
     * would still split in the wrong place.
     */
    public static final String DELIMITER_ROW = "\u0019";
    public static final String DELIMITER_CELL = "\u0018";
    public static final String DELIMITER_HYPHEN = "-";
    public static final String DELIMITER_PIPE = "|";
    public static final String DELIMITER_COLON = ":";
    public static final String DELIMITER_COMMA = ",";
    public static final String DELIMITER_SEMICOLON = ";";
    public static final String DELIMITER_FULL_STOP = ".";
    public static final String DELIMITER_PERCENT = "%";

    public static final String DELIMITER_BRACE_LEFT = "(";
    public static final String DELIMITER_BRACE_RIGHT = ")";

    public static final String DELIMITER_SLASH = "/";

    /**
     * DELIMITER_DASH and DELIMITER_HYPHEN both hold "-", so splitting or joining on either gives
     * identical results.
     */
    public static final String DELIMITER_DASH = "-";
    public static final String DELIMITER_SHARP = "#";

    public static final String DELIMITER_QUESTION = "?";
    public static final String DELIMITER_AND = "&";

    /**
     * The four HUMAN_CONNECT markers are the digits "0" to "3", the same strings as several
     * CONNECTION_ and status codes below, so they only identify a line type within the data they
     * mark.
     */
    public static final String DELIMITER_HUMAN_CONNECT_INFORMATION = "0";
    public static final String DELIMITER_HUMAN_CONNECT_COMMON_LINE = "1";
    public static final String DELIMITER_HUMAN_CONNECT_MY_LINE = "2";
    public static final String DELIMITER_HUMAN_CONNECT_OPPONENT_LINE = "3";

    // Response
    public static final String RESPONSE_OK = "OK";
    /**
     * An equals check against these strings is case-sensitive: "ok" does not match RESPONSE_OK.
     */
    public static final String RESPONSE_ERROR = "ERROR";

    // Job gbn
    public static final String JOB_GBN_1 = "1";
    /**
     * JOB_GBN codes mix numeric strings and letters, so they must be compared whole. A prefix test
     * would let "1" match "10" as well.
     */
    public static final String JOB_GBN_2 = "2";
    public static final String JOB_GBN_3 = "3";
    public static final String JOB_GBN_5 = "5";
    public static final String JOB_GBN_10 = "10";
    public static final String JOB_GBN_20 = "20";
    public static final String JOB_GBN_99 = "99";
    public static final String JOB_GBN_W = "W";
    public static final String JOB_GBN_S = "S";
    public static final String JOB_GBN_P = "P";
    public static final String JOB_GBN_M = "M";     // profile Modify 또는 Memo 의 약자
    /**
     * JOB_GBN_MEMO has the same "M" as JOB_GBN_M, so the two cannot be distinguished from the
     * value alone.
     */
    public static final String JOB_GBN_MEMO = "M";
    public static final String JOB_GBN_MOBILE = "T";
    public static final String JOB_GBN_INSERT = "I";
    public static final String JOB_GBN_UPDATE = "U";
    public static final String JOB_GBN_DELETE = "D";
    public static final String JOB_GBN_GRADE = "G";
    public static final String JOB_GBN_COUNT = "C";

    // status labels
    public static final String DELIMITER_REGISTERED = "이미 등록된 회원";
    /**
     * Unlike the separator characters above, these DELIMITER_ entries are Korean phrases, so a
     * comparison must match the exact text, including its spaces.
     */
    public static final String DELIMITER_INVITED = "이미 초대된 회원";
    public static final String DELIMITER_SEND_REQUEST = "신청목록";
    public static final String DELIMITER_RECEIVE_REQUEST = "받은목록";

    // view separator
    public static final String DELIMITER_VIEW_LINE = "구분자";

    // http parameter
    public static final String DELIMITER_MAN_CODE = "md=";

    /**
     * Each parameter fragment ends in "=" and carries no "?" or "&", so a joiner such as
     * DELIMITER_QUESTION or DELIMITER_AND goes before it: "?" + "wed_seq=" + "7" gives
     * "?wed_seq=7".
     */
    public static final String DELIMITER_WED_SEQ = "wed_seq=";
    public static final String DELIMITER_SEND_MOBILE = "stelno=";
    public static final String DELIMITER_RECEIVE_MOBILE  = "rtelno=";


    // REQUEST CODE
    public static final int REQUEST_CODE_MEMBER_PROFILE  = 1001;
    /**
     * Request codes run consecutively from 1001 to 1030 and result codes from 2001 to 2010, so the
     * two ranges do not overlap. A new code stays distinct by taking the next free number in its
     * own range.
     */
    public static final int REQUEST_CODE_LAUNCH_REQUEST_CONNECTION = 1002;
    public static final int REQUEST_CODE_VIEW_REQUEST_CONNECTION = 1003;
    public static final int REQUEST_CODE_EDIT_MY_PROFILE = 1004;
    public static final int REQUEST_CODE_CONFIRM_REQUEST = 1005;
    public static final int REQUEST_CODE_VIEW_WEDDING = 1006;
    public static final int REQUEST_CODE_ADD_WEDDING = 1007;
    public static final int REQUEST_CODE_EDIT_WEDDING = 1008;
    public static final int REQUEST_CODE_REQUEST_CONNECTION = 1009;
    public static final int REQUEST_CODE_GET_CONTACT = 1010;
    public static final int REQUEST_CODE_CONTACTS = 1011;
    public static final int REQUEST_CODE_SEARCH_ADDRESS  = 1012;
    public static final int REQUEST_CODE_WEDDING  = 1013;
    public static final int REQUEST_CODE_CREATE_GROUP = 1014;
    public static final int REQUEST_CODE_GROUP_MEMBER = 1015;
    public static final int REQUEST_CODE_ADD_GROUP_MEMBER = 1016;
    public static final int REQUEST_CODE_GROUP_SETTING = 1017;
    public static final int REQUEST_CODE_EDIT_GROUP_NAME = 1018;
    public static final int REQUEST_CODE_MANAGE_GROUP = 1019;
    public static final int REQUEST_CODE_IMAGE_FROM_GALLERY = 1020;
    public static final int REQUEST_CODE_TAKE_PHOTO = 1021;
    public static final int REQUEST_CODE_IMAGE_CROP = 1022;
    public static final int REQUEST_CODE_CHANGE_PASSWORD = 1023;
    public static final int REQUEST_CODE_CONFIRM_PASSWORD = 1024;
    public static final int REQUEST_CODE_TERMS_AGREEMENT = 1025;
    public static final int REQUEST_CODE_MANAGE_PRIVATE = 1026;
    public static final int REQUEST_CODE_PROFILE_LIST  = 1027;
    public static final int REQUEST_CODE_ROOM_MEMBER_CHOICE = 1028;
    public static final int REQUEST_CODE_CONVERSATION = 1029;
    public static final int REQUEST_CODE_HUB_CONNECTION = 1030;

    // RESULT CODE
    public static final int RESULT_CODE_EDIT_WEDDING = 2001;
    public static final int RESULT_CODE_PROFILE_UPDATE_GRADE = 2002;
    public static final int RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED = 2003;
    public static final int RESULT_CODE_CONNECTION_REJECT = 2004;
    public static final int RESULT_CODE_CONNECTION_ACCEPT = 2005;
    public static final int RESULT_CODE_EDIT_GROUP = 2006;
    public static final int RESULT_CODE_REMOVE_GROUP = 2007;

    /**
     * RESULT_CODE_PRIVATE and RESULT_CODE_PUBLIC are 2008 and 2009. They are separate from
     * MEMBER_PRIVATE and MEMBER_PUBLIC further down, which are 0 and 1.
     */
    public static final int RESULT_CODE_PRIVATE = 2008;
    public static final int RESULT_CODE_PUBLIC = 2009;

    public static final int RESULT_CODE_PERFORM_CHAT = 2010;

    // room type
    public static final String ROOM_TYPE_SINGLE  = "S";
    public static final String ROOM_TYPE_GROUP  = "M";
    public static final String ROOM_TYPE_CONNECTIONS_GROUP = "G";

    public static final String ACTIVITY_RELATION  = "com.dorsavan.relation.activity.RelationActivity";
    /**
     * These are fully qualified class names held as strings, so the compiler does not check them.
     * Renaming or moving one of those activity classes leaves its string pointing at a name that
     * no longer exists.
     */
    public static final String ACTIVITY_ROOM   = "com.dorsavan.relation.activity.RoomActivity";
    public static final String ACTIVITY_REQUEST_LIST = "com.dorsavan.relation.activity.RequestListActivity";

    // fragment count
    public static final int RELATION_FRAGMENT_COUNT = 4;

    // Fragment Index
    public static final int CONNECTIONS = 0;
    /**
     * The indices 0 to 3 cover exactly RELATION_FRAGMENT_COUNT (4) entries. Adding a fragment
     * means adding an index and raising the count together.
     */
    public static final int ROOMS = 1;
    public static final int CONTACTS = 2;
    public static final int WEDDING = 3;

    // Option dialog

    public static final int OPTION_EDIT = 0;
    public static final int OPTION_MANAGE = 1;

    // Connection step

    public static final String CONNECTION_FIRST_LEVEL = "97";
    /**
     * CONNECTION_FIRST_LEVEL and CONNECTION_ME are two-digit codes. The step codes below are
     * single digits, except CONNECTION_AUTO_ACCEPT, which is "A1". All are strings, so "1" and
     * "A1" never compare equal.
     */
    public static final String CONNECTION_ME = "99";

    public static final String CONNECTION_STAND_BY = "0";
    public static final String CONNECTION_ACCEPT = "1";
    public static final String CONNECTION_REJECT = "2";
    public static final String CONNECTION_CANCEL = "3";
    public static final String CONNECTION_AUTO_ACCEPT = "A1";
    public static final String CONNECTION_DISCONNECT = "4";

    // notification id

    public static final int NOTIFICATION_ID_CONNECTION = 1;
    /**
     * The two notification ids differ, so a notification posted under one does not replace one
     * posted under the other.
     */
    public static final int NOTIFICATION_ID_MESSAGE = 1001;

    // response code
    public static final String RESPONSE_CODE_SUCCESS = "00";
    /**
     * The response codes are strings that keep their leading zero. Parsing "00" as an int would
     * give 0 and lose the difference from a plain "0".
     */
    public static final String RESPONSE_CODE_UNREGISTERED = "10";
    public static final String RESPONSE_CODE_EMPTY_MY_INFO = "20";
    public static final String RESPONSE_CODE_ACCOUNT_LOCK = "30";
    public static final String RESPONSE_CODE_EMPTY_MEMBER_GBN = "77";
    public static final String RESPONSE_CODE_EMPTY_CONTACTS = "88";
    /**
     * RESPONSE_CODE_EXIST_GROUP and RESPONSE_CODE_NOT_EXIST_ROOM share "98", so a check for one
     * also passes for the other. Only the context of the check tells them apart.
     */
    public static final String RESPONSE_CODE_EXIST_GROUP = "98";
    public static final String RESPONSE_CODE_NOT_EXIST_ROOM = "98";
    public static final String RESPONSE_CODE_FAIL = "99";

    // operation mode
    public static final int MODE_CREATE = 0;
    public static final int MODE_EDIT = 1;

    // Grade

    public static final String GRADE_A = "A";
    public static final String GRADE_B = "B";
    public static final String GRADE_C = "C";
    public static final String GRADE_NONE = "";

    // sms prefix

    public static final String PREFIX_ACTION_SMS = "sms:";
    /**
     * PREFIX_ACTION_SMS and PREFIX_ACTION_CALL are URI scheme prefixes ending in ":", so a number
     * appends directly: "tel:" + "123" gives "tel:123". "sms_body" has no colon because it is the
     * standard extra name for an SMS body, not a scheme.
     */
    public static final String PREFIX_ACTION_SMS_BODY = "sms_body";
    public static final String PREFIX_ACTION_CALL = "tel:";

    // PROFILE ENTRY TYPE

    public static final int ROOM_ENTRY_TYPE_PROFILE = 0;
    public static final int ENTRY_FROM_GROUP_MEMBER  = 1;
    public static final int ENTRY_FROM_GROUP_MANAGE = 2;

    // level code
    public static final String DELIMITER_LEVEL_TOP  = "0";
    /**
     * DELIMITER_LEVEL_TOP is the string "0", while LEVEL_FIRST is the int 0. They cannot be
     * compared directly without converting one to the other's type.
     */
    public static final int LEVEL_FIRST = 0;
    public static final int LEVEL_SECOND = 1;

    // phone procedure result type

    public static final int MAKE_RELATION = 0;

    // wedding activity
    public static final int WEDDING_ALL = 0;
    public static final int WEDDING_MY = 1;
    public static final int WEDDING_FIRST_LEVEL = 2;

    /**
     * The suffix begins with a space, so it appends right after a number: "3000" + SUFFIX_ANNUAL
     * gives "3000", a space, then the Korean unit text.
     */
    public static final String SUFFIX_ANNUAL = " 만원";

    // context menu contacts
    public static final String CONTACTS_INVITE = "1";
    public static final String CONTACTS_NO_INVITE = "0";
    public static final String CONTACTS_FIRST_LEVEL = "3";
    /**
     * CONTACTS_INSTALL repeats CONTACTS_INVITE's "1", so a choice of "1" matches both constants.
     */
    public static final String CONTACTS_INSTALL = "1";
    public static final String CONTACTS_BLOCK = "4";
    public static final String CONTACTS_DELETE = "5";
    public static final String CONTACTS_BLOCK_DELETE = "6";
    public static final String CONTACTS_ETC = "7";
    public static final String CONTACTS_RELOAD = "reload";

    // Invite Contacts

    public static final String INVALID_MOBILE = "0";
    public static final String VALID_MOBILE = "1";
    /**
     * The limit counts characters. An 11-digit number fits exactly, but the same number with the
     * three-character COUNTRY_CODE_PHONE_KOREA in front is 14 characters, three over.
     */
    public static final int MOBILE_MAX_LENGTH = 11;

    public static final String CONTENT_TYPE_INVITE_ROOM = "invite";
    public static final String CONTENT_TYPE_EXIT_ROOM = "leave";

    /**
     * The message states "0", "1" and "2" are the same strings as the RELATIONSHIP_STATUS_ and
     * connection codes, so they only have meaning within a message's status field.
     */
    public static final String MESSAGE_STATUS_PROGRESS  = "0";
    public static final String MESSAGE_STATUS_SUCCESS = "1";
    public static final String MESSAGE_STATUS_FAIL = "2";

    public static final String CERTIFY_UNUSED = "0";
    public static final String CERTIFY_USE = "1";

    public static final String MESSAGE_TYPE_ME = "S";
    /**
     * MESSAGE_TYPE_ME shares "S" with ROOM_TYPE_SINGLE and JOB_GBN_S, and MESSAGE_TYPE_MEMBER's
     * "R" appears nowhere else in the class.
     */
    public static final String MESSAGE_TYPE_MEMBER = "R";

    // content type
    public static final int CONTENT_TYPE_TEXT = 0;

    // room profile description

    public static final String RELATIONSHIP_STATUS_PUBLIC  = "0";
    public static final String RELATIONSHIP_STATUS_HIDE = "1";
    public static final String RELATIONSHIP_STATUS_PRIVATE = "2";

    // unread message count
    public static final String UNREAD_ZERO = "0";

    // hub status

    public static final String HUB_CONNECTION_CONNECTED = "Connected";
    public static final String HUB_CONNECTION_DISCONNECTED = "Disconnected";

    // intent actions

    public static final String ACTION_HUB_CONNECTION_ALARM = "android.intent.action.HUB_CONNECTION_ALARM";
    public static final String ACTION_FROM_NOTIFICATION = "android.intent.action.FROM_NOTIFICATION";
    public static final String ACTION_REQUEST_CONNECTION = "android.intent.action.REQUEST_CONNECTION";
    public static final String ACTION_UPDATE_CONTACTS_LIST = "android.intent.action.UPDATE_CONTACTS_LIST";

    /**
     * This string equals the action Google's cloud messaging broadcasts on delivery, so changing
     * it stops matching those broadcasts.
     */
    public static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static final String ACTION_INVOKE_FROM_GROUP_MEMBER = "android.intent.action.INVOKE_FROM_GROUP_MEMBER";

    public static final String ACTION_INVOKE_FROM_PROFILE_LIST = "android.intent.action.INVOKE_FROM_PROFILE_LIST";

    /**
     * ACTION_BOOT_COMPLETED equals the platform's boot broadcast action and must stay unchanged to
     * match it. The custom actions around it reuse the "android.intent.action." prefix, so their
     * full strings must stay distinct from each other and from platform actions.
     */
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_RECEIVE_FROM_BACKEND = "android.intent.action.RECEIVE_FROM_BACKEND";
    public static final String ACTION_UPDATE_ROOM_LIST = "android.intent.action.UPDATE_ROOM_LIST";

    // room list update type
    public static final String UPDATE_ROOM_LIST_NEW_LIST = "updateList";
    public static final String UPDATE_ROOM_LIST_PROFILE = "updateProfile";

    public static final String ACTION_INVOKE_FROM_SEARCH_CONNECTION = "android.intent.action.INVOKE_FROM_SEARCH_CONNECTION";

    public static final String ACTION_UPDATE_REQUEST_LIST = "android.intent.action.UPDATE_REQUEST_LIST";

    public static final String ACTION_UPDATE_FIRST_LEVEL_LIST =  "android.intent.action.UPDATE_FIRST_LEVEL_LIST";

    public static final String ACTION_NEW_PASSWORD = "android.intent.action.NEW_PASSWORD";

    public static final String ACTION_UNLOCK_PASSWORD_FROM_SETTING  = "android.intent.action.UNLOCK_PASSWORD_FROM_SETTING";
    public static final String ACTION_UNLOCK_PASSWORD_FROM_START = "android.intent.action.UNLOCK_PASSWORD_FROM_START";

    // dialog

    public static final String DIALOG_TAG_DATE = "date";
    public static final String DIALOG_TAG_SELECT_LIST = "selectList";
    public static final String DIALOG_TAG_MULTI_SELECT_LIST = "multiSelectList";
    public static final String DIALOG_TAG_TEXT_SIZE = "textSize";
    public static final String DIALOG_TAG_NOTICE = "notice";

    /**
     * Select-list types run from 3000 to 3015 and multi-select types from 4000 to 4002, in
     * separate ranges, so a single type code shows which dialog kind it belongs to.
     */
    public static final int DIALOG_SELECT_TYPE_REGION = 3000;
    public static final int DIALOG_SELECT_TYPE_AGE = 3001;
    public static final int DIALOG_SELECT_TYPE_SEX = 3002;
    public static final int DIALOG_SELECT_TYPE_WEDDING = 3003;
    public static final int DIALOG_SELECT_TYPE_OPEN_LEVEL = 3004;
    public static final int DIALOG_SELECT_TYPE_SHARE = 3005;
    public static final int DIALOG_SELECT_TYPE_EDIT_CONTACTS = 3006;
    public static final int DIALOG_SELECT_TYPE_DEFAULT_PROFILE = 3007;
    public static final int DIALOG_SELECT_TYPE_USER_PROFILE = 3008;
    public static final int DIALOG_SELECT_TYPE_EDIT_GROUP_MEMBER = 3009;
    public static final int DIALOG_SELECT_TYPE_EDIT_GROUP = 3010;
    public static final int DIALOG_SELECT_TYPE_DEFAULT_GROUP_IMAGE = 3011;
    public static final int DIALOG_SELECT_TYPE_USER_GROUP_IMAGE = 3012;

    public static final int DIALOG_SELECT_TYPE_CONNECTIONS_GROUP_CONTEXT = 3013;
    public static final int DIALOG_SELECT_TYPE_ROOM_TEXT_CONTEXT = 3014;
    public static final int DIALOG_SELECT_TYPE_ROOM_RESEND_CONTEXT  = 3015;

    public static final int DIALOG_MULTI_SELECT_TYPE_REGION = 4000;
    public static final int DIALOG_MULTI_SELECT_TYPE_AGE = 4001;
    public static final int DIALOG_MULTI_SELECT_TYPE_SEX = 4002;

    public static final int DIALOG_NOTICE_REQUEST_ERROR = 0;
    /**
     * Notice ids 1001 and 1002 numerically equal some request codes and NOTIFICATION_ID_MESSAGE,
     * so they only mean something when read as a notice type.
     */
    public static final int DIALOG_NOTICE_NETWORK_NOT_CONNECT  = 1001;
    public static final int DIALOG_NOTICE_NETWORK_ERROR_RESPONSE  = 1002;

    /**
     * The button layouts reuse 0 and 1, the same numbers as other int codes in this class, so they
     * only have meaning where a notice's buttons are chosen.
     */
    public static final int DIALOG_NOTICE_BUTTON_OK_CANCEL = 0;
    public static final int DIALOG_NOTICE_BUTTON_OK = 1;

    // update mode
    public static final int UPDATE_MODE_MANUAL = 0;
    public static final int UPDATE_MODE_AUTO  = 1;

    // member private setting
    public static final int MEMBER_PRIVATE = 0;
    public static final int MEMBER_PUBLIC  = 1;

    // share wedding
    public static final int SHARE_WEDDING_ALL = 1;
    public static final int SHARE_WEDDING_DETAIL = 2;
    public static final int SHARE_SEND_PROFILE  = 3;

    // room text size index
    public static final int ROOM_TEXT_SIZE_INDEX_SMALL = 0;
    /**
     * The size indices 0 to 3 pair by name with the values 12, 14, 17 and 22 below, e.g. index 2
     * (LARGE) with 17. Adding a size means adding both an index and a value.
     */
    public static final int ROOM_TEXT_SIZE_INDEX_NORMAL  = 1;
    public static final int ROOM_TEXT_SIZE_INDEX_LARGE = 2;
    public static final int ROOM_TEXT_SIZE_INDEX_VERY_LARGE = 3;

    // 채팅 메시지 말풍선 글자 크기 단위 스핀
    public static final int ROOM_TEXT_SIZE_VALUE_SMALL = 12;
    public static final int ROOM_TEXT_SIZE_VALUE_NORMAL = 14;
    public static final int ROOM_TEXT_SIZE_VALUE_LARGE = 17;
    public static final int ROOM_TEXT_SIZE_VALUE_VERY_LARGE = 22;

    // yes/no flags
    public static final String YES = "Y";
    /**
     * YES and NO are single uppercase letters, so an equals check against "y" or "n" does not
     * match.
     */
    public static final String NO = "N";
}

/*
 * Holds the app's shared fixed values: branding property keys and their accepted values, numeric
 * ids for resource types, source types, activity request and result codes and handler messages,
 * plus file and folder names, MIME types, URL fragments and tuning numbers for animations, flings
 * and the image board. Nothing here has behavior; every member is static and all but one are
 * final, so callers read them directly, and Java copies final primitive and String constants into
 * each class that reads them. Several values are built from others, such as the animation
 * durations, the POI paths and the overlay type array, so changing a base value moves the derived
 * ones with it. Ids within one family are compared by value and are kept distinct.
 */
package com.welderel.pressmatrix.android.util;

/**
 * The available constants for the application.
 */
public final class Constants {

	/** Branding property keys **/
	public static final String BRANDING_APP_ORIENTATION = "app_orientation";
	public static final String BRANDING_APP_ORIENTATION_VALUE_PORTRAIT = "portrait";
	public static final String BRANDING_APP_ORIENTATION_VALUE_LANDSCAPE = "landscape";
	/**
	 * Branding keys are plain strings, so the string on the right, not the constant name, is what
	 * a lookup matches; renaming a constant leaves lookups unchanged, while editing its string
	 * changes which entry is read.
	 */
	public static final String BRANDING_COLOR_HOTZONE_HIGHLIGHTING = "color_hotzone_highlighting";
	public static final String BRANDING_COLOR_READER_BACKGROUND = "color_reader_background";
	public static final String BRANDING_COLOR_SHOP_BACKGROUND = "color_shop_background";
	public static final String BRANDING_COLOR_SHOP_EDITION_DATE = "color_shop_edition_date";
	public static final String BRANDING_COLOR_SHOP_EDITION_PROGRESS = "color_shop_edition_progress";
	public static final String BRANDING_COLOR_SHOP_EDITION_TITLE = "color_shop_edition_title";
	public static final String BRANDING_COLOR_SHOP_HEADER_BACKGROUND = "color_shop_header_background";
	public static final String BRANDING_COLOR_SHOP_HEADER_TEXT = "color_shop_header_text";
	public static final String BRANDING_DISABLE_BOOKMARKS = "disable_bookmarks";
	public static final String BRANDING_DISABLE_INTERNAL_BROWSER = "disable_internal_browser";
	public static final String BRANDING_DISABLE_IN_APP_PURCHASE = "disable_in_app_purchases";
	public static final String BRANDING_DISABLE_READER_TEXT_MODE = "disable_reader_text_mode";
	public static final String BRANDING_DISABLE_SEARCH = "disable_search";
	public static final String BRANDING_DISABLE_SEARCH_HIGHLIGHTING = "disable_search_hightlighting";
	public static final String BRANDING_DISABLE_SETTINGS = "disable_settings";
	public static final String BRANDING_DISABLE_SHARING = "disable_sharing";
	public static final String BRANDING_DISABLE_SHARING_EMAIL = "disable_sharing_email";
	public static final String BRANDING_DISABLE_SHARING_FACEBOOK = "disable_sharing_facebook";
	public static final String BRANDING_DISABLE_SHARING_ALL = "disable_sharing_all";
	public static final String BRANDING_DISABLE_SHOP_FILTER = "disable_shop_filter";
    public static final String BRANDING_DISABLE_VOUCHER = "disable_voucher";
	public static final String BRANDING_ENABLE_SELECTABLE_TEXT_MODE = "enable_selectable_text_mode";
	public static final String BRANDING_ENABLE_SHARING_FULL_SIZED_IMAGES = "enable_sharing_full_sized_image";
	public static final String BRANDING_ENABLE_SWIPEABLE_IMAGE_GALLERY = "enable_swipeable_image_gallery";
	public static final String BRANDING_FACEBOOK_APP_ID = "facebook_app_id";
	public static final String BRANDING_FLURRY_API_KEY = "flurry_api_key";
	public static final String BRANDING_GCM_SENDER_ID = "gcm_sender_id";
	public static final String BRANDING_HIDE_EDIT_BUTTON = "hide_edit_button";
	public static final String BRANDING_HIDE_HOTZONES_BUTTON = "hide_hotzones_button";
	public static final String BRANDING_HIDE_IMAGE_GALLERY = "hide_image_gallery";
	public static final String BRANDING_HIDE_READER_HELP_BUTTON = "hide_reader_help_button";
	public static final String BRANDING_HIDE_SHOP_HELP_BUTTON = "hide_shop_help_button";
	public static final String BRANDING_HIDE_TAB_BAR_TITLES = "hide_tab_bar_titles";
	public static final String BRANDING_HOTZONE_SHOW_DURATION = "hotzone_show_duration";
	public static final String BRANDING_MAP_API_KEY = "map_api_key";
	public static final String BRANDING_PROFILE_ID = "profile_id";
	public static final String BRANDING_PROFILE_TOKEN = "profile_token";
	public static final String BRANDING_SERVER_ADDRESS = "server_address";
	public static final String BRANDING_SERVER_EDITIONS_JSON = "server_editions_json";
    public static final String BRANDING_SERVER_PROFILES_PATH = "server_profiles_path";
	public static final String BRANDING_SERVER_VERSION = "server_version";
    public static final String BRANDING_SERVER_VOUCHER_PATH = "server_voucher_path";
	public static final String BRANDING_SHOP_LOGO_URL = "shop_logo_url";
	public static final String BRANDING_SHOW_EDITION_DETAILS_BENEFITS = "show_edition_details_benefits";
	public static final String BRANDING_SHOW_EDITION_DETAILS_PRICE_LABEL = "show_edition_details_price_label";
	public static final String BRANDING_SHOW_REGISTRATION_FORM = "show_registration_form";
	public static final String BRANDING_TEXT_SEARCH_LABEL = "text_search_label";
	public static final String BRANDING_USER_REGISTRATION_REQUIRED = "user_registration_required";

	/** Media types **/
	public static final int RESOURCE_TYPE_JPEG = 1;
	/**
	 * Resource type ids are compared as plain ints and must stay unique.
	 */
	public static final int RESOURCE_TYPE_HTML = 2;
	/**
	 * The ids run 1 to 9 here and continue 10 to 13 below, with no gaps or repeats.
	 */
	public static final int RESOURCE_TYPE_TEXT = 3;
	public static final int RESOURCE_TYPE_VIDEO = 4;
	public static final int RESOURCE_TYPE_WIDGET = 5;
	public static final int RESOURCE_TYPE_PAGE = 6;
	public static final int RESOURCE_TYPE_URL = 7;
	public static final int RESOURCE_TYPE_AUDIO = 8;
	public static final int RESOURCE_TYPE_360 = 9;

	public static final int RESOURCE_TYPE_SHOP = 10;
	public static final int RESOURCE_TYPE_GAME = 11;
	public static final int RESOURCE_TYPE_EMAIL = 12;
	public static final int RESOURCE_TYPE_MAPS = 13;
	
	/** Zoom Matrix indices **/
	public static final int MATRIX_SIZE = 9;

	/**
	 * Holds a media type value, not a header name.
	 */
	public static final String HTTP_JSON_HEADER = "application/json";

	public static final long GET_BOOKMARKS_ALL = -1;

	/**
	 * These reuse the values 1 to 4 that the resource type ids also hold, so a source type and a
	 * resource type can't be told apart by value alone and must never be compared with each other.
	 */
	public static final int SOURCE_TYPE_LOCAL = 1;
	public static final int SOURCE_TYPE_REMOTE = 2;
	public static final int SOURCE_TYPE_CLIPPING = 3;
	public static final int SOURCE_TYPE_INLINE = 4;

	/**
	 * Java treats charset names case-insensitively, so this lowercase name resolves to the same
	 * charset as "UTF-8".
	 */
	public static final String ENCODING_UTF8 = "utf-8";
	public static final String MIME_TYPE_TEXT_HTML = "text/html";
	/**
	 * The * subtype is a wildcard that covers every subtype of the message type.
	 */
	public static final String MIME_TYPE_MESSAGE = "message/*";

	public static final String HELP_EMAG_FILE_DE = "help_de.emag";
	public static final String HELP_EMAG_FILE_EN = "help_en.emag";

	public static final String HELP_EMAG_FILE = "help.emag";
	/**
	 * The trailing l makes these long literals with the values 1 and 2, one for each
	 * language-specific help file above.
	 */
	public static final long HELP_EMAG_DE_ID = 0x01l;
	public static final long HELP_EMAG_EN_ID = 0x02l;
	public static final String EMAG_DB_FILE_NAME = "emag.db";
	public static final String PROPERTIES_FILE = "branding.xml";
	/**
	 * Folder names end with "/" and carry no leading slash, so they join by plain concatenation
	 * into relative paths, e.g. DOWNLOAD_FOLDER + "x.zip" gives "downloads/x.zip".
	 */
	public static final String DOWNLOAD_FOLDER = "downloads/";
	public static final String GENEREATED_FOLDER = "generated/";

	public static final int PAGE_INDEX = 0;

	public static final int HORIZONAL_BORDER_WIDTH_FOR_TOUCH = 50;
	public static final float FLING_WIDTH_LIMIT = 0.02f;
	/**
	 * This 400 flows into ANIMATION_DURATION and from there into VIEW_ANIMATION_DURATION. Because
	 * these are compile-time constants copied into the classes that read them, changing the number
	 * only takes effect in classes compiled again against it.
	 */
	public static final long ANIMATION_DURATION_LANDSCAPE = 400; // effects
																	// landscape
																	// + portrait
	public static final long ANIMATION_DURATION = ANIMATION_DURATION_LANDSCAPE;
	/** properties mapped **/
	public static final String BUTTON_OVERLAYS_DISPLAY_MODE_NONE = "none";
	/**
	 * "none" is also the value of LOGIN_TYPE_NONE; the two families share a string, so compare
	 * each only against its own family.
	 */
	public static final String BUTTON_OVERLAYS_DISPLAY_MODE_SINGLE = "single";

	/**
	 * Intent extra keys have to match exactly on the side that puts a value and on the side that
	 * reads it.
	 */
	public static final String INTENT_DOCUMENT_ID = "com.welderel.android.pressmatrix.DOCUMENT_ID";
	public static final String INTENT_DOCUMENT_URI = "com.welderel.android.pressmatrix.DOCUMENT_URI";

	public static final String INTENT_RESULT_KEY_IMAGE_PATH = "com.welderel.android.pressmatrix.imagePath";

    public static final float LOCATION_MAX_ACCURACY = 50.0f;

    /**
     * A byte holds at most 127, so 100 fits without a cast.
     */
    public static final byte COMPRESS_VALUE_MAX_QUALITY = 100;
    public static final int BOOKMARK_THUMBNAIL_SIZE = 200;

	public static final int WEBVIEW_INITIAL_SCALE = 100; // 100%

    public static final double CONTEXT_MENU_FIRST_ICON_ANGLE = 4.71238;
    public static final int CONTEXT_MENU_ANIMATION = 300;

	public static final long VIEW_ANIMATION_DURATION = ANIMATION_DURATION;
	public static final int PAGE_TURN_DIRECTION_DIVIDER = 2;
	public static final int IMAGE_PATH = 2;
	public static final long FLING_DURATION = 200;

	public static final int FLING_VELOCITY_X = 300;
	public static final int FLING_VELOCITY_Y = 300;
	public static final float FLING_HEIGHT_LIMIT = 0.02f;
	public static final int FLING_MARGIN_X = 25;
	public static final int PAGE_TURN_ACCELERATION = 3;
	public static final int PAGE_TURN_SPEED = 20;

	public static final int GALLERY_ANIMATE_TO_TIME = 500;
	public static final int GALLERY_ANIMATE_TO_TIME_MINIMUM = 100;

	public static final String PREVIEW_EMAG_UNZIP_FOLDER = "preview/";
	public static final String PREFIX_PREVIEW_EMAG_DOWNLOAD_ZIP = "preview_";

	/**
	 * Both orientations show the same number of cells: 5 rows of 3 items in portrait and 3 rows of
	 * 5 in landscape both give 15.
	 */
	public static final int IMAGE_BOARD_NUM_ROWS_PORTRAIT = 5;
	public static final int IMAGE_BOARD_NUM_ROWS_LANDSCAPE = 3;
	public static final int IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_PORTRAIT = 3;
	public static final int IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_LANDSCAPE = 5;
	public static final int IMAGE_BOARD_OVERLAY_PADDING = 20;
	public static final String IMAGE_BOARD_CACHED_IMAGES_PORTRAIT = "image_bord_portrait";
	public static final String IMAGE_BOARD_CACHED_IMAGES_LANDSCAPE = "image_bord_landscape";
	public static final String CACHE_HORIZONTAL_IMAGE_ADAPTER = "horizontal_image_adapter";
	/**
	 * Built when the class initializes from the video, audio and widget ids (4, 8, 5), boxed in
	 * that order, so changing any of those ids changes this array's contents.
	 */
	public static final Integer[] BUTTON_OVERLAYS_RESOURCE_TYPES = new Integer[] { RESOURCE_TYPE_VIDEO, RESOURCE_TYPE_AUDIO, RESOURCE_TYPE_WIDGET };
	public static String BOOKMARK_FOLDER = "bookmarks/";

	public static final String PREFIX_LOCAL_FILE = "file://";
	public static final String PREFIX_CONTENT_LOCALFILE = "content://com.welderel.pressmatrix.android.localfile";

	public static final String NEW_LINE = "\n";

	/** image layouter **/
	public static final String IMAGE_DELIMITER_LEFT = "[";
	public static final String IMAGE_DELIMITER_RIGHT = "]";
	public static final String EXCEPTION_HANDLING_URL = "http://trace.example/public/YOUR_TRACE_TOKEN.php";

	/** Default folders **/
	public static final String CONTENT_FOLDER = "content/";
	public static final String CATEGORY_FOLDER = "categories/";
	public static final String SPECIAL_INTERESTS_FOLDER = "special/";
	public static final String TEMP_FOLDER = "temp/";
	/**
	 * The leading dot makes this a hidden file name on Unix-like file systems.
	 */
	public static final String DECRYPTED_FOLDER_FLAG_FILE = ".decrypted";

	public static final String SHARING_FOLDER = "sharing/";

	/** Poi **/
	public static final String POI_FOLDER = CONTENT_FOLDER + "poi/";
	public static final String POI_DETAIL_ID = "POI_DETAIL_ID";
	public static final String POI_DATABASE = POI_FOLDER + "/poi.sqlite3";
	public static final String POI_ZIP_FILENAME = "poi.zip";
	public static final long TIMEOUT_SPLASH_SCREEN = 4000;
	public static final int RESULT_CLOSE_DETAILS = 904;
	public static final int RESULT_NOTIFY_DATA = 905;

	public static final int RESULT_DOWNLOAD_EDITION = 906;
	public static final int RESULT_CLOSE_BOOKMARKS = 907;

	/**
	 * Multiply with a long operand: int arithmetic overflows for any seconds value above
	 * 2,147,483, e.g. 1,000,000 seconds times 1000 gives 1,000,000,000 ms, but 3,000,000 times
	 * 1000 no longer fits in an int.
	 */
	public static final int UNIX_TIME_TO_MILLIS_MULTIPLIER = 1000;
	/**
	 * The value carries its own "?", so it starts a query string rather than extending one.
	 */
	public static final String URL_PARAMETER_CURRENCY = "?currency=";

	public static final String TEMP_USERNAME_PASSWORD = "YOUR_TEMP_PASSWORD";
	/**
	 * 1024 bytes, one KiB.
	 */
	public static final int BYTE_BUFFER_SIZE = 1024;

	public static final String INTENT_RESULT_KEY_PAGE_NUMBER = "com.welderel.pressmatrix.android.reader.activity.ImageBoardActivity.pageNumber";
	public static final String INTENT_RESULT_KEY_RESOURCE_ID = "com.welderel.pressmatrix.android.reader.activity.ImageBoardActivity.resourceId";

	public static final int RESOURCE_ID = 1;
	/**
	 * Handler message codes 1 and 2 reuse the values of RESOURCE_ID and IMAGE_PATH; they stay
	 * unambiguous only when compared within their own family.
	 */
	public static final int HANDLER_MESSAGE_NAVIGATE_TO = 1;

	public static final int HANDLER_MESSAGE_SCROLL_TO = 2;

	/** GCM **/
	public static final String SERVER_URL = "http://192.168.178.24:8080/gcm-demo";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String SERVER_PATH_PUSH_TOKENS = "/push_tokens";

	public static final String SHARED_MAPS_LIBRARY = "com.google.android.maps";

	/** LoginActivity **/
	public static final String LOGIN_NAME = "loginName";
	public static final String DEFAULT_EMAIL_ADDRESS = ".android_default@mailer.example";
	public static final String REDIRECT = "redirect";

	/** Activity request codes **/
	public static final int REQUEST_CODE_PICK_CATEGORY = 801;
	public static final int REQUEST_CODE_OPEN_EMAG = 802;
	public static final int REQUEST_CODE_OPEN_BOOKMARKS = 803;
	public static final int REQUEST_CODE_SETTINGS = 804;
	public static final int REQUEST_CODE_ARTICLE_ACTIVITY = 805;
	public static final int REQUEST_CODE_GALLERY_ACTIVITY = 806;
	public static final int REQUEST_CODE_IMAGE_ACTIVITY = 807;
	public static final int REQUEST_CODE_WIDGET_ACTIVITY = 808;
	public static final int REQUEST_CODE_SEARCH_ACTIVITY = 809;

	/** Activity result codes **/
	public static final int RESULT_HELP_EMAG = 901;
	public static final int RESULT_REOPEN = 902;
	public static final int RESULT_OPEN_DETAILS = 903;

	/**
	 * The key under which the login type is stored, followed by its three accepted values.
	 */
	public static final String LOGIN_TYPE = "login_type";
	public static final String LOGIN_TYPE_NONE = "none";
	public static final String LOGIN_TYPE_NORMAL = "normal";
	public static final String LOGIN_TYPE_TEMP = "temp";

	/** config **/
	public static final boolean STARTUP_WITH_TITLE_META_XML = false;

	/** HTTP status codes **/
	public static final int STATUS_CODE_401 = 401;
	public static final int STATUS_CODE_403 = 403;
	public static final int STATUS_CODE_404 = 404;
	public static final int STATUS_CODE_406 = 406;
	public static final int STATUS_CODE_421 = 421;

	public static final int THREAD_SLEEP_SHORT = 30;

	public static final String MIME_TYPE_VIDEO = "video/mp4";
	public static final String MIME_TYPE_IMAGE_JPG = "image/jpeg";
	public static final String MIME_TYPE_AUDIO = "audio/mp3";

	public static final int TIMEOUT_THREAD_SLEEP = 1000;
	public static final int TIMEOUT_URL_CONNECTION = 10000;

	/**
	 * These join by concatenation, and SUFFIX_DOT_JSON already ends the path and opens the query,
	 * e.g. "editions" + ".json?" + "auth_token=" + "abc" gives "editions.json?auth_token=abc".
	 */
	public static final String SUFFIX_DOT_JSON = ".json?";
	public static final String URL_AUTHORIZE_TOKEN = "auth_token=";
	public static final String SUFFIX_AUTH_URL = "mobile/auth";

	/**
	 * Each suffix includes its dot, so a bare name plus suffix gives e.g. "cover.jpg".
	 */
	public static final String SUFFIX_FILE_JPG = ".jpg";
	public static final String SUFFIX_FILE_PNG = ".png";
	public static final String SUFFIX_FILE_ZIP = ".zip";

}

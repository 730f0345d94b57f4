package jp.co.telvador.viewstockcore;

import android.content.Context;

import jp.co.telvador.viewstockcore.core.epub.Configuration;

/**
 * What differs between the editions of the app: its name, its wording and the addresses of its
 * pages. This is the KaLib edition. Every page lives on the one server of Configuration
 * (KALIB_ROOT_URL_HTTP), over http.
 */
public class PackageResourceLocalizer {

	/** The name of this edition. */
	public static final String APP_NAME = "KaLib";

	/**
	 * The proof (staging) switch, set at every start from the preference "isProof". It turns
	 * the news screen to http and shows the proof notice at login.
	 */
	public static boolean isProof = false;

	/** OAuth2 client of the DrDB account service (placeholders, as in the rest of the code). */
	private static final String DRDB_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String DRDB_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/** Google Analytics property (placeholder; the analytics stand-in sends nothing). */
	private static final String GA_TRACKING_ID = "UA-00000000-0";

	private static volatile String coffeeBreakUrl = "";
	private static volatile boolean storeFlag = false;
	private static volatile String pushStoreUrl = "";

	private PackageResourceLocalizer() {
	}

	private static String root(Context context) {
		return Configuration.KALIB_ROOT_URL_HTTP(context);
	}

	// ---------------------------------------------------------------- edition

	public static String getAppNameString(Context context) {
		return APP_NAME;
	}

	public static boolean isJmaLib(Context context) {
		return false;
	}

	public static String getGoogleAnalyticsTrackingID(Context context) {
		return GA_TRACKING_ID;
	}

	/** The label of the user field at login, also named in its error message. */
	public static String getLoginUserName(Context context) {
		return "ユーザーID";
	}

	/** The user field's name in the "wrong id or password" message. */
	public static String getLoginUserID(Context context) {
		return "ユーザーID";
	}

	/** The caption of the login screen's button3, the new-member registration. */
	public static String getLoginButton3Name(Context context) {
		return "新規会員登録";
	}

	// ---------------------------------------------------------------- account (DrDB)

	/** The OAuth2 token endpoint (POST grant_type=password). */
	public static String getDrDbUrl(Context context) {
		return root(context) + "/drdb/oauth/token";
	}

	public static String getDrDBClientId(Context context) {
		return DRDB_CLIENT_ID;
	}

	public static String getDrDBClientSecret(Context context) {
		return DRDB_CLIENT_SECRET;
	}

	/** The password reset page, opened in the browser. */
	public static String getChangePassDrDbUrl(Context context) {
		return root(context) + "/drdb/password/reset";
	}

	/** The first page of the new-member registration. */
	public static String getNewDrDbUrl(Context context) {
		return root(context) + "/drdb/users/new";
	}

	/** The page that ends a registration and shows #user_username and #user_password. */
	public static String getUsersUrl(Context context) {
		return root(context) + "/drdb/users";
	}

	/** The page whose loading ends the registration screen (then the app logs in). */
	public static String getIndexUrl(Context context) {
		return root(context) + "/drdb/index.html";
	}

	// ---------------------------------------------------------------- pages

	/** The service's home page, without trailing "/". */
	public static String getHomepageUrl(Context context) {
		return root(context);
	}

	public static String getHelpUrl(Context context) {
		return root(context) + "/help/index.html";
	}

	/** The medical information menu (JSON). */
	public static String getMedicalInformationUrl(Context context) {
		return root(context) + "/rest/getMedicalInformation.php";
	}

	/** The start page of the content screen (AdAnterioActivity). */
	public static String getContent01Url(Context context) {
		return root(context) + "/content01/index.php";
	}

	/** The reading log endpoint (POST, form field "json"). */
	public static String getBookViewLogPutAccessLogURL(Context context) {
		return root(context) + "/rest/putAccessLog.php";
	}

	// ---------------------------------------------------------------- pushed pages

	/** Keeps the coffee-break page sent by a push; "" for none. */
	public static void setCoffeeBreakUrl(String url) {
		coffeeBreakUrl = url == null ? "" : url;
	}

	/**
	 * @return the coffee-break page sent by a push, or else the edition's coffee-break page
	 */
	public static String getCoffeeBreakUrl(Context context) {
		String url = coffeeBreakUrl;
		return url.isEmpty() ? root(context) + "/coffee/index.php" : url;
	}

	/** True while the store screen exists. */
	public static void setStoreFlag(boolean flag) {
		storeFlag = flag;
	}

	public static boolean getStoreFlag(Context context) {
		return storeFlag;
	}

	/** Keeps a store page sent by a push for the open store screen; "" clears it. */
	public static void setPushStoreUrl(String url) {
		pushStoreUrl = url == null ? "" : url;
	}

	/**
	 * @return the pending store page of setPushStoreUrl, "" when none
	 */
	public static String getStoreUrl(Context context) {
		return pushStoreUrl;
	}
}

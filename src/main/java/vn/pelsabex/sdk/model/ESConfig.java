/*
 * Holds remote SDK configuration that Gson reads from server JSON, with each field mapped to the
 * snake_case key in its annotation. The on/off settings are ints compared against the TRUE (1) and
 * FALSE (0) constants rather than booleans. initDefault builds a fallback instance that switches
 * the overtime check and full registration off and fills in the overtime thresholds.
 * User.needOverTimeNotify reads overtimeCheck and overtimeConditionYear to decide whether a player
 * should be warned.
 */
package vn.pelsabex.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ESConfig {

    /**
     * Only the value 1 counts as on where these constants are compared. A server sending 2 reads
     * as off in isGovernmentCheck.
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    @SerializedName("government_check")
    private int governmentCheck;

    /**
     * The toggle_* flags default to 0 when their JSON key is absent, because int fields start at
     * zero.
     */
    @SerializedName("toggle_main_login")
    private int displayMainLogin;

    @SerializedName("toggle_register")
    private int displayRegister;

    @SerializedName("toggle_facebook_auth")
    private int displayFb;

    @SerializedName("toggle_google_auth")
    private int displayGg;

    @SerializedName("toggle_apple_auth")
    private int displayApple;

    @SerializedName("toggle_play_now")
    private int displayPlayNow;

    /**
     * Stays null when the server omits the key or the instance comes from initDefault.
     */
    @SerializedName("url_news_sdk")
    private String urlNews;

    @SerializedName("full_register")
    private int fullRegister;

    @SerializedName("overtime_check")
    private int overtimeCheck;

    /**
     * Set to 180 by initDefault. Only its getter and setter use it here.
     */
    @SerializedName("overtime_condition_minutes")
    private int overtimeConditionMinutes;

    /**
     * User.needOverTimeNotify compares this against the user's age. Only users strictly older than
     * this value skip the notification.
     */
    @SerializedName("overtime_condition_year")
    private int overtimeConditionYear;

    /**
     * Gson creates instances through this no-argument constructor, leaving every absent field at
     * its default.
     */
    public ESConfig() {
    }

    /**
     * Only four settings are set here, and every toggle stays 0. Example:
     * getOvertimeConditionYear() returns 14 and getOvertimeCheck() returns 0, so
     * needOverTimeNotify returns false.
     */
    public static ESConfig initDefault() {
        ESConfig esConfig = new ESConfig();
        esConfig.setFullRegister(FALSE);
        esConfig.setOvertimeConditionMinutes(180);
        esConfig.setOvertimeCheck(FALSE);
        esConfig.setOvertimeConditionYear(14);

        return esConfig;
    }

    public int getGovernmentCheck() {
        return governmentCheck;
    }

    public void setGovernmentCheck(int governmentCheck) {
        this.governmentCheck = governmentCheck;
    }

    public int getDisplayMainLogin() {
        return displayMainLogin;
    }

    public void setDisplayMainLogin(int displayMainLogin) {
        this.displayMainLogin = displayMainLogin;
    }

    public int getDisplayRegister() {
        return displayRegister;
    }

    public void setDisplayRegister(int displayRegister) {
        this.displayRegister = displayRegister;
    }

    public int getDisplayFb() {
        return displayFb;
    }

    public void setDisplayFb(int displayFb) {
        this.displayFb = displayFb;
    }

    public int getDisplayGg() {
        return displayGg;
    }

    public void setDisplayGg(int displayGg) {
        this.displayGg = displayGg;
    }

    public int getDisplayApple() {
        return displayApple;
    }

    public void setDisplayApple(int displayApple) {
        this.displayApple = displayApple;
    }

    public int getDisplayPlayNow() {
        return displayPlayNow;
    }

    public void setDisplayPlayNow(int displayPlayNow) {
        this.displayPlayNow = displayPlayNow;
    }

    public String getUrlNews() {
        return urlNews;
    }

    public void setUrlNews(String urlNews) {
        this.urlNews = urlNews;
    }

    /**
     * True only for exactly 1, for example 0 or 2 give false.
     */
    public boolean isGovernmentCheck() {
        return this.governmentCheck == TRUE;
    }

    public int getFullRegister() {
        return fullRegister;
    }

    public void setFullRegister(int fullRegister) {
        this.fullRegister = fullRegister;
    }

    public int getOvertimeCheck() {
        return overtimeCheck;
    }

    public void setOvertimeCheck(int overtimeCheck) {
        this.overtimeCheck = overtimeCheck;
    }

    public int getOvertimeConditionMinutes() {
        return overtimeConditionMinutes;
    }

    public void setOvertimeConditionMinutes(int overtimeConditionMinutes) {
        this.overtimeConditionMinutes = overtimeConditionMinutes;
    }

    public int getOvertimeConditionYear() {
        return overtimeConditionYear;
    }

    public void setOvertimeConditionYear(int overtimeConditionYear) {
        this.overtimeConditionYear = overtimeConditionYear;
    }
}

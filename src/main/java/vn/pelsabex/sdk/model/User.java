/*
 * Account profile that Gson reads from server JSON. Each server field carries both @Expose and
 * @SerializedName. isNew has only @SerializedName, and loginType has neither, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation skips those two. A default Gson reads and writes all
 * fields, with loginType under the key "loginType". needOverTimeNotify combines the birthday with
 * ESConfig's overtime settings. PelsaBexFirebaseMessaging compares getId() with the "uid" of a
 * push message.
 */
package vn.pelsabex.sdk.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import vn.pelsabex.sdk.util.TimeUtil;

public class User {

    /**
     * Gson writes enum constants by name, so renaming one stops previously saved values from
     * loading back as that constant.
     */
    public enum LoginType{
        Normal,
        Fast,
        Google,
        Facebook,
        Apple
    }

    /**
     * Stays 0 when the JSON has no "id" key.
     */
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("active")
    private int active;

    @Expose
    @SerializedName("provider")
    private String provider;

    @Expose
    @SerializedName("full_name")
    private String full_name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("birthday")
    private String birthday;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("gender")
    private String gender;

    /**
     * Boxed so that an absent key stays null and can be told apart from 0.
     */
    @Expose
    @SerializedName("play_now_limitation_method")
    private Integer play_now_limitation_method;

    @Expose
    @SerializedName("national_id")
    private String national_id;

    @Expose
    @SerializedName("national_id_issued_date")
    private String national_id_issued_date;

    @Expose
    @SerializedName("national_id_issued_location")
    private String national_id_issued_location;

    @Expose
    @SerializedName("email_verified_at")
    private String email_verified_at;

    @SerializedName("is_new")
    private boolean isNew;

    /**
     * Has no JSON annotation and is normally set locally through setLoginType.
     */
    private LoginType loginType;


    public User() {
    }

    public boolean isSocialLoginType() {
        // Every type except Normal counts as social, including Fast. A null type gives false.
        return this.loginType != null && (this.loginType == LoginType.Google || this.loginType == LoginType.Apple || this.loginType == LoginType.Facebook || this.loginType == LoginType.Fast);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNational_id(String national_id) {
        this.national_id = national_id;
    }

    public void setNational_id_issued_date(String national_id_issued_date) {
        this.national_id_issued_date = national_id_issued_date;
    }

    public void setNational_id_issued_location(String national_id_issued_location) {
        this.national_id_issued_location = national_id_issued_location;
    }

    public void setEmail_verified_at(String email_verified_at) {
        this.email_verified_at = email_verified_at;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getActive() {
        return active;
    }

    public String getProvider() {
        return provider;
    }

    public String getFull_name() {
        return full_name;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getGender() {
        return gender;
    }

    public Integer getPlay_now_limitation_method() {
        return play_now_limitation_method;
    }

    public void setPlay_now_limitation_method(Integer play_now_limitation_method) {
        this.play_now_limitation_method = play_now_limitation_method;
    }

    public String getNational_id() {
        return national_id;
    }

    public String getNational_id_issued_date() {
        return national_id_issued_date;
    }

    public String getNational_id_issued_location() {
        return national_id_issued_location;
    }

    public String getEmail_verified_at() {
        return email_verified_at;
    }


    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean needOverTimeNotify(ESConfig esConfig) {
        Log.e("ESCHECK ", esConfig.getOvertimeCheck() + "");
        // With the check off, the result is false for any birthday.
        if (esConfig.getOvertimeCheck() == ESConfig.TRUE) {
            // A null, empty or "N/A" birthday skips the age test, so the user is treated as
            // needing the notification.
            if (birthday != null && !birthday.isEmpty() && !birthday.equals("N/A")) {
                int age = TimeUtil.calculateAgeWithJodaTime(birthday);
                Log.e("ESCHECK ", "age " + age);
                // Strictly greater than: with the default limit of 14, age 14 returns true and age
                // 15 returns false.
                if (age > esConfig.getOvertimeConditionYear()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

}

/*
 * Turns a server reply carried in a Bundle into the signed-in member's account details. create
 * reads the "response" JSON text and the integer "code". A 200 code fills the profile, product,
 * favourite-name list and edit-password flag, and any other code fills only the error code and
 * message. create writes through the setters, and callers read the results back through the plain
 * getters.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountInfoData {


    private int code;
    private int error_code;
    private String error_msg;
    /**
     * Stays -1 only when create never sets it, as on a non-200 reply; a 200 reply stores optInt's
     * value, which is 0 when "member_id" is absent.
     */
    private int memberId = -1;
    private String email;
    private String memberName;
    private String photourl;
    private String memberPhone;
    private int yunkuCount;
    private int productId;
    private String productName;
    private ArrayList<String> favourList;
    private boolean isEditPassword = false;

    private final static String KEY_MEMBER_ID = "member_id";
    private final static String KEY_PHOTOURL = "avatar";
    private final static String KEY_PRODUCT_ID = "product_id";
    private final static String KEY_PRODUCT_NAME = "product_name";
    private final static String KEY_MEMBER_NAME = "member_name";
    private final static String KEY_MEMBER_PHONE = "member_phone";
    private final static String KEY_FAVOURITE_NAME = "favorite_names";
    private final static String KEY_YUNKU_COUNT = "yunku_count";

    private final static String KEY_PROPERTY = "property";
    private final static String KEY_EMAIL = "member_email";
    private final static String KEY_EDIT_PASSWORD = "edit_password";

    private final static String KEY_ERRORCODE = "error_code";
    private final static String KEY_ERRORMSG = "error_msg";

    public AccountInfoData() {

    }

    /**
     * Returns null when the Bundle or its "response" string cannot be read as a JSON object,
     * because any exception in that step is swallowed. Once parsing succeeds a new object is
     * always returned, even for error codes.
     */
    public static AccountInfoData create(Bundle args) {
        AccountInfoData data = null;

        JSONObject joData = null;

        try {
            joData = new JSONObject(args.getString("response"));
        } catch (Exception e) {

        }

        if (joData != null) {
            data = new AccountInfoData();

            // getInt gives 0 when "code" is missing, which leads into the error branch below.
            int code = args.getInt("code");
            data.setCode(code);

            if (code == 200) {
                data.setMemberId(joData.optInt(KEY_MEMBER_ID));
                data.setEmail(joData.optString(KEY_EMAIL));
                data.setMemberName(joData.optString(KEY_MEMBER_NAME));
                data.setMemberId(joData.optInt(KEY_MEMBER_ID));
                data.setPhotourl(joData.optString(KEY_PHOTOURL));
                data.setMemberPhone(joData.optString(KEY_MEMBER_PHONE));
                data.setYunkuCount(joData.optInt(KEY_YUNKU_COUNT));

                data.setProductId(joData.optInt(KEY_PRODUCT_ID));
                data.setProductName(joData.optString(KEY_PRODUCT_NAME));


                // Favourite names are read from an object keyed "1", "2", and so on up to its key
                // count. {"1":"Work","2":"Home"} gives [Work, Home]. {"1":"a","3":"b"} has two
                // keys, so it reads "1" and "2" and gives [a, ""], because optString returns an
                // empty string for a missing key.
                JSONObject joFavorite = joData.optJSONObject(KEY_FAVOURITE_NAME);
                ArrayList<String> favoriteList = new ArrayList<>();
                if (joFavorite != null) {
                    for (int i = 0; i < joFavorite.length(); i++) {
                        favoriteList.add(joFavorite.optString("" + (i + 1)));
                    }
                } else {
                    // With no such object in the reply, the list falls back to the app's bundled
                    // default names, read through the application singleton's resources.
                    String[] names = GKApplication.getInstance().getResources().getStringArray(R.array.yk_user_default_favorite_name_array);
                    for (int i = 0; i < names.length; i++) {
                        favoriteList.add(names[i]);
                    }
                }

                data.setFavourList(favoriteList);

                // isEditPassword stays false unless a "property" object exists and its
                // "edit_password" is exactly 1.
                JSONObject jsonObject = joData.optJSONObject(KEY_PROPERTY);

                if (jsonObject != null) {
                    data.setEditPassword(jsonObject.optInt(KEY_EDIT_PASSWORD) == 1);
                }

            } else {
                // Only the error fields are set here; the profile fields keep their defaults, so
                // memberId reads -1 and the strings and the list stay null.
                data.setErrnoCode(joData.optInt(KEY_ERRORCODE));
                data.setErrnoMsg(joData.optString(KEY_ERRORMSG));
            }
        }
        return data;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrnoCode() {
        return error_code;
    }

    public void setErrnoCode(int errnoCode) {
        this.error_code = errnoCode;
    }

    public String getErrorMsg() {
        return error_msg;
    }

    public void setErrnoMsg(String errnoMsg) {
        this.error_msg = errnoMsg;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public ArrayList<String> getFavourList() {
        return favourList;
    }

    public void setFavourList(ArrayList<String> favourList) {
        this.favourList = favourList;
    }

    public int getYunkuCount() {
        return yunkuCount;
    }

    public void setYunkuCount(int yunkuCount) {
        this.yunkuCount = yunkuCount;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isEditPassword() {
        return isEditPassword;
    }

    public void setEditPassword(boolean isEditPassword) {
        this.isEditPassword = isEditPassword;
    }
}

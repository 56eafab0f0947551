/*
 * Shows and hides a placeholder panel inside a screen's layout, and fills its icon, title and
 * description from a fixed set of cases. bind must run first to find the panel and its child views
 * and to keep the Context; until then hide and show do nothing, because emptyView is null.
 * loadExpiry reads an enterprise record and stores its name and expiry state. The two expired
 * cases of show later put that name into the title, so loadExpiry should run before either of them
 * is shown. Callers read getExpiredType to choose between those cases.
 */
package com.velvovik.cloud.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.manager.MountDataBaseManager;

public class EmptyViewHelper {

    private View emptyView;
    private ImageView iconView;
    private TextView titleView, descriptionView;
    /**
     * Starts empty, so an expired title formatted before loadExpiry gets an empty name rather than
     * null.
     */
    private String expireName = "";
    /**
     * Stays NO_EXPIRED until loadExpiry sets it; only loadExpiry changes it.
     */
    private ExpiredType expiredType = ExpiredType.NO_EXPIRED;
    /**
     * Kept from bind only so the expired titles can be formatted with getString.
     */
    private Context context;

    public ExpiredType getExpiredType() {
        return expiredType;
    }

    public enum EmptyType{
        FILE_LIBRARY,
        FILE_FOLDER,
        FILE_FAVOR,
        CONTACT_MEMBER,
        DIALOG_SYSTEM,
        DIALOG_LINK,
        EXPIRED_PRODUCT,
        EXPIRED_TRIAL,
        NO_INTERNET
    }

    public enum ExpiredType {
        NO_EXPIRED,
        PRODUCT_EXPIRED,
        TRAIL_EXPIRED
    }

    public void hide(){
        if (emptyView != null){
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the panel at once, so it stays hidden until show is called. The lookups assume
     * rootView contains a view with id empty_view_rl that holds the three children; if it does
     * not, emptyView is null and the next line throws.
     */
    public void bind(View rootView, Context context){
        emptyView = rootView.findViewById(R.id.empty_view_rl);
        emptyView.setVisibility(View.GONE);
        iconView = (ImageView) emptyView.findViewById(R.id.empty_view_bg_iv);
        titleView = (TextView) emptyView.findViewById(R.id.empty_view_title_tv);
        descriptionView = (TextView) emptyView.findViewById(R.id.empty_view_description_tv);
        this.context = context;
    }

    /**
     * Maps two integer flags of the stored enterprise onto the three ExpiredType states. Expired 1
     * with trial 1 gives TRAIL_EXPIRED, expired 1 with any other trial gives PRODUCT_EXPIRED, and
     * any expired value other than 1 gives NO_EXPIRED whatever trial is. Assumes getEnt returns a
     * record for entId, since a null result would throw on the first getter.
     */
    public void loadExpiry(int entId){
        EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
        boolean isTrail = enterpriseData.getTrial() == 1;
        boolean isExpired = enterpriseData.getExpired() == 1;
        expireName = enterpriseData.getEntName();
        if (isExpired) {
            expiredType = isTrail ? ExpiredType.TRAIL_EXPIRED : ExpiredType.PRODUCT_EXPIRED;
        } else {
            expiredType = ExpiredType.NO_EXPIRED;
        }
    }

    /**
     * Makes the panel visible before filling it. Each case sets all three views, so nothing from
     * an earlier case stays on screen. An EmptyType not listed falls to default and leaves the
     * previous contents visible.
     */
    public void show(EmptyType emptyType){
        if (emptyView != null){
            emptyView.setVisibility(View.VISIBLE);

            switch (emptyType){
                case FILE_LIBRARY:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_collect);
                    titleView.setText(R.string.yk_library_empty_view_text);
                    descriptionView.setText(R.string.yk_library_empty_view_tip);
                    break;
                case FILE_FOLDER:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_folder);
                    titleView.setText(R.string.yk_folder_empty_view_text);
                    descriptionView.setText(R.string.yk_folder_empty_view_tip);
                    break;
                case FILE_FAVOR:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_collect);
                    titleView.setText(R.string.yk_collect_empty_view_text);
                    descriptionView.setText(R.string.yk_collect_empty_view_tip);
                    break;
                case CONTACT_MEMBER:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_contact);
                    titleView.setText(R.string.yk_contact_empty_view_text);
                    descriptionView.setText(R.string.yk_contact_empty_view_tip);
                    break;
                case DIALOG_SYSTEM:
                    // DIALOG_SYSTEM reuses the trial-expired icon.
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_trial_expired);
                    titleView.setText(R.string.yk_system_empty_view_text);
                    descriptionView.setText(R.string.yk_system_empty_view_tip);
                    break;
                case DIALOG_LINK:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_link);
                    titleView.setText(R.string.yk_link_empty_view_text);
                    descriptionView.setText(R.string.yk_link_empty_view_tip);
                    break;
                case EXPIRED_PRODUCT:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_product_expired);
                    // The title takes expireName as a format argument, so it shows whichever
                    // enterprise the last loadExpiry call read.
                    titleView.setText(context.getString(R.string.yk_product_expired_empty_view_text, expireName));
                    descriptionView.setText(R.string.yk_product_expired_empty_view_tip);
                    break;
                case EXPIRED_TRIAL:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_trial_expired);
                    titleView.setText(context.getString(R.string.yk_trial_expired_empty_view_text, expireName));
                    descriptionView.setText(R.string.yk_trial_expired_empty_view_tip);
                    break;
                case NO_INTERNET:
                    iconView.setImageResource(R.drawable.yk_empty_view_ic_internet);
                    titleView.setText(R.string.yk_internet_empty_view_text);
                    descriptionView.setText(R.string.yk_internet_empty_view_tip);
                    break;
                default: break;

            }
        }
    }

}

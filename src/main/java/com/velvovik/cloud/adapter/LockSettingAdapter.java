/*
 * Drives a two-row settings list for a four-digit app lock password. Row 0 holds a switch: turning
 * it on opens the dialog in mode 2 to set a password, and turning it off opens mode 0 to verify
 * and then clear it. Row 1, the change entry, is enabled only while a password is stored, and mode
 * 1 verifies before reopening in mode 2. Each dialog has four one-character fields;
 * passwordWatcher moves focus forward and, on the fourth field, acts according to mode. Dismissing
 * any dialog redraws the list so the switch matches the stored state.
 */
package com.velvovik.cloud.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

public class LockSettingAdapter extends BaseAdapter implements View.OnFocusChangeListener,View.OnKeyListener{

    private LayoutInflater inflater;
    private Context context;
    /**
     * The current dialog's content; the watcher, focus listener and helpers all look up the four
     * fields in it, so showPasswordDialog must run before any of them fire.
     */
    private View lockView;
    private Dialog dialog;
    /**
     * Chosen by showPasswordDialog: 0 removes the password, 1 verifies before a change, 2 sets a
     * new one; it stays -1 until the first dialog.
     */
    private int mode = -1;

    /**
     * Empty means mode 2 is waiting for the first entry; otherwise it holds that entry while the
     * second one is typed.
     */
    private String firstPassword;
    private String confirmPassword;

    public LockSettingAdapter(Context context){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * Checked opens the set-password dialog, unchecked the removal dialog.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b){
                showPasswordDialog(2);
            }else {
                showPasswordDialog(0);
            }
        }
    };

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null){
            convertView = inflater.inflate(R.layout.lock_setting_item, null);
        }

        TextView tv_content = (TextView) convertView.findViewById(R.id.setting_item_name);
        TextView tv_description = (TextView) convertView.findViewById(R.id.setting_description);
        LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.setting_item_ll);
        View tv_line_empty = convertView.findViewById(R.id.item_empty_view);
        View divider = convertView.findViewById(R.id.item_divider);
        ImageView btn_enter = (ImageView) convertView.findViewById(R.id.setting_enter_btn);
        SwitchCompat switchCompat = (SwitchCompat)convertView.findViewById(R.id.switch_btn);
        // The listener is removed before setChecked below, so binding row 0 never opens a dialog
        // by itself.
        switchCompat.setOnCheckedChangeListener(null);
        // Every view is reset to a default first because the row may be recycled from the other
        // position.
        tv_content.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.VISIBLE);
        switchCompat.setVisibility(View.GONE);
        btn_enter.setVisibility(View.VISIBLE);
        tv_line_empty.setVisibility(View.GONE);
        tv_description.setVisibility(View.GONE);

        switch (position){
            case 0:
                tv_content.setText(R.string.setting_turn_on_password_lock);
                btn_enter.setVisibility(View.GONE);
                switchCompat.setVisibility(View.VISIBLE);
                switchCompat.setChecked(AppSettings.hasPasswordLockWords(context));
                switchCompat.setOnCheckedChangeListener(switchListener);
                break;
            case 1:
                tv_content.setText(R.string.setting_password_change);
                // Without a stored password the change row's text is shown disabled.
                tv_content.setEnabled(AppSettings.hasPasswordLockWords(context));
                divider.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    public void showPasswordDialog(int mode) {

        // Removal and change need an existing password; without one no dialog opens.
        if(mode== 1 || mode== 0){
            if(!AppSettings.hasPasswordLockWords(context)){
                return;
            }
        }
        this.mode = mode;
        // A fresh layout per dialog replaces lockView, so lookups always hit the fields of the
        // dialog now showing.
        lockView = inflater.inflate(R.layout.app_lock, null);
        EditText et1 = (EditText) lockView.findViewById(R.id.pwd_et1);
        EditText et2 = (EditText) lockView.findViewById(R.id.pwd_et2);
        EditText et3 = (EditText) lockView.findViewById(R.id.pwd_et3);
        EditText et4 = (EditText) lockView.findViewById(R.id.pwd_et4);
        TextView textViewTitle = (TextView)lockView.findViewById(R.id.enter_password_tv);
        et1.setOnFocusChangeListener(this);
        et2.setOnFocusChangeListener(this);
        et3.setOnFocusChangeListener(this);
        et4.setOnFocusChangeListener(this);

        et1.addTextChangedListener(passwordWatcher);
        et2.addTextChangedListener(passwordWatcher);
        et3.addTextChangedListener(passwordWatcher);
        et4.addTextChangedListener(passwordWatcher);
        et1.setOnKeyListener(this);
        et2.setOnKeyListener(this);
        et3.setOnKeyListener(this);
        et4.setOnKeyListener(this);

        String titleStr = "";
        switch (mode){
            case 0:
                titleStr = context.getString(R.string.title_password_confirm);
                textViewTitle.setText(R.string.title_input_password);
                break;

            case 1://修改密码
                titleStr = context.getString(R.string.title_password_confirm);
                textViewTitle.setText(R.string.title_input_password);
                break;
            case 2:
                titleStr = context.getString(R.string.title_password_setting);
                textViewTitle.setText(R.string.tip_input_new_password);
                // Clearing it makes onPasswordEntered treat the next four characters as the first
                // entry.
                firstPassword = "";
                break;
        }

        DialogBuilder dialogBuilder = DialogBuilder.newBuilder(context);

        // The dismiss handler rebinds the rows, so after a successful removal the switch shows
        // off, and after a save it shows on.
        dialogBuilder.setTitle(titleStr).setView(lockView).setCancelable(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                notifyDataSetChanged();
            }
        });
        dialogBuilder.setNegativeButton(null);

        dialog = dialogBuilder.build();
        dialog.show();
        et1.requestFocus();
    }

    /**
     *密码输入状态监听*/
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored, so clearing fields with setText("") never advances focus or
            // submits.
            if(!s.toString().equals("")){
                // Each filled field passes focus to the next; when the fourth is filled, the full
                // entry is handled according to mode.
                if(((EditText)lockView.findViewById(R.id.pwd_et1)).isFocused()){
                    ((EditText)lockView.findViewById(R.id.pwd_et2)).requestFocus();
                }else if(((EditText)lockView.findViewById(R.id.pwd_et2)).isFocused()){
                    ((EditText)lockView.findViewById(R.id.pwd_et3)).requestFocus();
                }else if(((EditText)lockView.findViewById(R.id.pwd_et3)).isFocused()){
                    ((EditText)lockView.findViewById(R.id.pwd_et4)).requestFocus();
                }else if(((EditText)lockView.findViewById(R.id.pwd_et4)).isFocused()){
                    // Mode 2 collects and confirms, mode 1 verifies then reopens in mode 2, and
                    // mode 0 verifies then clears the stored value.
                    switch (mode){
                        case 2:
                            onPasswordEntered();
                            break;
                        case 1:
                            if(isPasswordCorrect()){
                                dialog.dismiss();
                                // Dismissing first and reopening in mode 2 gives a new layout and
                                // resets firstPassword.
                                showPasswordDialog(2);
                            }else{
                                ToastUtils.showToast(context,R.string.tip_inccorect_password);
                                ((EditText)lockView.findViewById(R.id.pwd_et1)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et2)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et3)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et4)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et1)).requestFocus();
                            }
                            break;
                        case 0:
                            if(isPasswordCorrect()){
                                dialog.dismiss();
                                // The stored value is overwritten with an empty string.
                                AppSettings.setPasswordLockWords(context, "");
                            }else{
                                ToastUtils.showToast(context,R.string.tip_inccorect_password);
                                ((EditText)lockView.findViewById(R.id.pwd_et1)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et2)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et3)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et4)).setText("");
                                ((EditText)lockView.findViewById(R.id.pwd_et1)).requestFocus();
                            }
                            break;
                    }

                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {
        }
    };

    @Override
    public void onFocusChange(View view, boolean b) {
        if(b){
            int viewID = view.getId();
            // The fields are recognized by comparing resource ids numerically against the range
            // pwd_et1 to pwd_et4.
            if(viewID>=R.id.pwd_et1 && viewID<=R.id.pwd_et4){
                EditText pwd_et = (EditText) lockView.findViewById(view.getId());
                // A field is emptied whenever it gains focus, so tapping back into a digit clears
                // it and focus moved by the watcher lands on an empty field.
                pwd_et.setText("");
            }
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Returning false leaves every key event to the default handling.
        return false;
    }

    //判断密码是否正确
    private boolean isPasswordCorrect(){

        EditText et1 = (EditText) lockView.findViewById(R.id.pwd_et1);
        EditText et2 = (EditText) lockView.findViewById(R.id.pwd_et2);
        EditText et3 = (EditText) lockView.findViewById(R.id.pwd_et3);
        EditText et4 = (EditText) lockView.findViewById(R.id.pwd_et4);

        // The fields are joined in order; for example "1", "2", "3", "4" gives "1234".
        String password = et1.getText().toString() + et2.getText().toString()
                + et3.getText().toString() + et4.getText().toString();
        String savedPassword = AppSettings.getPasswordLockWords(context);
        // The stored value was written through DateUtil.encode in onPasswordEntered, so the typed
        // entry is encoded the same way before comparing.
        if(savedPassword.equals(DateUtil.encode(password))){
            return true;
        }

        return false;
    }

    //完成密码输入
    private void onPasswordEntered(){
        EditText et1 = (EditText) lockView.findViewById(R.id.pwd_et1);
        EditText et2 = (EditText) lockView.findViewById(R.id.pwd_et2);
        EditText et3 = (EditText) lockView.findViewById(R.id.pwd_et3);
        EditText et4 = (EditText) lockView.findViewById(R.id.pwd_et4);

        TextView textViewTitle = (TextView)lockView.findViewById(R.id.enter_password_tv);

        // First pass: take the entry, clear the fields and ask for it again.
        if(TextUtils.isEmpty(firstPassword)){
            firstPassword = et1.getText().toString() + et2.getText().toString()
                    + et3.getText().toString() + et4.getText().toString();


            et1.setText("");
            et2.setText("");
            et3.setText("");
            et4.setText("");
            et1.requestFocus();

            // A field left empty makes the entry shorter than four, e.g. "12" + "" + "" + "4" has
            // length 3; it is discarded and the first step repeats.
            if(firstPassword.length()<4){
                firstPassword = "";
            }else{
                textViewTitle.setText(R.string.tip_confirm_password);
            }

        }else{
            confirmPassword = et1.getText().toString() + et2.getText().toString()
                    + et3.getText().toString() + et4.getText().toString();


            et1.setText("");
            et2.setText("");
            et3.setText("");
            et4.setText("");
            et1.requestFocus();

            // On a mismatch firstPassword is kept, so the next four characters are compared with
            // it again.
            if(!confirmPassword.equals(firstPassword)){
                ToastUtils.showToast(context, context.getString(R.string.tip_passwords_different));
            }else{
                dialog.dismiss();
                // Saves the encoded password and marks the app unlocked.
                AppSettings.setPasswordLockWords(context, DateUtil.encode(confirmPassword));
                AppSettings.setAppLocked(context,false);
                // Both entries are cleared so the next set-password run starts fresh.
                firstPassword = "";
                confirmPassword = "";

                ToastUtils.showToast(R.string.tip_set_successful);

            }
        }
    }
}

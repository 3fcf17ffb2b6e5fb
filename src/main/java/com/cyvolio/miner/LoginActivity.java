/*
 * Runs the account-and-password sign-in screen. It binds the input fields and buttons, then sends
 * credentials to XLUserUtil.userLogin in one of two ways: manualLogin sends what the user typed,
 * and autoLogin sends the account, encrypted password and check number kept in PreferenceHelper.
 * onCreate runs autoLogin when the saved flag is set. Each login reports back through the one
 * mLoginListener, whose error code picks the next step: success either opens MainActivity directly
 * or first runs queryWhite, and a failure unlocks the form with a popup, toast or retry label. The
 * shared mAutoLogin flag starts from preferences, is cleared by any text edit, and decides which
 * login path the confirm button takes.
 */
package com.cyvolio.miner;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.miner.api.DcdnRestClient;
import com.cyvolio.miner.api.callback.ResponseCallback;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.app.MinerApplication;
import com.cyvolio.miner.bean.Dcdn.DcdnQueryWhiteResp;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.DipPixelUtil;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.util.NetHelper;
import com.cyvolio.miner.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 账号密码登录
 */
public class LoginActivity extends BaseActivity {

    private EditText mAccountEditText;
    private EditText mPwdEditText;
    private Button mClearAccountBtn;
    private Button mClearPwdBtn;
    /**
     * Clickable layout that acts as the login button; setLogining turns its clickability off while
     * a request is pending.
     */
    private View mLoginOkLy;
    private TextView mLoginOkTv;
    /**
     * Error popup currently on screen, or null; dismissPopupWindow closes it before another one
     * replaces it.
     */
    private PopupWindow mPopupWindow = null;
    /**
     * Screen coordinates for the two error popups, computed on first show and reused after that.
     */
    private int[] mAccNotExistLoc = null;
    private int[] mPwdErrLoc = null;
    /**
     * Time in milliseconds of the last unconsumed back press, used for the press-twice-to-exit
     * check.
     */
    private long exitTime = 0;
    private XLOnUserListener mLoginListener;
    /**
     * Account of the attempt in progress; the success branch saves it to preferences.
     */
    private String mUserAccount;
    /**
     * True only while the fields hold untouched auto-filled credentials, so the confirm button
     * retries with the stored encrypted password instead of the typed text.
     */
    private boolean mAutoLogin = false;

    /**
     * Shared by both fields: it shows the bound clear button only while its field has text,
     * removes error tips, and marks the form as edited by the user.
     */
    private class LoginTextWatcher implements TextWatcher {
        Button mClearBtn;

        LoginTextWatcher(Button button) {
            mClearBtn = button;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Comparing by identity tells whether this watcher serves the password field; typing a
            // password hides the account's clear button.
            if (mClearBtn == mClearPwdBtn) {
                mClearAccountBtn.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            mClearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            cleanErrorTips();
            // Programmatic setText also lands here, so filling or clearing a field drops back to
            // manual login; autoLogin sets the flag again after it fills the fields.
            mAutoLogin = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("devlog", "LoginActivity created");
        mAutoLogin = PreferenceHelper.getInstance().getBoolean(Const.USER_AUTO_LOGIN, false);
        // bindingUI and bindingEvent must run before autoLogin, because autoLogin writes into the
        // fields and passes mLoginListener, which bindingEvent creates.
        bindingUI();
        bindingEvent();
        if (mAutoLogin) {
            autoLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("devlog", "LoginActivity destoryed");
    }

    /**
     * A back press more than 2000 ms after the previous one only shows a toast and records the
     * time, and a second press inside that window finishes. Trace: press at 10000 gives 10000 − 0
     * > 2000, so toast; press at 11500 gives 1500, so finish. Returning true consumes the key so
     * the default back handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(LoginActivity.this, "再按一次退出迅雷矿机", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Must run before bindingEvent, whose listeners dereference these fields.
     */
    private void bindingUI() {
        setContentView(R.layout.activity_login);

        mAccountEditText = (EditText) findViewById(R.id.textview_login_user_name);
        mPwdEditText = (EditText) findViewById(R.id.textview_login_user_pwd);
        mClearAccountBtn = (Button) findViewById(R.id.clearBtn1);
        mClearPwdBtn = (Button) findViewById(R.id.clearBtn2);
        mLoginOkLy = findViewById(R.id.login_ok_layout);
        mLoginOkTv = (TextView) findViewById(R.id.button_login_ok);
    }

    private void bindingEvent() {
        mAccountEditText.addTextChangedListener(new LoginTextWatcher(mClearAccountBtn));
        // Gaining focus closes any error popup and swaps in the highlighted left icon; losing
        // focus hides the clear button and restores the plain icon.
        mAccountEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int rid;
                if (hasFocus) {
                    dismissPopupWindow();
                    mClearAccountBtn.setVisibility(mAccountEditText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                    mClearPwdBtn.setVisibility(View.INVISIBLE);
                    rid = R.drawable.login_user_hover;
                } else {
                    mClearAccountBtn.setVisibility(View.INVISIBLE);
                    rid = R.drawable.login_user;
                }
                Drawable leftImg = getResources().getDrawable(rid);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set from its minimum size.
                leftImg.setBounds(0, 0, leftImg.getMinimumWidth(), leftImg.getMinimumHeight());
                mAccountEditText.setCompoundDrawables(leftImg, null, null, null);
            }
        });
        mAccountEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanErrorTips();
                mAccountEditText.requestFocus();
            }
        });
        mPwdEditText.addTextChangedListener(new LoginTextWatcher(mClearPwdBtn));
        mPwdEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int rid;
                if (hasFocus) {
                    dismissPopupWindow();
                    mClearPwdBtn.setVisibility(mPwdEditText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                    rid = R.drawable.login_password_hover;
                } else {
                    mClearPwdBtn.setVisibility(View.INVISIBLE);
                    rid = R.drawable.login_password;
                }

                Drawable leftImg = getResources().getDrawable(rid);
                leftImg.setBounds(0, 0, leftImg.getMinimumWidth(), leftImg.getMinimumHeight());
                mPwdEditText.setCompoundDrawables(leftImg, null, null, null);
            }
        });

        mPwdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
                    mPwdEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // 覆盖上面的监听：完成时直接登录
        mPwdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is reported for a hardware Enter key, so Enter also submits.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    manualLogin();
                    return true;
                }
                return false;
            }
        });

        mPwdEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanErrorTips();
                mPwdEditText.requestFocus();
            }
        });
        // setText("") fires the watcher, which hides the clear button and resets mAutoLogin; focus
        // and the keyboard are then restored for retyping.
        mClearAccountBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountEditText.setText("");
                mAccountEditText.requestFocus();
                showInputMethod(mAccountEditText);
            }
        });
        mClearPwdBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdEditText.setText("");
                mPwdEditText.requestFocus();
                showInputMethod(mPwdEditText);
            }
        });

        mLoginOkLy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the path by mAutoLogin, so a retry after a failed auto-login keeps using
                // the stored encrypted password until the user edits a field.
                if (mAutoLogin) {
                    autoLogin();
                } else {
                    manualLogin();
                }
            }
        });

        // Single callback for both login paths; its error code decides the next step: 0 is
        // success, 2 and 3 reopen the form with an error popup, 6 and 7 show the locked toast, and
        // any other code is treated as a network failure.
        mLoginListener = new XLOnUserListener() {
            @Override
            public boolean onUserLogin(int errorCode, XLUserInfo userInfo, Object userdata, String errorDesc) {
                Log.i(TAG, "xunlei onUserLogin errorCode:" + errorCode);
                switch (errorCode) {
                    case 0: {
                        // Login info is stored before the plaintext slot is cleared, because later
                        // auto-logins rely on the encrypted copy.
                        LoginHelper.getInstance().storeLoginInfo();
                        PreferenceHelper.getInstance().setString(Const.USER_ACCOUNT, mUserAccount);
                        // 不保存明文密码（清掉旧版本存下的）：自动登录和网页登录用storeLoginInfo保存的加密密码
                        PreferenceHelper.getInstance().setString(Const.USER_PASSWD, null);

                        //是否保持登录
                        XLUserUtil.getInstance().setKeepAlive(true, -1);
                        //登录态
                        setLogining(false, true, false);
                        dismissPopupWindow();
                        // With no stored node type, the whitelist check runs first, starting with
                        // the red type; otherwise the stored type is reused and the app goes
                        // straight to MainActivity.
                        int userDcdnType = PreferenceHelper.getInstance().getInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);
                        if (userDcdnType == Const.DCDN_TYPE_UNKNOWN) {
                            queryWhite(Const.DCDN_TYPE_RED);
                        } else {
                            // Closes the waiting dialog opened by setLogining(true, ...); on the
                            // queryWhite path its callbacks close the dialog instead.
                            dismissWaitingDialog();
                            startMainActivity();
                        }
                        break;
                    }
                    case 2: {
                        // 账号不存在
                        dismissWaitingDialog();
                        // Clears the logging-in state without the retry label, so the button reads
                        // as a plain login again.
                        setLogining(false, false, false);
                        mAccountEditText.requestFocus();
                        showAccountNotExistPop();
                        break;
                    }
                    case 3: {
                        // 密码错误
                        dismissWaitingDialog();
                        setLogining(false, false, false);
                        mPwdEditText.requestFocus();
                        showPasswordErrorPop();
                        break;
                    }
                    case 6:
                    case 7: {
                        dismissWaitingDialog();
                        // The retry label is used for locked accounts and for unrecognised codes.
                        setLogining(false, false, true);
                        showAccountLockedTip();
                        mPwdEditText.requestFocus();
                        break;
                    }
                    default: {
                        dismissWaitingDialog();
                        setLogining(false, false, true);
                        showNetworkFailedTip();
                        mPwdEditText.requestFocus();
                        // Only the default branch reopens the keyboard, for an immediate retry.
                        showSoftInput();
                        break;
                    }
                }
                return true;
            }
        };

    }

    private void jump2Register() {
        Toast.makeText(this, "建设中，别点了", Toast.LENGTH_SHORT).show();
    }

    /**
     * Both fields are trimmed and checked account first, so an all-space account such as "  "
     * shows only the account-empty hint and leaves the password unchecked. mUserAccount is set
     * even when validation fails.
     */
    private void manualLogin() {
        cleanErrorTips();
        Log.d(TAG, "manual login");
        mUserAccount = mAccountEditText.getText().toString().trim();
        String userPwd = mPwdEditText.getText().toString().trim();

        if (TextUtils.isEmpty(mUserAccount)) {
            showAccountEmptyTip();
        } else if (TextUtils.isEmpty(userPwd)) {
            showPasswordEmptyTip();
        } else {
            // The keyboard is hidden before the network check, so the offline toast is not
            // covered.
            hideSoftInput();
            if (!NetHelper.isNetworkAvalable(this)) {
                showNetworkFailedTip();
            } else {
                // The plaintext password goes with empty strings for the last three text
                // arguments, while autoLogin fills one of them with the stored check number.
                XLUserUtil.getInstance().userLogin(mUserAccount,
                        false,
                        userPwd,
                        "", "", "", mLoginListener, null);
                // Locks the form and opens the waiting dialog right after the request is sent; the
                // listener undoes this.
                setLogining(true, false, false);
            }
        }
    }

    /**
     * Fills the form from stored credentials and logs in with the encrypted password. Nothing is
     * sent unless the encrypted password and check number are both stored.
     */
    private void autoLogin() {
        cleanErrorTips();

        //登录
        String userAccount = PreferenceHelper.getInstance().getString(Const.USER_ACCOUNT, "");
        String encryptedPasswd = PreferenceHelper.getInstance().getString(Const.USER_ENCRYTED_PASSWD, null);
        String passwordCheckNum = PreferenceHelper.getInstance().getString(Const.PWD_CHECK_NUM, null);
        // The plaintext slot is only written into the field for display; the success branch stores
        // null there.
        String userPasswd = PreferenceHelper.getInstance().getString(Const.USER_PASSWD, null);

        if (userAccount != null && encryptedPasswd != null && passwordCheckNum != null) {
            mUserAccount = userAccount;
            mAccountEditText.setText(mUserAccount);
            mPwdEditText.setText(userPasswd);
            // 填入的账号不算用户的修改：重试仍用保存的加密密码
            mAutoLogin = true;
            if (!NetHelper.isNetworkAvalable(this)) {
                showNetworkFailedTip();
            } else {
                // Sends the encrypted password with its check number instead of plaintext.
                XLUserUtil.getInstance().userLogin(mUserAccount,
                        false,
                        encryptedPasswd,
                        passwordCheckNum,
                        null, null, mLoginListener, null);
                setLogining(true, false, false);
                Log.d(TAG, "auto login");
            }
        }
    }

    /**
     * Sets one of three form states. When logining is true, it locks both fields, greys them and
     * opens the waiting dialog. On success it only changes the button label, leaving the fields
     * locked while the app moves on. On failure it unlocks the form and labels the button retry or
     * login by the third flag.
     */
    public void setLogining(boolean logining, boolean isSuccess, boolean needShowRetryText) {
        if (logining) {
            mClearAccountBtn.setVisibility(View.INVISIBLE);
            mClearPwdBtn.setVisibility(View.INVISIBLE);
            mLoginOkLy.setClickable(false);
            mLoginOkTv.setText(R.string.logining);
            mAccountEditText.setTextColor(Color.GRAY);
            mAccountEditText.setFocusable(false);
            mAccountEditText.setEnabled(false);
            mPwdEditText.setTextColor(Color.GRAY);
            mPwdEditText.setFocusable(false);
            mPwdEditText.setEnabled(false);

            showWaitingDialog(R.string.logining);
        } else {
            if (isSuccess) {
                mLoginOkTv.setText(R.string.logined);
            } else {
                mLoginOkLy.setClickable(true);
                mLoginOkTv.setText(needShowRetryText ? R.string.retry : R.string.login);
                mAccountEditText.setTextColor(Color.BLACK);
                mAccountEditText.setEnabled(true);
                // setFocusableInTouchMode(true) also makes the view focusable again, undoing
                // setFocusable(false) from the locked state.
                mAccountEditText.setFocusableInTouchMode(true);
                // 40 dp right padding is the width used whenever a clear button may show;
                // cleanErrorTips uses 35 dp.
                mAccountEditText.setPadding(0, 0, DipPixelUtil.dip2px(this, 40), 0);
                mPwdEditText.setTextColor(Color.BLACK);
                mPwdEditText.setEnabled(true);
                mPwdEditText.setFocusableInTouchMode(true);
                mPwdEditText.setPadding(0, 0, DipPixelUtil.dip2px(this, 40), 0);
            }

        }
    }

    private void getLogoURL() {
        List<XLUserInfo.USERINFOKEY> infoKeyList = new ArrayList<XLUserInfo.USERINFOKEY>();
        infoKeyList.add(XLUserInfo.USERINFOKEY.ImgURL);
        XLUserUtil.getInstance().getUserInfo(infoKeyList, new XLOnUserListener() {
            @Override
            public boolean onUserInfoCatched(int errorCode, List<XLUserInfo.USERINFOKEY> catchedInfoList, XLUserInfo userInfo, Object userdata) {
                if (errorCode == 0) {
                    PreferenceHelper.getInstance().setString(Const.IMG_URL, userInfo.getStringValue(XLUserInfo.USERINFOKEY.ImgURL));
                } else {
                    Log.w(TAG, errorCode + "获取logo图片失败");
                }
                return true;
            }
        }, null);
    }

    /**
     * Checks whether the account is whitelisted for a node type, trying red first and then blue.
     * Trace: red gives isWhite 0, so the method calls itself with blue; blue gives 1, so blue is
     * stored and MainActivity opens. If blue also gives 0, the type goes back to unknown and
     * auto-login is switched off.
     */
    private void queryWhite(final int dcdnType) {
        showWaitingDialog(R.string.query_is_white);
        DcdnRestClient.queryWhite(dcdnType, new ResponseCallback<DcdnQueryWhiteResp>(MinerApplication.getInstance()) {
            @Override
            public void onSuccess(JSONObject responseBody, DcdnQueryWhiteResp dcdnQueryWhiteResp) {
                if (dcdnQueryWhiteResp.getIsWhite() == 1) {
                    dismissWaitingDialog();
                    // The type that passed is stored, so the next successful login skips the
                    // whitelist query.
                    PreferenceHelper.getInstance().setInt(Const.USER_DCDN_TYPE, dcdnType);
                    startMainActivity();
                } else if (dcdnType == Const.DCDN_TYPE_BLUE) {
                    dismissWaitingDialog();
                    PreferenceHelper.getInstance().setInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);
                    // Turning off auto-login means the next launch shows the form instead of
                    // retrying the stored credentials.
                    PreferenceHelper.getInstance().setBoolean(Const.USER_AUTO_LOGIN, false);
                    showToast(R.string.query_white_isnot);
                    setLogining(false, false, false);
                } else {
                    queryWhite(Const.DCDN_TYPE_BLUE);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // All three failure overloads close the dialog, show the same toast and unlock the
                // form with the retry label.
                super.onFailure(statusCode, throwable);
                Log.e(TAG, "onFailure with status code: " + statusCode + "\nerror: " + throwable.getMessage());
                dismissWaitingDialog();
                showToast(R.string.query_white_failed);
                setLogining(false, false, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissWaitingDialog();
                showToast(R.string.query_white_failed);
                setLogining(false, false, true);
                Log.e(TAG, "onFailure with status code: " + statusCode + "\nresponseString: " + responseString + "\nerror: " + throwable.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissWaitingDialog();
                showToast(R.string.query_white_failed);
                setLogining(false, false, true);
                Log.e(TAG, "onFailure3 with status code: " + statusCode + "\nerror: " + throwable.getMessage());
            }
        });
    }

    /**
     * Removes every error marker: closes the popup, restores the grey default hints and sets the
     * right padding back to 35 dp.
     */
    private void cleanErrorTips() {
        dismissPopupWindow();
        mAccountEditText.setHintTextColor(Color.parseColor("#888888"));
        mAccountEditText.setHint(R.string.user_account_edit_hint);
        mAccountEditText.setPadding(0, 0, DipPixelUtil.dip2px(this, 35), 0);
        mPwdEditText.setHintTextColor(Color.parseColor("#888888"));
        mPwdEditText.setHint(R.string.user_password_edit_hint);
        mPwdEditText.setPadding(0, 0, DipPixelUtil.dip2px(this, 35), 0);
    }

    /**
     * Returns the window position of the shared edit layout, raised by 12 dp. Example: if dip2px
     * gives 24 pixels for 12 dp and the layout's top is at y = 600, the popup goes at y = 576.
     */
    private int[] getAccountErrPopupLoc() {
        int[] ret = new int[2];
        int deltaY = -DipPixelUtil.dip2px(this, 12);

        LinearLayout editLy = (LinearLayout) findViewById(R.id.login_edit_layout);
        editLy.getLocationInWindow(ret);
        ret[1] += deltaY;
        return ret;
    }

    private int[] getPwdErrPopupLoc() {
        LinearLayout editLy = (LinearLayout) findViewById(R.id.login_edit_layout);
        int[] ret = getAccountErrPopupLoc();
        // Moves the anchor down by half the edit layout's height. Example: height 200 from y = 576
        // gives y = 676.
        ret[1] += editLy.getHeight() / 2;
        return ret;
    }

    private void showAccountNotExistPop() {
        dismissPopupWindow();
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.login_error_tip, null);
        TextView tv = (TextView) v.findViewById(R.id.tip);
        tv.setText(R.string.user_account_not_exist);

        // Computed only on first use, so the layout must already be laid out then; later popups
        // reuse the cached point.
        if (mAccNotExistLoc == null) {
            mAccNotExistLoc = getAccountErrPopupLoc();
        }
        // Passing false for focusable keeps focus and the keyboard on the edit text while the tip
        // shows.
        mPopupWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(mAccountEditText, Gravity.LEFT | Gravity.TOP, mAccNotExistLoc[0], mAccNotExistLoc[1]);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // The account's clear button is made visible with matching padding, so the wrong account
        // can be wiped in one tap.
        mAccountEditText.setPadding(0, 0, DipPixelUtil.dip2px(this, 40), 0);
        mClearAccountBtn.setVisibility(View.VISIBLE);
        mClearPwdBtn.setVisibility(View.INVISIBLE);
    }

    private void showPasswordErrorPop() {
        dismissPopupWindow();
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.login_error_tip, null);
        TextView tv = (TextView) v.findViewById(R.id.tip);
        tv.setText(R.string.user_account_passwd_error);

        if (mPwdErrLoc == null) {
            mPwdErrLoc = getPwdErrPopupLoc();
        }
        mPopupWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(mPwdEditText, Gravity.LEFT | Gravity.TOP, mPwdErrLoc[0], mPwdErrLoc[1]);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPwdEditText.setPadding(0, 0, DipPixelUtil.dip2px(this, 40), 0);

    }

    private void showNetworkFailedTip() {
        Toast.makeText(this, R.string.network_failed, Toast.LENGTH_SHORT).show();
    }

    private void showAccountEmptyTip() {
        // setText runs first, so the cleanErrorTips it triggers through the watcher resets the
        // hint before the red hint is applied. Clearing also removes the spaces that trimming
        // treated as empty.
        mAccountEditText.setText("");
        mAccountEditText.setHintTextColor(Color.parseColor("#e36767"));
        mAccountEditText.setHint(R.string.user_account_edit_empty_hint);
        mAccountEditText.requestFocus();
    }

    private void showAccountLockedTip() {
        showToast(R.string.user_account_locked);
    }

    private void showPasswordEmptyTip() {
        mPwdEditText.setText("");
        mPwdEditText.setHintTextColor(Color.parseColor("#e36767"));
        mPwdEditText.setHint(R.string.user_password_edit_empty_hint);
        mPwdEditText.requestFocus();
    }

    /**
     * Hides the keyboard through each field's window token.
     */
    public void hideSoftInput() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mAccountEditText.getWindowToken(), 0);
        im.hideSoftInputFromWindow(mPwdEditText.getWindowToken(), 0);
    }

    private void showSoftInput() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Toggles rather than shows, so the keyboard's state after this call depends on its state
        // before it.
        im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showInputMethod(View view) {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Exceptions from isShowing or dismiss are caught and printed; in that case the field keeps
     * its old reference.
     */
    private void dismissPopupWindow() {
        if (mPopupWindow != null) {
            try {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                mPopupWindow = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent();
        // The extra tells MainActivity that no new login is needed, and finish removes this screen
        // so back does not return to it.
        intent.putExtra("need_login", false);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

}

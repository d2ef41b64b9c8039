/*
 * Runs a login screen: it reads a user name and password, asks the application's token service for
 * a cloud token, and turns the numeric reply into a failed or a logged-in state. Replies come back
 * either as LOGIN_ID messages on mHandler or through the listener set on GeneralLogIn, and both
 * paths end in login(). login() restores the controls and, on success, points the reader's
 * document path at the account's folders and reinitialises user data and books. Other components
 * can start a login without a click through the static StartLogin, which posts to the handler
 * stored by the last fragment whose view was created.
 */
package com.drarorel.android.agencylibrary.my;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.DimenUtils;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajreader.ReaderExLib;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.util.MessageHolder;
import com.drarorel.android.utils.log.MyLog;

public class LogInFragment extends Fragment implements View.OnClickListener {

    private String TAG = getClass().getSimpleName();

    /**
     * Lets the host react to the btn_log_on text button; onClick calls it only when a listener has
     * been set.
     */
    public interface OnLogInFragmentListener{
        void OnLogOnClick();
    }

    /**
     * Receives LOGIN_SUCCESS from loggedin(); if it is never set, a successful login is not
     * reported outward.
     */
    public void setHandler(Handler handler) {
        this.mHandleractivity = handler;
    }

    /**
     * Values for mViewStatusId; refreshView acts only on LOGINING.
     */
    public static final int NO_LOGIN = 0;
    public static final int LOGINING = 1;       //正在登录
    public static final int SYNC_SETUP = 2;
    public static final int LOGIN_SUCCESS = 10;
    /**
     * The what code for token replies, with the result in arg1; it shares the value 0 with
     * NO_LOGIN but is a message code, not a view state.
     */
    public static final int LOGIN_ID = 0;
    /**
     * Posted to msHandler by the static StartLogin so that the login runs on this fragment's
     * handler.
     */
    public static final int START_LOGIN = 5;

    public static final int JOURNAL_SUBSCRIBE_MANAGER = 11;
    public static final int SEARCH_SUBSCRIBE_MANAGER = 12;
    public static final int SETUP = 13;
    public static final int SIGN_IN = 14;
    public static final int LOGIN_FAILED = 15;
    public static final int ORG_ACCOUNT = 16;

    public static final int MANUAL_SYNC_RESULT = 17;

    /**
     * Holds the mHandler of the last fragment that ran init(), and stays null until one has, so
     * the static StartLogin needs a created view first.
     */
    public static Handler msHandler = null;
    /**
     * Static, so every instance reads and writes the same account object; onClick writes the
     * credentials to it and login() writes the status.
     */
    private static MyCnkiAccount msAccount = null;

    private GeneralLogIn mGeneralLogIn;
    /**
     * Set only by a button login and cleared when its reply is handled; a failed reply shows a
     * dialog only while it is true.
     */
    private boolean mDoShowDialog = false;
    /**
     * Set by the static StartLogin, but it reaches GeneralLogIn only when init() runs, so a later
     * StartLogin call does not change GeneralLogIn's handler.
     */
    private static Handler loginHandler = null;
    private ImageView mBack;
    private Button mBtnlogin;
    private TextView mBtnlogon;
    private View mRootView;
    private EditText mUername;
    private EditText mPassword;
    /**
     * Static, so the view state outlives a single fragment instance.
     */
    private static int mViewStatusId = 0;
    private Context mContext;
    private Handler mHandleractivity;
    public static int loginBackMsg = 0;
    /**
     * Static, so the show/hide choice is shared by all instances.
     */
    private static boolean mPwdShow = false;
    private OnLogInFragmentListener mOnLogInFragmentListener;

    public void setOnLogInFragmentListener(OnLogInFragmentListener lis) {
        mOnLogInFragmentListener = lis;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.me_log_in, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init();
        initView();
    }

    /**
     * Reuses an existing GeneralLogIn but reinitialises it and replaces its listener each time the
     * view is created.
     */
    private void init() {
        mContext = getActivity();
        if (mGeneralLogIn == null) {
            mGeneralLogIn = new GeneralLogIn();
        }
        mGeneralLogIn.init();
        mGeneralLogIn.setLogInListener(new MyUserLogListener());

        // A newer fragment overwrites this, so static StartLogin calls go to the most recently
        // created view.
        msHandler = this.mHandler;
        mGeneralLogIn.setHandler(loginHandler);

        msAccount = AgencyLibraryApplication.GetMyCnkiAccount();
    }

    private void initView() {

        mBtnlogon = (TextView) mRootView.findViewById(R.id.btn_log_on);
        mBtnlogon.setOnClickListener(this);

        //用户名和密码
        mUername= (EditText) mRootView.findViewById(R.id.user_name_text);
        mPassword = (EditText) mRootView.findViewById(R.id.user_pwd_text);
        mBtnlogin = (Button) mRootView.findViewById(R.id.me_log_in_btn_login);
        mBtnlogin.setOnClickListener(this);
        mBack = (ImageView) mRootView.findViewById(R.id.me_log_in_back);
        mBack.setOnClickListener(this);

        /**
         * 用户名输入事件回调
         */
        Drawable mRightLogin = LogInFragment.this.getResources().getDrawable(R.mipmap.delete);
        // setCompoundDrawables uses the bounds already on the drawable, so they must be set first
        // or the icon is not drawn; here it is 20dp square.
        mRightLogin.setBounds(0, 0, DimenUtils.dip2px(getActivity(), 20), DimenUtils.dip2px(getActivity(), 20));// 设置边界，CompoundDrawable的顺序:
                                                                       // left,top,right,bottom
        mUername.setCompoundDrawables(null, null, mRightLogin, null);// 设置输入框右边的图标为那个X
        mUername.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = mUername.getCompoundDrawables()[2];
                // 如果右边没有图片，不再处理
                if (drawable == null) {
                    return false;
                }
                // 如果不是抬起事件，不再处理
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Hit test on the right edge: with width 600, right padding 20 and an icon 60
                // wide, only a touch whose x is above 520 clears the text.
                if (event.getX() > mUername.getWidth() - mUername.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {
                    mUername.setText("");
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        /**
         *登录密码输入事件回调
         */
        final Drawable mHidePwd = getActivity().getResources().getDrawable(
                R.mipmap.hide_pwd);
        mHidePwd.setBounds(0, 0, DimenUtils.dip2px(getActivity(), 20), DimenUtils.dip2px(getActivity(), 20));// 设置边界，CompoundDrawable的顺序:
                                                                     // left,top,right,bottom
        final Drawable mShowPwd = getResources().getDrawable(R.mipmap.show_pwd);
        mShowPwd.setBounds(0, 0, DimenUtils.dip2px(getActivity(), 20), DimenUtils.dip2px(getActivity(), 20));
        mPassword.setCompoundDrawables(null, null, mHidePwd, null);// 设置输入框右边的图标为隐藏密码图标
        mPassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = mPassword.getCompoundDrawables()[2];
                // 如果右边没有图片，不再处理
                if (drawable == null) {
                    return false;
                }
                // 如果不是抬起事件，不再处理
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                if (event.getX() > mPassword.getWidth() - mPassword.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {
                    // Flipping the static flag keeps the input type and the icon in step on the
                    // next toggle.
                    mPwdShow = !mPwdShow;

                    // Both modes combine their password variation with the text class.
                    mPassword.setInputType((mPwdShow ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            | InputType.TYPE_CLASS_TEXT);

                    mPassword.setCompoundDrawables(null, null, mPwdShow ? mShowPwd : mHidePwd, null);
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.me_log_in_back:
                getActivity().finish();
                break;
            case R.id.me_log_in_btn_login:
                String userNameStr = mUername.getEditableText().toString();
                String pwdStr = mPassword.getEditableText().toString();
                // Both fields must be non-empty; when both are empty the dialog names the user
                // name first.
                if(!userNameStr.isEmpty()&&!pwdStr.isEmpty()){
                    msAccount.setUserName(userNameStr);
                    msAccount.setUserPwd(pwdStr);
                    // Uses GeneralLogIn's handler instead of mHandler, so this reply is delivered
                    // through GeneralLogIn rather than handleMessage.
                    AgencyLibraryApplication.GetCnkiToken().startGetUserTokenCloud(msAccount,
                            AgencyLibraryApplication.GetSyncUtility(), mGeneralLogIn.getHandler(), LOGIN_ID);

                    view.setEnabled(false);

                    mUername.setEnabled(false);
                    mPassword.setEnabled(false);

                    ((Button) view).setText(getResources().getString(R.string.text_logining));
                    view.setEnabled(false);

                    // LOGINING makes refreshView also disable the log-on button, and mDoShowDialog
                    // makes a failed reply show a dialog.
                    mViewStatusId = LogInFragment.LOGINING; //正在登录
                    mDoShowDialog = true;
                }else{
                    new AlertDialog.Builder(mContext).setTitle(R.string.text_prompt).
                            setMessage(userNameStr.isEmpty() ? R.string.text_username_cannot_empty : R.string.text_password_empty).
                            setIcon(R.mipmap.reader).
                            setPositiveButton(R.string.text_ok, null).
                            create().show();
                    // Returns before refreshView so the controls stay enabled after an empty-field
                    // prompt.
                    return;
                }
                refreshView();
                break;
            case R.id.btn_log_on:
                if(mOnLogInFragmentListener!=null){
                    mOnLogInFragmentListener.OnLogOnClick();
                }
                break;
            default:
                break;
        }

    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_LOGIN:
                    StartLogin();
                    break;
                case LOGIN_ID:
                    // login() treats arg1 0 as failure and 2 as success; the case then falls into
                    // default, which only breaks.
                    login(msg.arg1);
                default:
                    break;
            }
        }
    };

    private class MyUserLogListener implements GeneralLogIn.UserLogListener{

        @Override
        public void afterLogIn(int result) {
           login(result);
        }
    }

    private void loggedin() {
        if (mHandleractivity != null) {
            Message msg = mHandleractivity.obtainMessage();
            msg.what = LOGIN_SUCCESS;
            mHandleractivity.sendMessage(msg);
        }
    }

    /**
     * Needs msHandler to be set by init() first; otherwise the send below fails on null.
     */
    public static void StartLogin(Handler handler, int backmsg) {
        loginHandler = handler;
        loginBackMsg = backmsg;
        msHandler.sendEmptyMessage(START_LOGIN);
    }

    /**
     * 登陆
     */
    private void login(int result) {
        // Runs for every result; values other than 0 and 2 only restore the controls and leave the
        // account and view state as they were.
        mBtnlogin.setEnabled(true);
        mUername.setEnabled(true);
        mPassword.setEnabled(true);
        mBtnlogon.setEnabled(true);
        // mContext is kept, as a reply may come after the fragment left its activity.
        mBtnlogin.setText(mContext.getResources().getString(R.string.text_login));
        switch (result) {
            case 0: // 登录失败
                msAccount.setStatus(0);
                // For an auto-login account a failed reply still sets up the account's folders,
                // document path, user data and books, the same steps as a success but without
                // marking the account logged in.
                if (msAccount.isAutoLogin()) {
                    mViewStatusId = LOGIN_FAILED;
                    msAccount.getUserDir();
                    ReaderExLib.SetSysMetrics("DocumentPath",msAccount.getUserDocumentsDir());
                    UserData.initial(msAccount);
                    MyBook.GetBooksManager().initial(msAccount);
                    MyBook.GetCnkiArticlesDownloadManager().clearDownloadList();
                    MyBook.InitView();
                }else
                    mViewStatusId = NO_LOGIN;
                // isAdded guards getResources, which needs an attached fragment; background logins
                // leave mDoShowDialog false, so they show no dialog.
                if(mDoShowDialog && isAdded()) {
                    String msg = getResources().getString(R.string.text_login_failed) + "("+ getLoginErrorMsg() + ")";
                    mDoShowDialog = false;
                    new AlertDialog.Builder(mContext).setTitle(R.string.text_prompt).
                            setMessage(msg).
                            setIcon(R.mipmap.reader).
                            setPositiveButton(R.string.text_ok, null).
                            create().show();
                }
                break;
            case 2: // 登录成功
                msAccount.setStatus(2);

                // The account's folders are resolved before the document path is given to the
                // reader and before user data and books are initialised for this account.
                msAccount.getUserDir();
                msAccount.setLoginSaveStatus(1);
                ReaderExLib.SetSysMetrics("DocumentPath",msAccount.getUserDocumentsDir());
                MyLog.v(TAG, msAccount.getUserDocumentsDir());
                UserData.initial(msAccount);
                MyBook.GetBooksManager().initial(msAccount);
                MyBook.GetCnkiArticlesDownloadManager().clearDownloadList();
                MyBook.InitView();
                // Auto-sync starts only when the sync utility reports it as enabled.
                if (AgencyLibraryApplication.GetSyncUtility().getAutoSyncStatus()) {
                    AgencyLibraryApplication.GetSyncUtility().doAutoSyncAll(null, 0);
                }

                // Either branch leaves mDoShowDialog false.
                if (msAccount.isAutoLogin() && !mDoShowDialog) {
                } else {
                    mDoShowDialog = false;
                }
                mViewStatusId = LOGIN_SUCCESS;
                // refreshView changes nothing for LOGIN_SUCCESS, since the controls were already
                // re-enabled above; loggedin then notifies the activity handler.
                refreshView();
                loggedin();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the sync utility's last login error code to a string; an unmapped code (id 0), such as
     * 101, is shown as the digits "101" inside the failure message's parentheses.
     */
    private String  getLoginErrorMsg(){
        int eCode = AgencyLibraryApplication.GetSyncUtility().getLoginErrorCode();
        int msgId = MessageHolder.getLoginErrorMsgId(eCode);
        String msg = msgId != 0 ? getResources().getString(msgId): String.format("%d", eCode);
        return msg;
    }

    /**
     * Only LOGINING changes the view here, disabling all four controls; every other state leaves
     * them as they are.
     */
    private void refreshView() {
        switch (mViewStatusId) {
            case LOGINING:
                mUername.setEnabled(false);
                mPassword.setEnabled(false);
                mBtnlogin.setEnabled(false);
                mBtnlogon.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Background login: it starts the sync thread, then requests a token with the credentials
     * already stored on msAccount, and the reply arrives on mHandler as LOGIN_ID with the result
     * in arg1.
     */
    private void StartLogin() {
        AgencyLibraryApplication.GetMyCnkiAccount();
        AgencyLibraryApplication.GetSyncUtility().startSyncThread();
        AgencyLibraryApplication.GetCnkiToken().startGetUserTokenCloud(msAccount,
                AgencyLibraryApplication.GetSyncUtility(), mHandler, LOGIN_ID);
    }



}

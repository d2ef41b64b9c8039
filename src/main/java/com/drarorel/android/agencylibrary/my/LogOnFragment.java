/*
 * Runs a sign-up form in a support Fragment that collects a user name, a password typed twice and
 * an email address. The user name is checked locally when it loses focus and then sent to
 * CnkiToken.UserManagerThread for an existence check, whose answer comes back through mHandler.
 * Tapping the sign-up button checks every field again, verifies network access and starts an
 * asynchronous registration. The reply re-enables the form and, on success, tells the
 * LogOnViewListener to dismiss. The flags mUserNameOk and mPasswordOk carry validation state
 * between the text watchers, the handler and the click handler.
 */
package com.drarorel.android.agencylibrary.my;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.DimenUtils;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.server.CnkiToken;
import com.drarorel.android.util.GeneralUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Serves as its own click and focus-change listener, so onClick and onFocusChange dispatch on the
 * view id.
 */
public class LogOnFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

	public interface LogOnViewListener {
		void dismiss(DISMISSS result);
	}
	
	public enum DISMISSS {
		GOBACK, LOGONSUCCESS
	}


	/**
	 * Receives GOBACK when the back icon is tapped and LOGONSUCCESS after a successful
	 * registration; it must be set through setLogInLis before the back icon is tapped, because
	 * onClick calls it without a null check.
	 */
	private LogOnViewListener mLogOnLis;

	/**
	 * Returns the name captured at the last user-name focus loss or sign-up tap, or null before
	 * either has happened.
	 */
	public String getUserName() {
		return sUserName;
	}

	public String getUserPwd() {
		return sPassWord;
	}

	private static final int CHECK_USERNAME_MSG = 0;
	private static final int REGISTER_USER_MSG = 1;

	private Context mContext;

	private View mRootView;
	private ImageView mBtnBack;
	private Button mLogOnBtn;
	private ImageView mCheckView;
	private EditText mUserName;
	private TextView mHaveRead;
	private EditText mUserPwd;
	private EditText mUserPwdConfirm;
	private EditText mUserEmail;

	/**
	 * sUserName, sPassWord and sEmail hold field text captured at focus loss or on the sign-up
	 * tap, not live text.
	 */
	private String sUserName;
	/**
	 * Records the name sent for the server check, so the reply can be filed under that name in
	 * existedNames or canUsedNames.
	 */
	private String sLastUserName;
	private String sPassWord;
	private String sEmail;

	/**
	 * Starts true to match the checked icon and the enabled button that initView sets up.
	 */
	private boolean mChecked = true;
	/**
	 * Set true only by a server reply saying the name is free, and reset by any edit to the name
	 * field.
	 */
	private boolean mUserNameOk = false;
	private boolean mPasswordOk = false;
	/**
	 * Names the server reported as taken; checkUserName rejects them without asking the server
	 * again.
	 */
	private Set<String> existedNames = new HashSet<String>();
	private Set<String> canUsedNames = new HashSet<String>();
	private boolean mReturn = false;

	private static Handler msHandler;
	/**
	 * These are static, so the show/hide state is shared by every instance of this class.
	 */
	private static boolean mPwdShow = false;
	private static boolean mPwdConfirmShow = false;

    private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.me_log_on, container, false);
		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
		initView();

	}

	/**
	 * Views are looked up through the activity rather than mRootView, while viewEnable and the
	 * handler use mRootView.
	 */
	private void initView() {
		mBtnBack = (ImageView) getActivity().findViewById(R.id.log_on_back);
		mBtnBack.setOnClickListener(this);

        mLogOnBtn = (Button) getActivity().findViewById(R.id.user_log_on_btn);
		mLogOnBtn.setOnClickListener(this);
		mLogOnBtn.setEnabled(mChecked);

        mCheckView = (ImageView) getActivity().findViewById(R.id.log_on_check_box);
		mCheckView.setBackgroundResource(R.mipmap.log_on_check);
        mCheckView.setOnClickListener(this);

		mUserName = (EditText) getActivity().findViewById(R.id.log_on_user_name);
		mUserName.addTextChangedListener(mUserNameWatcher);

		mUserPwd = (EditText) getActivity().findViewById(R.id.log_on_pwd);
		mUserPwd.addTextChangedListener(mPasswordWatcher);

		mUserPwdConfirm = (EditText) getActivity().findViewById(R.id.confirm_pwd);
		mUserPwdConfirm.addTextChangedListener(mUserPwdConfirmWatcher);

		mUserEmail = (EditText) getActivity().findViewById(R.id.log_on_email);

        mHaveRead = (TextView) getActivity().findViewById(R.id.have_readen);
		mHaveRead.setOnClickListener(this);

        getActivity().findViewById(R.id.user_protocol_txt).setOnClickListener(this);

		mUserName.setOnFocusChangeListener(this);

		Drawable drawable = getResources().getDrawable(R.mipmap.delete);
		drawable.setBounds(0, 0, DimenUtils.dip2px(getActivity(), 20), DimenUtils.dip2px(getActivity(), 20));
		mUserName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of the compound drawables is the right-hand one. In a 300 px wide field
				// with 10 px right padding and a 40 px wide icon, a release at x > 250 clears the
				// text. The listener returns false so the field still handles the touch.
				Drawable drawable = mUserName.getCompoundDrawables()[2];
				if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() > mUserName.getWidth() - mUserName.getPaddingRight()
							- drawable.getIntrinsicWidth()) {
						mUserName.setText("");
					}
				}
				return false;
			}
		});

		final Drawable hidePwdDrawable = getResources().getDrawable(R.mipmap.hide_pwd);
		hidePwdDrawable.setBounds(0, 0, DimenUtils.dip2px(getActivity(), 20), DimenUtils.dip2px(getActivity(), 20));
		final Drawable showPwdDrawable = getResources().getDrawable(R.mipmap.show_pwd);
		showPwdDrawable.setBounds(0, 0, DimenUtils.dip2px(getActivity(), 20), DimenUtils.dip2px(getActivity(), 20));
		mUserPwd.setCompoundDrawables(null, null, hidePwdDrawable, null);
		mUserPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Drawable drawable = mUserPwd.getCompoundDrawables()[2];
				if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() > mUserPwd.getWidth() - mUserPwd.getPaddingRight()
							- drawable.getIntrinsicWidth()) {
						// set whether show pwd
						mPwdShow = !mPwdShow;
						// Keeping TYPE_CLASS_TEXT and switching only the variation toggles the
						// field between masked and plain text.
						mUserPwd.setInputType(InputType.TYPE_CLASS_TEXT | (mPwdShow ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
								: InputType.TYPE_TEXT_VARIATION_PASSWORD));
						mUserPwd.setCompoundDrawables(null, null, mPwdShow ? showPwdDrawable
								: hidePwdDrawable, null);
					}
				}
				return false;
			}
		});
		mUserPwd.setOnFocusChangeListener(this);

		mUserEmail.setOnFocusChangeListener(this);

		mUserPwdConfirm.setCompoundDrawables(null, null, hidePwdDrawable, null);
		mUserPwdConfirm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Drawable drawable = mUserPwdConfirm.getCompoundDrawables()[2];
				if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() > mUserPwdConfirm.getWidth() - mUserPwdConfirm.getPaddingRight()
							- drawable.getIntrinsicWidth()) {
						// set whether show pwd
						mPwdConfirmShow = !mPwdConfirmShow;
						mUserPwdConfirm.setInputType(InputType.TYPE_CLASS_TEXT | (mPwdConfirmShow ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
								: InputType.TYPE_TEXT_VARIATION_PASSWORD));
						mUserPwdConfirm.setCompoundDrawables(null, null, mPwdConfirmShow ? showPwdDrawable
								: hidePwdDrawable, null);
					}
				}
				return false;
			}
		});
		mUserPwdConfirm.setOnFocusChangeListener(this);

		if (sUserName != null) {
			mUserName.setText(sUserName);
			mUserName.selectAll();
		}

		mUserName.setFocusable(true);
		mUserName.setFocusableInTouchMode(true);
		mUserName.requestFocus();

		// Toggles the soft keyboard when an input method is active.
		InputMethodManager imm = (InputMethodManager) mUserName.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		msHandler = mHandler;
		
		mProgressDialog = new ProgressDialog(getActivity());
        // The dialog cannot be cancelled by the user, so only viewEnable(true) hides it.
        mProgressDialog.setCancelable(false);
	}

	public void setLogInLis(LogOnViewListener logInLis) {
		this.mLogOnLis = logInLis;
	}

	/**
	 * Created with the no-argument constructor on the thread that builds the fragment, so worker
	 * replies run on that thread's looper. msg.what selects the request type and msg.arg1 the
	 * outcome; msg.obj is appended to the messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_USERNAME_MSG:
				// arg1 1 means the name is taken, 0 means it is free, and any other value means
				// the check failed.
				if (msg.arg1 == 1) {
					existedNames.add(sLastUserName);
					if (mUserName.isShown()) {
						mUserName.setCompoundDrawables(null, null, null, null);
						setShakeAnimation(mUserName);
						Toast.makeText(mContext, mContext.getResources().getString(R.string.text_username_exist) + msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == 0) {
					mUserNameOk = true;
					canUsedNames.add(sLastUserName);
				} else {
					if (mUserName.isShown()) {
						Toast.makeText(mContext, mContext.getResources().
								getString(R.string.text_check_username_failed) + msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case REGISTER_USER_MSG:
				// Any registration reply re-enables the form and hides the progress dialog,
				// whether the outcome is success, failure or some other value.
				mRootView.findViewById(R.id.user_log_on_btn).setEnabled(true);
				viewEnable(true);
				mLogOnBtn.setTextColor(Color.WHITE);
				// On arg1 1 the listener is notified only when one has been set; arg1 0 shows the
				// failure text from msg.obj.
				if (msg.arg1 == 1) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_register_success), Toast.LENGTH_SHORT).show();
					if(mLogOnLis != null){
						mLogOnLis.dismiss(DISMISSS.LOGONSUCCESS);
					}

				} else if (msg.arg1 == 0) {
					Toast.makeText(mContext, "注册失败 " + msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				
				break;

			default:
				break;
			}

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_on_back:
			// Setting mReturn makes checkUserName skip its checks, so the name field losing focus
			// as the page closes raises no toasts.
			mReturn = true;
			mLogOnLis.dismiss(DISMISSS.GOBACK);
			break;
		case R.id.log_on_check_box:
		case R.id.have_readen:
			try {

				// The final enabled state comes from the branch below; it depends only on the new
				// value of mChecked.
				mLogOnBtn.setEnabled(!mChecked);
				mChecked = !mChecked;
				if (mChecked) {
					mLogOnBtn.setEnabled(true);
					mLogOnBtn.setBackgroundResource((R.drawable.login_btn_bk));
					mLogOnBtn.setTextColor(Color.WHITE);
				} else {
					mLogOnBtn.setEnabled(false);
					mLogOnBtn.setBackgroundColor(getActivity().getResources().getColor(R.color.have_readen));
					mLogOnBtn.setTextColor(getActivity().getResources().getColor(R.color.logon_txt));
				}
				mCheckView.setBackgroundResource((mChecked ? R.mipmap.log_on_check : R.mipmap.log_on_uncheck));
			} catch (Exception ex) {
				System.out.println("check error = " + ex.getMessage());

			}
			break;
		case R.id.user_protocol_txt:
			try {
				Intent intent = new Intent();				
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://register.example/elibregister/RegisterStruction.htm");		
				intent.setData(content_url);		
				// If no app can open the link, the call throws and the catch shows the no-browser
				// toast.
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				Log.e("Exception",e.toString());
				Toast.makeText(mContext, mContext.getResources().getString(R.string.text_browser_not_installed), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.user_log_on_btn:
			// Each failed check below re-enables the button and the fields and returns focus to
			// the offending field; only the full path reaches the network request.
			sUserName = mUserName.getText().toString();
			sPassWord = mUserPwd.getText().toString();
			sEmail = mUserEmail.getText().toString();

			viewEnable(false);

			// If the server has not confirmed the current name, only the local rules in
			// checkUserName are applied.
			if (!mUserNameOk) {
				if (!checkUserName(sUserName)) {
					requestFocus(mUserName);
					v.setEnabled(true);
					viewEnable(true);
					break;
				}
			}

			// mPasswordOk is true only while both password fields are equal and non-empty.
			// Clearing mUserPwd runs mPasswordWatcher, which keeps the flag false; the empty test
			// uses the value read before the clear.
			if (!mPasswordOk) {
				mUserPwd.setText("");
				if (sPassWord.isEmpty()) {
					requestFocus(mUserPwd);
					setShakeAnimation(mUserPwd);
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_password_empty), Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
					viewEnable(true);
				} else {
					requestFocus(mUserPwdConfirm);
					setShakeAnimation(mUserPwdConfirm);
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_password_no_match), Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
					viewEnable(true);
				}
				break;
			}

            // matches() requires the whole address to fit the pattern. The (?i) flag lets the
            // lowercase character classes match uppercase letters too.
            String emailPattern = "(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
            if (!sEmail.matches(emailPattern)) {
                requestFocus(mUserEmail);
                setShakeAnimation(mUserEmail);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.text_check_email_failed), Toast.LENGTH_SHORT).show();
                v.setEnabled(true);
                viewEnable(true);
                break;
            }

            if (!GeneralUtil.isNetworkConnected(getActivity())) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.text_please_open_network_connnect) + "," +
						mContext.getResources().getString(R.string.text_retry_later), Toast.LENGTH_SHORT).show();
				v.setEnabled(true);
				viewEnable(true);
				break;
			}

			// The button and fields stay disabled and the dialog stays up until mHandler receives
			// REGISTER_USER_MSG.
			mProgressDialog.show();
			CnkiToken.UserManagerThread.registerUser(mHandler, REGISTER_USER_MSG, sUserName, sPassWord, sEmail);

			v.setEnabled(false);
			viewEnable(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Leaves out the sign-up button, whose state callers set themselves. Disabling shows the
	 * progress dialog and enabling dismisses it, so every path that disables must later enable
	 * again.
	 */
	public void viewEnable(boolean enable) {
		mRootView.findViewById(R.id.log_on_check_box).setEnabled(enable);
		mRootView.findViewById(R.id.user_protocol_txt).setEnabled(enable);
		mRootView.findViewById(R.id.have_readen).setEnabled(enable);
		mRootView.findViewById(R.id.log_on_user_name).setEnabled(enable);
		mRootView.findViewById(R.id.log_on_pwd).setEnabled(enable);
		mRootView.findViewById(R.id.confirm_pwd).setEnabled(enable);
		mRootView.findViewById(R.id.log_on_email).setEnabled(enable);
        if (!enable) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
	}

	/**
	 * Control focus request
	 * 
	 * @param view
	 */
	public void requestFocus(View view) {
		// Does nothing for a null view or one that is not on screen. requestFocusFromTouch also
		// takes focus when the device is in touch mode.
		if (view != null && view.isShown()) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.requestFocusFromTouch();
		}
	}

	/**
	 * Shake this view	
	 * @param counts number of shake cycles within 0.5 second
	 * @return
	 */
	public static Animation shakeAnimation(int counts) {
		// With counts 5, CycleInterpolator gives 10·sin(2π·5·t), so the view swings between -10
		// and +10 px on the x axis, five times in 500 ms.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(500);
		return translateAnimation;
	}
	
	public void setShakeAnimation(EditText e){
		e.startAnimation(shakeAnimation(5));  
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        // Only focus loss is handled, and only for fields that are on screen.
        if (!hasFocus) {
            if (id == R.id.log_on_user_name) {
                if (v.isShown()) {
                    sUserName = mUserName.getText().toString();
                    sLastUserName = sUserName;
                    // The server is queried only when the local rules pass and the network is up;
                    // without a network the name stays unconfirmed.
                    if (checkUserName(sUserName)) {
                        if (!GeneralUtil.isNetworkConnected(getActivity())) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.text_please_open_network_connnect) + "," +
                                    mContext.getResources().getString(R.string.text_retry_later), Toast.LENGTH_SHORT).show();
                        } else {
                            CnkiToken.UserManagerThread.checkUserNameExist(mHandler, CHECK_USERNAME_MSG, sLastUserName);
                        }
                    }
                }
            } else if (id == R.id.log_on_pwd) {
                if (v.isShown()) {
                    sPassWord = mUserPwd.getText().toString();
                    if (sPassWord.isEmpty()) {
                        setShakeAnimation(mUserPwd);
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.text_password_empty), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (id == R.id.confirm_pwd) {
                // check if the password is OK before
                if (v.isShown() && !mPasswordOk) {
                    String confirmPassWord = mUserPwdConfirm.getText().toString();
                    if (!confirmPassWord.equals(sPassWord)) {
                        mUserPwdConfirm.setText("");
                        setShakeAnimation(mUserPwdConfirm);
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.text_password_no_match), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
	}

	/**
	 * Returns true when the name is valid; usernameCheck becomes true as soon as a rule fails. The
	 * rules are: not empty, only letters, digits, '_', '@' or '.', at least 6 and at most 64
	 * characters, and not already known as taken. For example "ab_1" fails the length rule and
	 * "user.name" passes. Callers pass sUserName, so the checks on that field test the same
	 * string.
	 */
	public Boolean checkUserName(String str) {

		Boolean usernameCheck = false;

		if (mReturn) {
			// leaving the page, skip validation
		} else {
			String regex = "[0-9a-zA-Z_@.]+";
			if (str == null || str.isEmpty()) {
				usernameCheck = true;
				Toast.makeText(mContext, mContext.getResources().getString(R.string.text_username_empty), Toast.LENGTH_LONG).show();
			} else {
				if (!str.matches(regex)) {
					usernameCheck = true;
					Toast.makeText(mContext, mContext.getResources().
							getString(R.string.text_username_check_error1), Toast.LENGTH_LONG).show();
				} else if (str.length() < 6) {
					usernameCheck = true;
					Toast.makeText(mContext, mContext.getResources().
							getString(R.string.text_username_check_error2), Toast.LENGTH_SHORT).show();
				} else if (sUserName.length() > 64) {
					usernameCheck = true;
					Toast.makeText(mContext, mContext.getResources().
							getString(R.string.text_username_check_error3), Toast.LENGTH_SHORT).show();
				} else if (existedNames.contains(sUserName)) {
					usernameCheck = true;
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_username_exist), Toast.LENGTH_SHORT).show();
				}
			}
			if (usernameCheck) {
				setShakeAnimation(mUserName);
				return false;
			} else {
				return true;
			}
		}
		// Reached only when mReturn is set, so the name is treated as invalid without any toast.
		return false;
	}

    private TextWatcher mUserNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit discards an earlier server confirmation, because it applied to different
            // text.
            mUserNameOk = false;
            Drawable[] draw = mUserName.getCompoundDrawables();
            if (draw[2] != null) {
                mUserName.setCompoundDrawables(null, null, draw[2], null);
            }
        }
    };

    private TextWatcher mPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both password watchers apply the same rule, for example "abc" and "abc" gives true,
            // while two empty fields give false.
            if (s.toString().equals(mUserPwdConfirm.getText().toString()) && s.toString().length() > 0) {
                mPasswordOk = true;
            }else {
                mPasswordOk = false;
            }
        }
    };

    private TextWatcher mUserPwdConfirmWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().equals(mUserPwd.getText().toString()) && s.toString().length() > 0) {
                mPasswordOk = true;
            }else {
                mPasswordOk = false;
            }
        }
    };
}

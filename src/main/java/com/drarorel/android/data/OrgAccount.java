package com.drarorel.android.data;

/**
 * An institution (organisation) account: a display title with its login name and password.
 */
public class OrgAccount {
	private String mTitle;
	private String mName;
	private String mPassword;

	public OrgAccount(String title, String name, String password) {
		mTitle = title;
		mName = name;
		mPassword = password;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}
}

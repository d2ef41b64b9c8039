/*
 * Serializable holder pairing a server address with a user token, both set together by initial.
 */
package com.drarorel.android.data.server;

import java.io.Serializable;

//网络接口数据
public class CnkiWebData implements Serializable{

     public String               mServer;
     public String               mUserToken;
	
     public void initial(String server,String userToken)
    {
    	this.mServer    = server;
    	this.mUserToken = userToken;
    }
}

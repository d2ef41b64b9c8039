package com.drarorel.android.data.server;

//网络接口数据
public class CnkiWebData{

     public String               mServer;
     public String               mUserToken;
	
     /**
      * Both fields stay null until this is called.
      */
     public void initial(String server,String userToken)
    {
    	this.mServer    = server;
    	this.mUserToken = userToken;
    }
}

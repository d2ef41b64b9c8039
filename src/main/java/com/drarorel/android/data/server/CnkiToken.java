/*
 * Keeps the OAuth access token, refresh token, token type and expiry for the app and drives a
 * small login state machine held in mStatus. startGetAppToken and startGetUserToken each start a
 * CnkiTokenHttpPostThread, which asks this object for form parameters and hands a successful
 * response body to PraseJsonAppToken. mStatus decides which parameter set getParam builds, and the
 * callback methods advance it and post one result Message to the caller's Handler. mAppLock is
 * raised while tokens are being requested or parsed and cleared afterwards. The nested
 * UserManagerThread runs username checks and registrations off the calling thread through
 * SyncUtility.httpPost and reports back by Handler.
 */
package com.drarorel.android.data.server;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.util.GeneralUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *
 *  <p>   获取Token相关管理</p>
 */

public class CnkiToken
{   
	/**
	 * Combined with a fresh millisecond timestamp and hashed with SHA1 to build client_secret. It
	 * is public and mutable, so callers can set it before the first token request.
	 */
	public   String          mAppSecret                      =     "YOUR_APP_SECRET";
	public   String          mAppKey                         =     "YOUR_APP_KEY";
	                                                               
	/**
	 * Stays null until PraseJsonAppToken reads a non-empty access_token. startGetAppToken only
	 * sends a request while it is still null.
	 */
	private  String          mCnkiAccessToken                =     null;
	private  String          mCnkiRefreshToken               =     null;
	
	/**
	 * Kept as text exactly as returned by JSONObject.getString.
	 */
	private  String          mTokenType                      =     null;      //令牌类型。
	private  String          mExprisIn                       =     null;      //令牌的有效时间

	/**
	 * Starting a new token request only flags the previous thread to stop, so the old thread may
	 * still finish the attempt it is making.
	 */
	private  CnkiTokenHttpPostThread   mThread               =     null;
	/**
	 * Tracked apart from mThread. startGetUserTokenCloud stops only this one, and close never
	 * touches it.
	 */
	private  CloudUserTokenHttpThread mCloudUserThread       =     null;
	
	/**
	 * Starts true, so getAppLock reports locked until a parse or a callback first clears it.
	 */
	private  boolean         mAppLock                        =     true ;
	
	//线程回调
	private MyCnkiAccount    mAccount                        =     null;
	/**
	 * Set to null after the single result message, so each login request notifies its handler
	 * once.
	 */
	private Handler          mHandler                        =     null;
	/**
	 * Copied into Message.what, so the receiver can tell which request answered.
	 */
	private int              mBackId;
	/**
	 * Holds one of the STATUS_ constants. getParam, getToken and the success and failure callbacks
	 * all branch on it.
	 */
	private int              mStatus                         =     0;    
	
	private SyncUtility      mSync;
	
	//常量
	final static public int  STATUS_NO_LOGIN                 =     0;
	final static public int  STATUS_LOGINING                 =     1;
	final static public int  STATUS_LOGIN_SUCCESS            =     2;	
	/**
	 * For this status getToken returns null, and getParam falls to its default and sends app
	 * credentials.
	 */
	final static public int  STATUS_NO_TOKEN                 =     3;
	
	final static public String  CnkiToken                    =  "login";
	
	/**
	 * Stops only the CnkiTokenHttpPostThread. The flag is checked between attempts, so a request
	 * already in flight still completes.
	 */
	public void close()
	{
		if (mThread != null)
		    mThread.stopThread();
	}
	
	public void loginSuccess()
	{
		
	}
	
	public void loginFailed()
	{
		
	}
	
	/**
	 * Does nothing once an access token is held. Otherwise it resets to STATUS_NO_LOGIN and
	 * fetches a client-credentials token in the background.
	 */
	public void startGetAppToken()
	{
		if (getCnkiAccessToken() == null)
	    {
	        if (mThread != null)
	    	    mThread.stopThread();
	        
	        // Raised before the thread starts, so readers see the token as pending until
	        // PraseJsonAppToken clears the lock.
	        mAppLock = true;
	        mStatus  = STATUS_NO_LOGIN;

		    // The constructor starts the thread, so mStatus must already be set at this point.
		    mThread = new CnkiTokenHttpPostThread("https://api.example/OAuth/OAuth/Token",this,CnkiTokenHttpPostThread.APP_TOKEN);
	    }		
	}
	
    /**
     * Builds the thread with the default AUTO_TOKEN type, so it calls getParam. Because mStatus is
     * STATUS_LOGINING, that yields the password grant for the given account.
     */
    public void startGetUserToken(MyCnkiAccount account,Handler handler,int nBackId)
    {
        if (mThread != null)
    	    mThread.stopThread();
        
        mAccount = account;
        mHandler = handler;
        mBackId  = nBackId;
        
        mStatus  = STATUS_LOGINING;
        mAccount.setStatus(STATUS_LOGINING);
	    
	    // This thread parses the response itself but does not call urlThreadSucessBack or
	    // urlThreadFailBack, so the handler is only told through those callbacks when something
	    // invokes them.
	    mThread = new CnkiTokenHttpPostThread("https://api.example/OAuth/OAuth/Token",this);
    }
      
    /**
     * Same login-state setup as startGetUserToken, but the request goes through
     * CloudUserTokenHttpThread with the given SyncUtility. mThread is left running.
     */
    public void startGetUserTokenCloud(MyCnkiAccount account,SyncUtility sync,Handler handler,int nBackId)  {
        if (mCloudUserThread != null)
            mCloudUserThread.stopThread();
        
        mAccount = account;
        mHandler = handler;
        mBackId  = nBackId;
        
        mStatus  = STATUS_LOGINING;
        mAccount.setStatus(STATUS_LOGINING);
        
        mSync    = sync;
        mCloudUserThread = new CloudUserTokenHttpThread(ServerAddr.URL_USER_TOKEN_CLOUD,this,sync);
    }
    
    /**
     * Acts only while a login is pending. It ignores the result text, marks success, notifies the
     * handler with arg1 STATUS_LOGIN_SUCCESS, drops the handler and releases the app lock.
     */
    public void cloudUrlThreadSucessBack(String result) {
        switch(mStatus)
        {
           case STATUS_LOGINING:
        	   mStatus = STATUS_LOGIN_SUCCESS;
               // Message.what carries the caller's mBackId and arg1 carries the new status.
               Message msg  = mHandler.obtainMessage();
               msg.what     = mBackId;
               msg.arg1     = STATUS_LOGIN_SUCCESS;
               mHandler.sendMessage(msg) ;
               mHandler     = null;
               setAppLock(false);
           break;                		  				
        }        
    }
    
	public void setCnkiAccessToken(String accessToken)
	{
		mCnkiAccessToken = accessToken;
	}
	
	public  String   getCnkiAccessToken()
	{
		return mCnkiAccessToken;
	}
	
	public void setTokenType(String type)
	{
		mTokenType = type;
	}
	
	public String getTokenType()
	{
		return mTokenType;
	}
	
	public void setExprisIn(String expiresIn)
	{
		mExprisIn = expiresIn;
	}
	
	public String getExprisIn()
	{
		return mExprisIn;
	}
	
	public void setCnkiRefreshToken(String refreshToken)
	{
		mCnkiRefreshToken = refreshToken;
	}
	
	public String getCnkiRefreshToken()
	{
		return mCnkiRefreshToken;
	}
	
	public boolean getAppLock()
	{
		return mAppLock;
	}
	
	public void setAppLock(boolean locked)
	{
		mAppLock = locked;
	}
	
	public String  getUserName()
	{
		return mAccount.getUserName();
	}
		
	public String  getUserPwd()
	{
		return mAccount.getUserPwd();
	}	
		
	/**
	 * Prefixes the access token with "Bearer " for the three login states and returns null for any
	 * other status. A null token gives "Bearer null" through string concatenation.
	 */
	public String  getToken()
	{
		String token = null;
		
		switch(mStatus)
    	{
    	    case STATUS_NO_LOGIN :token = "Bearer " + getCnkiAccessToken();
    	                          break;	
    	    case STATUS_LOGINING : token = "Bearer " + getCnkiAccessToken();
    	                          break;	
    	    case STATUS_LOGIN_SUCCESS :
    	                       token = "Bearer " + getCnkiAccessToken();
    	                       break;
    	}

		return token;
	}
	 
	/**
	 * Unlike getToken, this ignores mStatus and always returns a Bearer string.
	 */
	public String getAppToken()
    {
		return  "Bearer " + getCnkiAccessToken();
    }
	
	/**
	 * Example: STATUS_NO_LOGIN, or an unlisted status such as STATUS_NO_TOKEN, gives the
	 * client-credentials list. STATUS_LOGINING and STATUS_LOGIN_SUCCESS give the password-grant
	 * list, which needs mAccount.
	 */
	public List<NameValuePair> getParam()
    {
		List<NameValuePair> param = null;
		
    	switch(mStatus)
    	{
    	    case STATUS_NO_LOGIN :param = getOauthTokenParam();
    	                          break;	
    	    case STATUS_LOGINING : 
    	    case STATUS_LOGIN_SUCCESS :
    	                       param = getUserOauthTokenParam();
    	                       break;
    	    default : param = getOauthTokenParam();
    	                          break;
    	}

    	return param;
    }
    
    /**
     * Both sign and client_secret come from the same timestamp, so the server can recompute the
     * hash. For a timestamp of 1000 and secret S, sign is "1000" and client_secret is
     * SHA1("1000"+S). A new list, and so a new timestamp, is built on every call.
     */
    public List<NameValuePair> getOauthTokenParam()
    {
    	List<NameValuePair> list = new ArrayList<NameValuePair>();  
       
        String sTimeStamp = String.valueOf(System.currentTimeMillis());
        
    	list.add(new BasicNameValuePair("grant_type","client_credentials"));
    	list.add(new BasicNameValuePair("client_id",mAppKey));
    	list.add(new BasicNameValuePair("client_secret", GeneralUtil.SHA1(sTimeStamp + mAppSecret)));    
    	list.add(new BasicNameValuePair("sign", sTimeStamp));
    	return list;
    }
 
    /**
     * Needs mAccount to be set, which the startGetUserToken methods do. It sends the account's
     * encrypted password, not the plain one from getUserPwd.
     */
    public List<NameValuePair> getUserOauthTokenParam()
    {
    	List<NameValuePair> list = new ArrayList<NameValuePair>();  
       
        String sTimeStamp = String.valueOf(System.currentTimeMillis());   
        
    	list.add(new BasicNameValuePair("grant_type","password"));
    	list.add(new BasicNameValuePair("username",mAccount.getUserName()));
    	list.add(new BasicNameValuePair("password",mAccount.getUserPwdEncrypt()));
    	list.add(new BasicNameValuePair("client_id",mAppKey));
    	list.add(new BasicNameValuePair("client_secret", GeneralUtil.SHA1(sTimeStamp + mAppSecret)));    
    	list.add(new BasicNameValuePair("sign", sTimeStamp));
    	return list;
    }      
	
    /**
     * The token is parsed and stored before the handler is told of success, so the receiver can
     * read it right away.
     */
    public void urlThreadSucessBack(String result)
    {
		PraseJsonAppToken(result);
    	switch(mStatus)
        {
           case STATUS_NO_LOGIN :
        	                        break;	
           // Only a pending login notifies. Success in the other states only refreshes the stored
           // token.
           case STATUS_LOGINING :   mStatus = STATUS_LOGIN_SUCCESS;
                                    Message msg  = mHandler.obtainMessage();
                                    msg.what     = mBackId;
                                    msg.arg1     = STATUS_LOGIN_SUCCESS;
                                    mHandler.sendMessage(msg) ;
                                    mHandler     = null;
        	                        break;
           case STATUS_LOGIN_SUCCESS :
        	                        break;
        }
    }
	
    /**
     * A pending login falls back to STATUS_NO_LOGIN and the handler gets arg1 STATUS_NO_LOGIN. In
     * every state the app lock is released at the end.
     */
    public void urlThreadFailBack()
    {
    	switch(mStatus)
        {
           case STATUS_NO_LOGIN :
        	                       break;	
           case STATUS_LOGINING :  //登录失败
        	                       mStatus = STATUS_NO_LOGIN;
                                   Message msg = mHandler.obtainMessage();
                                   msg.what    = mBackId;
                                   msg.arg1    = STATUS_NO_LOGIN;
                                   mHandler.sendMessage(msg) ;
                                   mHandler    = null;
        	                       break;
           case STATUS_LOGIN_SUCCESS :
        	                       break;
        }
    	
    	setAppLock(false);
    }
    
    /**
     * Null or empty input returns without touching the lock. Otherwise the lock is held for the
     * parse and cleared afterwards, even when a JSON or cast error is caught.
     */
    public void PraseJsonAppToken( String sJson)  
    {    	   
    	if (sJson == null || sJson.isEmpty())
    		return;
    	
    	setAppLock(true);

    	try 
        {
    		JSONTokener jsonParser = new JSONTokener(sJson);  
    		
        	// Only a top-level JSON object is used. An array or a bare value leaves the stored
        	// tokens unchanged.
        	Object nJson =  jsonParser.nextValue();

        	if (nJson != null && JSONObject.class.isInstance(nJson))
        	{
	            // 直接取值  
	            JSONObject person = (JSONObject) nJson;  
	            
	            // getString throws JSONException when the key is missing, which skips the
	            // token_type and expires_in updates that follow.
	            String  token = person.getString("access_token");
	            
	            // An empty access_token keeps the previously stored token instead of erasing it.
	            if (token != null && !token.isEmpty())
	            {
	                setCnkiAccessToken(token);
	            }
	
	            setTokenType(person.getString("token_type"));  
	            // Android's JSONObject.getString coerces a numeric expires_in to its text form.
	            setExprisIn(person.getString("expires_in"));  
        	}
          
        } catch (JSONException ex) {  
            ex.printStackTrace();  
        } 
        catch(ClassCastException e)  
        {  
            e.printStackTrace();  
        }
        catch(NumberFormatException e)
        {
        	e.printStackTrace();
        }
        
        setAppLock(false);
    }
    
    /**
     * Posts getParam's form synchronously on the calling thread. A 200 response is parsed into
     * this object and its body returned, any other status returns null, and an exception returns
     * the exception's message.
     */
    public String getOdataUserToken()
  	{
      	String strResult     = null; 
      	boolean bSucess      = false;
      	
      	HttpPost httpRequest = new HttpPost("https://api.example/OAuth/OAuth/Token"); 
      	
      	List<NameValuePair> postList = getParam();
	    
		try  
	    {   			
	 	    httpRequest.setEntity(new UrlEncodedFormEntity(postList, "UTF-8"));
	        HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	        
	        if(httpResponse.getStatusLine().getStatusCode() == 200)  
	        {
	            strResult = EntityUtils.toString(httpResponse.getEntity());
	            bSucess   = true;
	        }
	        
	    } catch (ClientProtocolException e) { 
	    	strResult = e.getMessage().toString(); 
	        e.printStackTrace();  
	    } catch (UnsupportedEncodingException e) {  
	    	strResult = e.getMessage().toString(); 
	    	e.printStackTrace();  
	    } catch (IOException e) {
	    	strResult = e.getMessage().toString();
	    	e.printStackTrace();  
	    }
		
		if (bSucess)
		      PraseJsonAppToken(strResult);
		
		return strResult;
  	} 
    
    /**
     * <p> 用户注册、检验用户名存在线程</p>
     *
     */

    public static class UserManagerThread extends Thread 
    {     
        /**
         * Background worker for one username check or one registration. It is started only through
         * the static helpers, and each instance does a single request.
         */
        private static final String TAG                = "UserManagerThread";
        
        public  static final int    CHECK_USERNAME     = 0;         // 检查用户名存在
        public  static final int    REGISTER_USER      = 1;         // 注册用户
        
        private int                 mMsgId;
        private String              mUserName;
        private String              mPassword;
        private String              mEMail;
        private int                 mMethod;
        
        private  Handler            mHandler           = null;
        
        UserManagerThread(final Handler handler,int msgid, String user)
        {
	          mHandler   =  handler;

	          mMsgId     =  msgid;
	          mUserName  =  user;
	          
	          // The constructor chosen fixes mMethod, and run branches on it.
	          mMethod    =  CHECK_USERNAME;
        }
        
        UserManagerThread(final Handler handler,int msgid, String user,String passward,String email)
        {
	          mHandler   =  handler;

	          mMsgId     =  msgid;
	          mUserName  =  user;
	          mPassword  =  passward;	 
	          mEMail     =  email;
	          
	          mMethod    =  REGISTER_USER;
        }
        
        /**
         * Reports through Message what = mMsgId, arg1 = the result code and obj = any server
         * message text. A null handler just drops the result.
         */
        public void run()
        {
        	if (mMethod == CHECK_USERNAME)    //检查用户名
        	{
        	    StringBuffer message = new StringBuffer();
        	    int nRet = isUserNameExist(mUserName,message);

	            if(mHandler != null)
	            {
			            Message msg = mHandler.obtainMessage(mMsgId,nRet,0,message.toString());
			            mHandler.sendMessage(msg) ;
	            }            
        	}
        	else if (mMethod == REGISTER_USER)    //注册用户
        	{
        		StringBuffer message = new StringBuffer();
        		int nRet = registerUserS(mUserName,mPassword,mEMail,message);

            	if(mHandler != null)
            	{
			            Message msg = mHandler.obtainMessage(mMsgId,nRet,0,message.toString());
			            mHandler.sendMessage(msg) ;
            	}        		
        	}
        }
        
        /**
         * Returns at once. The result arrives later on the handler.
         */
        public static void checkUserNameExist(final Handler handler,int msgid, String user)
        {            
        	UserManagerThread thread = new UserManagerThread(handler,msgid,user);
        	thread.start();
        }
        
        public static void  registerUser(final Handler handler,int msgid, String user,String passward,String email)
        {
        	UserManagerThread thread = new UserManagerThread(handler,msgid,user,passward,email);
        	thread.start();
        }
        
        /**
         * Returns 1 if the name exists and 0 if it does not. It returns -1 when there is no
         * response, when result is false or when JSON fails. message is filled only when the
         * server answers result false.
         */
        public int isUserNameExist(String user,StringBuffer message)
    	{
    		int     nRet = -1;
    		boolean bRet = false;
    		JSONObject paramJson = new JSONObject();
    		
    		try
    		{
    		    paramJson.put("username", user); 

    		    Log.d(TAG,paramJson.toString());
    		    
    		    JSONTokener  jsonParser = SyncUtility.httpPost("/users/chkusername",paramJson.toString());

    			if (jsonParser != null)
    			{
    				JSONObject  nJson = (JSONObject)jsonParser.nextValue();
                  
	                if (nJson != null)
	                {
	    		        Log.d(TAG,nJson.toString());
	                
	    		        bRet = nJson.getBoolean("result");            //false 查询失败 true 查询成功
	    		        
	    		        if(bRet)
	    		        {
	    		             //如果查询成功，那么到existuser里面判断，true：用户存在 false：用户不存在
	                         nRet = nJson.getBoolean("existuser")? 1:0;	    		            	    		        	
	    		    	}
	    		        else
	    		        {
	    		        	message.append(nJson.getString("message"));
	    		        }
	                }
    			}         
    		}
    		catch (JSONException e) 
    		{  
                e.printStackTrace();  
            } 
    		
    		return nRet;
    	}
    	
    	/**
    	 * Returns 1 on success and 0 otherwise. Here a failure gives 0, not -1 as isUserNameExist
    	 * does. message is filled only when the server answers result false.
    	 */
    	public int registerUserS(String user,String password,String email,StringBuffer message)
    	{
    		int     nRet = 0;
    		boolean bRet = false;
    		JSONObject paramJson = new JSONObject();
    		
    		try
    		{
    		    paramJson.put("username", user); 
    		    paramJson.put("password", password);
    		    paramJson.put("email",email);

    		    JSONTokener  jsonParser = SyncUtility.httpPost("/users/register",paramJson.toString());

    			if (jsonParser != null)
    			{
    				 JSONObject nJson = (JSONObject)jsonParser.nextValue();
                  
	                  if (nJson != null)
	                  {
	    		           Log.d(TAG,nJson.toString());
	                
	    		           bRet = nJson.getBoolean("result");            //false 注册失败 true 注册成功
	    		        
	    		           if(bRet)
	    		           {
	    		        	   nRet = 1;
	                         
	    		           }
	    		           else
	    		           {
	    		               message.append(nJson.getString("message"));
	    		           }
                       }
    			}  
            }
    		catch (JSONException e) 
    		{  
                e.printStackTrace();  
            } 
    		
    		return nRet;
    	}
    }
    
}

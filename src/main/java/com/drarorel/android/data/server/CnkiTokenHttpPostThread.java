/*
 * Posts a form to a token endpoint on its own thread, which starts as soon as it is constructed,
 * and retries until one request succeeds. Each attempt asks the shared CnkiToken for parameters
 * chosen by mType and sends them URL-encoded as UTF-8. A 200 response body goes back to that
 * CnkiToken for parsing and ends the thread. Other statuses and I/O errors are retried every two
 * seconds, up to three attempts in all, unless stopThread clears the running flag first.
 */
package com.drarorel.android.data.server;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 *
 *  <p>   获取Token相关管理</p>
 */

public class CnkiTokenHttpPostThread  extends Thread
{  
	   /**
	    * Supplies the form parameters and receives the successful response body.
	    */
	   private CnkiToken                 mCnkiToken;
	   
	   private List<NameValuePair>       mPostList;
       private String                    mUriAPI;
       
       /**
        * Failed attempts allowed before run gives up.
        */
       final int                         MAX_REPET    = 3;
       final int                         NORMAL_CYCLE = 10*60*1000;
       /**
        * Pause in milliseconds between failed attempts.
        */
       final int                         FALED_CYCLE  = 2000;
       
       /**
        * Cleared by stopThread; checked before each attempt and again after each request.
        */
       private boolean       		     mRunning     = true;
       private int           		     mRepet       = 0;
       
       private int                       mType        = CnkiTokenHttpPostThread.AUTO_TOKEN;
       
       final static public int  APP_TOKEN             = 0;
       final static public int  USER_TOKEN            = 1;
       final static public int  AUTO_TOKEN            = 2;
       
       CnkiTokenHttpPostThread(String sUriAPI ,CnkiToken cnkiToken) 
	   {
		   mUriAPI     = sUriAPI;
		   mCnkiToken  = cnkiToken;
		   
		   // Called last so the fields are set before run reads them; calling start again on this
		   // object throws IllegalThreadStateException.
		   start();
	   }
       
       CnkiTokenHttpPostThread(String sUriAPI ,CnkiToken cnkiToken,int type) 
   	   {
   		   mUriAPI     = sUriAPI;
   		   mCnkiToken  = cnkiToken;
   		   mType       = type;
   		   
   		   start();
   	   }
       
       public void stopThread()
       {
    	   // Does not abort a request in progress; the loop ends once that request returns.
    	   mRunning = false;
       }
       
       public void run()
       {
    	   String strResult      = null;   	
     	   while(mRunning)
    	   {
           	   HttpPost httpRequest  = new HttpPost(mUriAPI);
           	   boolean   bSucess     = false;
           
           	   // Parameters are fetched again on every attempt, so each retry sees the token's
           	   // current values.
           	   switch(mType)
           	   {
           	      case APP_TOKEN          : mPostList = mCnkiToken.getOauthTokenParam();
           	                                break;
           	      case USER_TOKEN         : mPostList = mCnkiToken.getUserOauthTokenParam();
           	                                break;
           	      case AUTO_TOKEN         : mPostList = mCnkiToken.getParam();
           	                                break;
           	   }

	    	   try  
	           {   			
	        	    httpRequest.setEntity(new UrlEncodedFormEntity(mPostList, "UTF-8"));
	                HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	                
	                // Only status 200 counts as success; any other status, such as 401, is treated
	                // as a failure and retried.
	                if(httpResponse.getStatusLine().getStatusCode() == 200)  
	                {
	                    strResult = EntityUtils.toString(httpResponse.getEntity());
	                    bSucess   = true;
	                }
	                else
	                {
	                	strResult  = "Error Response" + httpResponse.getStatusLine().toString();
	                	Log.v("getdata", "strResult = " + strResult);
	                }
	                
	            } catch (ClientProtocolException e) { 
	            	strResult = e.getMessage(); 
	                e.printStackTrace();  
	            } catch (UnsupportedEncodingException e) {  
	            	strResult = e.getMessage(); 
	            	e.printStackTrace();  
	            } catch (IOException e) {
	            	strResult = e.getMessage();
	            	e.printStackTrace();  
	            }
	            
		        // A stop requested during the request drops its result, even a successful one.
		        if (!mRunning)
		           break;
		        
		        long lSleep = FALED_CYCLE;
		        
	            if (bSucess)
		        {	            
	                  // The body is parsed the same way whatever the request type.
	                  mCnkiToken.PraseJsonAppToken(strResult);

		              mRepet = 0;
		              break;
		        }
		        else
		        {
			          // With MAX_REPET of 3, the first two failures sleep and retry, and the third
			          // ends the thread without sleeping.
			          mRepet ++;
  			          if (mRepet >= MAX_REPET)
  			          {	   
  					      break;
  			          }
		        }
		        
		        try {
					sleep(lSleep);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
    	    }
       }
}

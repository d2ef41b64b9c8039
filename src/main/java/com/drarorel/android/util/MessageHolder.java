/*
 * Translates numeric result codes from three operations (QR handling, login and download-URL
 * fetching, file opening) into Android string resource IDs that callers can resolve and show as
 * messages. The three static methods are independent switch lookups with no shared state. Each
 * returns 0 when the code has no entry, and 0 is not a valid resource ID, so callers should check
 * for it before resolving text.
 */
package com.drarorel.android.util;

import com.drarorel.android.agencylibrary.R;

/**
 * Holds only static lookups, so no instance is needed to use it.
 */
public final class MessageHolder
{
	/**
	 * Maps QR codes -1 to -13 by switch fall-through: any code from -1 to -5 yields the same
	 * generic message, and -6 through -13 each get their own, so -4 returns text_qr_error_1 while
	 * -9 returns text_qr_error_9.
	 */
	public static int qrErrorMsgId(int errorcode)
    {
    	// Stays 0 for any code outside -1..-13, including 0 and positive values, which the caller
    	// sees as no message.
    	int errorMsgId = 0;  	
    	switch (errorcode)
    	{  		
			// These five codes share one message because their cases fall through to a single
			// assignment.
			case -1:
			case -2:
			case -3:
			case -4:
			case -5:
				errorMsgId = R.string.text_qr_error_1;
				break;
			case -6:
				errorMsgId = R.string.text_qr_error_6;
				break;
			case -7:
				errorMsgId = R.string.text_qr_error_7;
				break;
			case -8:
				errorMsgId = R.string.text_qr_error_8;
				break;
			case -9:
				errorMsgId = R.string.text_qr_error_9;
				break;
			case -10:
				errorMsgId = R.string.text_qr_error_10;
				break;
			case -11:
				errorMsgId = R.string.text_qr_error_11;
				break;
			case -12:
				errorMsgId = R.string.text_qr_error_12;
				break;
			case -13:
				errorMsgId = R.string.text_qr_error_13;
				break;
    	}
    	return errorMsgId;
    }
	
    /**
     * Covers both login failures and download-URL fetch failures, so a code from either step can
     * be looked up here. In the -5001..-5030 block each code maps to the resource whose name
     * carries the same number without the sign, so -5017 gives text_fetch_download_url_error_5017.
     */
    public static int getLoginErrorMsgId(int errorcode)
    {
    	// Stays 0 for unlisted codes such as -1002 or -5031.
    	int errorMsgId = 0;    
    	switch (errorcode)
    	{
    	// -1 selects the no-connection message.
    	case -1:
    		errorMsgId = R.string.text_login_error_no_connect;
    		break;
    	case -1003:
    		errorMsgId = R.string.text_login_error_1003;
    		break;
    	case -1011:
    		errorMsgId = R.string.text_login_error_max_client;
    		break;
    	case -5030:
    		errorMsgId = R.string.text_fetch_download_url_error_5030;
    		break;
    	case -5029:
    		errorMsgId = R.string.text_fetch_download_url_error_5029;
    		break;
    	case -5028:
    		errorMsgId = R.string.text_fetch_download_url_error_5028;
    		break;
    	case -5027:
    		errorMsgId = R.string.text_fetch_download_url_error_5027;
    		break;
    	case -5026:
    		errorMsgId = R.string.text_fetch_download_url_error_5026;
    		break;
    	case -5025:
    		errorMsgId = R.string.text_fetch_download_url_error_5025;
    		break;
    	case -5024:
    		errorMsgId = R.string.text_fetch_download_url_error_5024;
    		break;
    	case -5023:
    		errorMsgId = R.string.text_fetch_download_url_error_5023;
    		break;
    	case -5022:
    		errorMsgId = R.string.text_fetch_download_url_error_5022;
    		break;
    	case -5021:
    		errorMsgId = R.string.text_fetch_download_url_error_5021;
    		break;
    	case -5020:
    		errorMsgId = R.string.text_fetch_download_url_error_5020;
    		break;
    	case -5019:
    		errorMsgId = R.string.text_fetch_download_url_error_5019;
    		break;
    	case -5018:
    		errorMsgId = R.string.text_fetch_download_url_error_5018;
    		break;
    	case -5017:
    		errorMsgId = R.string.text_fetch_download_url_error_5017;
    		break;
    	case -5016:
    		errorMsgId = R.string.text_fetch_download_url_error_5016;
    		break;
    	case -5015:
    		errorMsgId = R.string.text_fetch_download_url_error_5015;
    		break;
    	case -5014:
    		errorMsgId = R.string.text_fetch_download_url_error_5014;
    		break;
    	case -5013:
    		errorMsgId = R.string.text_fetch_download_url_error_5013;
    		break;
    	case -5012:
    		errorMsgId = R.string.text_fetch_download_url_error_5012;
    		break;
    	case -5011:
    		errorMsgId = R.string.text_fetch_download_url_error_5011;
    		break;
    	case -5010:
    		errorMsgId = R.string.text_fetch_download_url_error_5010;
    		break;
    	case -5009:
    		errorMsgId = R.string.text_fetch_download_url_error_5009;
    		break;
    	case -5008:
    		errorMsgId = R.string.text_fetch_download_url_error_5008;
    		break;
    	case -5007:
    		errorMsgId = R.string.text_fetch_download_url_error_5007;
    		break;
    	case -5006:
    		errorMsgId = R.string.text_fetch_download_url_error_5006;
    		break;
    	case -5005:
    		errorMsgId = R.string.text_fetch_download_url_error_5005;
    		break;
    	case -5004:
    		errorMsgId = R.string.text_fetch_download_url_error_5004;
    		break;
    	case -5003:
    		errorMsgId = R.string.text_fetch_download_url_error_5003;
    		break;
    	case -5002:
    		errorMsgId = R.string.text_fetch_download_url_error_5002;
    		break;
    	case -5001:
    		errorMsgId = R.string.text_fetch_download_url_error_5001;
    		break;
    	// -8000 and -1015 fall through to the same assignment, so both codes show identical text.
    	case -8000:
    	case -1015:
    		errorMsgId = R.string.text_fetch_download_url_error_8000;
    		break;
    	}
    	return errorMsgId;
    }
    
	/**
	 * Maps file-open return values 0 to 38 one-to-one onto open_file_error_N, so a returnValue of
	 * 12 yields open_file_error_12, while negative values and anything above 38 yield 0.
	 */
	public static int getOpenFileErrorMsgId(int returnValue)
	{
		int errorMsgId = 0;
		switch (returnValue)
		{
		// Unlike the other two methods, 0 is a listed code here, so a returnValue of 0 produces a
		// real message rather than the not-found result.
		case 0:
			errorMsgId = R.string.open_file_error_0;
			break;
		case 1:
			errorMsgId = R.string.open_file_error_1;
			break;
		case 2:
			errorMsgId = R.string.open_file_error_2;
			break;
		case 3:
			errorMsgId = R.string.open_file_error_3;
			break;
		case 4:
			errorMsgId = R.string.open_file_error_4;
			break;
		case 5:
			errorMsgId = R.string.open_file_error_5;
			break;
		case 6:
			errorMsgId = R.string.open_file_error_6;
			break;
		case 7:
			errorMsgId = R.string.open_file_error_7;
			break;
		case 8:
			errorMsgId = R.string.open_file_error_8;
			break;
		case 9:
			errorMsgId = R.string.open_file_error_9;
			break;
		case 10:
			errorMsgId = R.string.open_file_error_10;
			break;
		case 11:
			errorMsgId = R.string.open_file_error_11;
			break;
		case 12:
			errorMsgId = R.string.open_file_error_12;
			break;
		case 13:
			errorMsgId = R.string.open_file_error_13;
			break;
		case 14:
			errorMsgId = R.string.open_file_error_14;
			break;
		case 15:
			errorMsgId = R.string.open_file_error_15;
			break;
		case 16:
			errorMsgId = R.string.open_file_error_16;
			break;
		case 17:
			errorMsgId = R.string.open_file_error_17;
			break;
		case 18:
			errorMsgId = R.string.open_file_error_18;
			break;
		case 19:
			errorMsgId = R.string.open_file_error_19;
			break;
		case 20:
			errorMsgId = R.string.open_file_error_20;
			break;
		case 21:
			errorMsgId = R.string.open_file_error_21;
			break;
		case 22:
			errorMsgId = R.string.open_file_error_22;
			break;
		case 23:
			errorMsgId = R.string.open_file_error_23;
			break;
		case 24:
			errorMsgId = R.string.open_file_error_24;
			break;
		case 25:
			errorMsgId = R.string.open_file_error_25;
			break;
		case 26:
			errorMsgId = R.string.open_file_error_26;
			break;
		case 27:
			errorMsgId = R.string.open_file_error_27;
			break;
		case 28:
			errorMsgId = R.string.open_file_error_28;
			break;
		case 29:
			errorMsgId = R.string.open_file_error_29;
			break;
		case 30:
			errorMsgId = R.string.open_file_error_30;
			break;
		case 31:
			errorMsgId = R.string.open_file_error_31;
			break;
		case 32:
			errorMsgId = R.string.open_file_error_32;
			break;
		case 33:
			errorMsgId = R.string.open_file_error_33;
			break;
		case 34:
			errorMsgId = R.string.open_file_error_34;
			break;
		case 35:
			errorMsgId = R.string.open_file_error_35;
			break;
		case 36:
			errorMsgId = R.string.open_file_error_36;
			break;
		case 37:
			errorMsgId = R.string.open_file_error_37;
			break;
		case 38:
			errorMsgId = R.string.open_file_error_38;
			break;		
		}
		return errorMsgId;
	}
}

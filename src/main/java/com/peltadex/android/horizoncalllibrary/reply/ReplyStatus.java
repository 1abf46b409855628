/*
 * Maps the one-byte status codes exchanged with the node to named constants, some of which carry a
 * show-error flag and a string resource id for the error text. fromCode scans the constants in
 * declaration order and returns the first whose code matches, or Unknown when none does. Constants
 * built with only a code leave showError false and errorResId 0, so getErrorText gives empty text
 * for them.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.content.Context;

public enum ReplyStatus {
	VlaMode((byte) 0),
	/**
	 * Codes above 127 are stored as negative bytes: (byte) 200 is -56 and (byte) 255 is -1.
	 * Lookups compare bytes on both sides, so they still match.
	 */
	OK((byte) 200),
	OK_ExtraCost((byte) 201),
	Rereoute((byte)1),
	ReservedPhone((byte)2),
	ReservedLine((byte)3),
	/**
	 * Shares code 3 with ReservedLine, which is declared first, so fromCode(3) returns
	 * ReservedLine.
	 */
	WrongPin((byte)3, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Wrong_PIN),
	Reserved((byte)4),
	/**
	 * Shares code 4 with Reserved, which fromCode returns for that code.
	 */
	Busy((byte)4, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Busy),
	NotReserved((byte)5),
	Cancel((byte)6, false, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Cancel),
	No((byte)7),
	Ack((byte)8),
	RetryLater((byte)9),
	AckSeen((byte)10),
	AckTyping((byte)11),
	/**
	 * Shares code 11 with AckTyping, which fromCode returns for that code.
	 */
	NoRouteLocal((byte)11),
	CloseSocket((byte)12),
	KeepOpen((byte)13),
	ReserveBusy((byte)14, false, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Busy),
	OutOfCredit ((byte)23, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Out_Of_Credit),
	Error((byte)255, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Cannot_Connect),
	InvalidSignature((byte)254, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Cannot_Connect),
	WrongVersion((byte)253, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Wrong_Version),
	UnknownInstruction((byte)252, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Wrong_Request),
	InvalidHeader((byte)251, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Server_Error),
	GenericDataTooBig((byte)250, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Server_Error),
	DatabaseError((byte)249, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Server_Error),
	NoRoute((byte)248, true, 0),
	None((byte)247, true, 0),
	SocketError((byte)246, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Network_Error),
	NoCredit((byte)245, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Out_Of_Credit),
	Unknown((byte)244, true, 0),
	NotConnected((byte) 243, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_No_Connection),
	NotFound((byte) 242, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Not_Found),
	IpOutOfRange((byte) 241, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Wrong_IP),
	NoBillingId((byte) 240, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Wrong_Billing_Id),
	InvalidBillingId((byte) 239, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Invalid_Billing_Id),
	NotAvailable((byte) 238, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Not_Available),
	NoAnswer((byte) 237, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_No_Answer),
	InsufficientCreditExpired((byte) 232, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Credit_Expired),
	DailyLimitExceeded((byte) 231, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Daily_Limit_Exceeded),
	AccountInUse((byte) 230, true, com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes.Error_Account_In_Use);

	private final byte code;
	private boolean showError;
	private int errorResId;


	ReplyStatus(final byte code) {
		this.code = code;
	}	
	
	ReplyStatus(final byte code, boolean showError, int errorResId) {
		this.code = code;
		this.showError = showError;
		this.errorResId = errorResId;
	}


    /**
     * Scans every constant linearly on each call, and the first declared match wins.
     */
    public static ReplyStatus fromCode( byte code) {
        for (final ReplyStatus instruction : values()) {
            if (instruction.getCode() == code) {
                return instruction;
            }
        }
        return Unknown;	
    }

    public byte getCode() {
        return code;
    }


    public String getErrorText(Context activity) {
    	String text = "";
    	
    	// Text is loaded only when a resource id was given and a context is passed; otherwise the
    	// result is empty.
    	if ( errorResId != 0 && activity != null) {
    		text = activity.getString(errorResId);
    	}
    	
    	return text;
    }
    
    public boolean isShowError() {
    	return showError;
    }
}

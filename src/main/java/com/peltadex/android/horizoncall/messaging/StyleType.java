/*
 * Integer codes 0 to 12 naming which part of the conversation screens a style setting applies to,
 * such as avatars, backgrounds, text and border colours, and the tones for incoming messages and
 * calls. UNKNOWN is set apart at 127.
 */
package com.peltadex.android.horizoncall.messaging;

public class StyleType {
	
	public static final int ConversationAvatar = 0;
	public static final int ConversationListRowBackground = 1;
	public static final int ConversationListRowTextColour = 2;
	public static final int ConversationListRowBorderColour = 3;
	public static final int ConversationViewBackground = 4;
	public static final int ConversationViewTitleBarBackground = 5;
	public static final int ConversationViewTitleBarTextColour = 6;
	public static final int ConversationViewBubbleFromBackground = 7;
	public static final int ConversationViewBubbleFromTextColour = 8;
	public static final int ConversationViewBubbleToBackground = 9;
	public static final int ConversationViewBubbleToTextColour = 10;
	public static final int IncomingMessageTone = 11;
	public static final int IncomingCallTone = 12;
	public static final int UNKNOWN = 127;

}

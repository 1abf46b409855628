/*
 * Turns a reply status and the server's error text into a message for the user, starting from the
 * Cannot Connect resource string. For Error status, text that starts with ERROR_TEXT_PREFIX is
 * used whole. Other text is split on commas not preceded by a backslash, and escaped "\," is
 * restored to ",". The long form takes the second field and the short form the first. Any other
 * status uses its own error text when that is non-empty.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;

public class ErrorMessages {

	public final String getErrorMessage(final ReplyStatus status, final String replyErrorMessage) {
		String errorMsg = Session.getContext().getResources().getString(ResourceIds.StringRes.Error_Cannot_Connect);
		if(status == ReplyStatus.Error) {
			if(StringUtils.isNotEmpty(replyErrorMessage)) {
				if(replyErrorMessage.startsWith(Strings.ERROR_TEXT_PREFIX)) {
					errorMsg = replyErrorMessage;
				} else {
					// For "E12,Server busy\, retry" the split gives "E12" and "Server busy\,
					// retry", so the result is "Server busy, retry".
					final String array[] = replyErrorMessage.split("(?<!\\\\)\\,");
					if(array.length > 1) {
						errorMsg = array[1];
					} else if(array.length > 0) {
						errorMsg = array[0];
					}
					errorMsg = errorMsg.replaceAll("\\\\,", ",");
				}
			}
		} else {
			final String s = status.getErrorText(AppContext.getCurrentActivity());
			if(!StringUtils.isEmpty(s)) {
				errorMsg = s;
			}
		}
		return errorMsg;
	}

	public final String getShortErrorMessage(final ReplyStatus status, final String replyErrorMessage) {
		String errorMsg = Session.getContext().getResources().getString(ResourceIds.StringRes.Error_Cannot_Connect);
		if(status == ReplyStatus.Error) {
			if(StringUtils.isNotEmpty(replyErrorMessage)) {
				if(replyErrorMessage.startsWith(Strings.ERROR_TEXT_PREFIX)) {
					errorMsg = replyErrorMessage;
				} else {
					// For the same input "E12,Server busy\, retry" this returns "E12".
					final String array[] = replyErrorMessage.split("(?<!\\\\)\\,");
					if(array.length > 0) {
						errorMsg = array[0];
					}
					errorMsg = errorMsg.replaceAll("\\\\,", ",");
				}
			}
		} else {
			final String s = status.getErrorText(AppContext.getCurrentActivity());
			if(!StringUtils.isEmpty(s)) {
				errorMsg = s;
			}
		}
		return errorMsg;
	}
}

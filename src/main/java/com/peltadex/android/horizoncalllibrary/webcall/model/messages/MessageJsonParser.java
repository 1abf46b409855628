package com.peltadex.android.horizoncalllibrary.webcall.model.messages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the web companion's messages as JSON: keys are the field names, enums their names and
 * dates milliseconds since the epoch. Unset values are left out.
 */
public class MessageJsonParser {

	public String toJson(InitialisationMessage message) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("messageType", name(message.messageType));
		jo.put("brand", message.brand);
		jo.put("userExt", message.userExt);
		jo.put("id", message.id);
		jo.put("lattitude", message.lattitude);
		jo.put("longitude", message.longitude);
		jo.put("permissions", name(message.permissions));
		jo.put("segmentTypes", message.segmentTypes);
		jo.put("terminalId", message.terminalId);
		JSONArray conversations = new JSONArray();
		if (message.conversations != null) {
			for (Conversation conversation : message.conversations) {
				conversations.put(toJsonObject(conversation));
			}
		}
		jo.put("conversations", conversations);
		JSONArray sessions = new JSONArray();
		if (message.sessions != null) {
			for (SessionInfo session : message.sessions) {
				JSONObject so = new JSONObject();
				so.put("contactId", session.contactId);
				so.put("displayName", session.displayName);
				so.put("phoneNumber", session.phoneNumber);
				so.put("userExt", session.userExt);
				sessions.put(so);
			}
		}
		jo.put("sessions", sessions);
		return jo.toString();
	}

	public String toJson(NewDataMessage message) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("sessionId", message.sessionId);
		jo.put("fromUserExt", message.fromUserExt);
		jo.put("status", name(message.status));
		jo.put("contentType", name(message.contentType));
		jo.put("message", message.message);
		jo.put("date", message.date);
		jo.put("direction", name(message.direction));
		return jo.toString();
	}

	protected JSONObject toJsonObject(Conversation conversation) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("groupId", conversation.groupId);
		if (conversation.date != null) {
			jo.put("date", conversation.date.getTime());
		}
		jo.put("displayName", conversation.displayName);
		jo.put("number", conversation.number);
		jo.put("contact", conversation.contact);
		JSONArray messages = new JSONArray();
		List<DataMessage> list = conversation.messages;
		if (list != null) {
			for (DataMessage message : list) {
				JSONObject mo = new JSONObject();
				mo.put("text", message.text);
				mo.put("direction", name(message.direction));
				mo.put("status", name(message.status));
				mo.put("contentType", name(message.contentType));
				messages.put(mo);
			}
		}
		jo.put("messages", messages);
		return jo;
	}

	protected static String name(Enum<?> value) {
		return value == null ? null : value.name();
	}
}

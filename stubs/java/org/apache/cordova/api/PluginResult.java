/*
 * Stand-in for the Cordova 1.x Android framework (no registry serves it): the result of a
 * plugin call, handed to the page as {status, message, keepCallback}.
 */
package org.apache.cordova.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResult {
	public enum Status { NO_RESULT, OK, ERROR, INVALID_ACTION, JSON_EXCEPTION }

	private final Status status;
	private final Object message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, (Object) message);
	}

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	/** The result as the page reads it: status is Status's ordinal. */
	public String toJSONString() {
		try {
			return new JSONObject().put("status", status.ordinal()).put("message", message)
				.put("keepCallback", keepCallback).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

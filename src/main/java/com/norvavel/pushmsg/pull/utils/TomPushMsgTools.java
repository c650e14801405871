/*
 * Small helpers: lenient int and string conversion with fallbacks, and one blocking HTTP POST
 * whose reply body a PushMsgInfo request parses.
 */
package com.norvavel.pushmsg.pull.utils;

import android.content.Context;

import com.norvavel.pushmsg.pull.entity.PushMsgInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TomPushMsgTools {

	public static int toInt(String str, int def) {
		try {
			// Any exception, a null str included, gives def; trimming first makes " 7 " give 7,
			// while "12a" gives def.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String toStr(Object obj, String def) {
		return obj == null ? def : obj.toString();
	}

	/**
	 * POSTs the request's XML to url; a PushMsgInfo reads the answer.
	 */
	public static void httpExec(Context context, String url, Object request) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			// Only a PushMsgInfo reads the reply; for any other request the body is opened and
			// closed unread.
			if (request instanceof PushMsgInfo) {
				((PushMsgInfo) request).read(in, context);
			}
			in.close();
		} catch (Exception e) {
			// Every exception is logged here and not rethrown, including the IOException that
			// getInputStream raises on a 4xx or 5xx reply, so the caller gets no result either
			// way.
			TomPushMsgLog.e("httpExec " + url + " : " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}

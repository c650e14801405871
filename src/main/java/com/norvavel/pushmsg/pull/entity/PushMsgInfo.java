/*
 * Builds the XML request that asks the server for push messages and parses the reply into
 * PushMsgTypes holding PushMsgValue items. The constructor gathers the device model, OS release
 * and screen size, and toString turns them with the ids into the request body. read parses the
 * reply with DOM and flattens it into nested maps through addRetValue. addMsgType then walks the
 * msgpush map to build the types and messages, adding each message to the static
 * TomPushMsgService.msgValues list as well. isSucceed ends false when parsing fails or the st
 * status is not "0".
 */
package com.norvavel.pushmsg.pull.entity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.norvavel.pushmsg.pull.TomPushMsgService;
import com.norvavel.pushmsg.pull.utils.TomPushMsgLog;
import com.norvavel.pushmsg.pull.utils.TomPushMsgTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * 消息提醒信息
 * </p>
 * 
 */
public class PushMsgInfo {
	/**
	 * Starts true, and only read sets it to false.
	 */
	public boolean isSucceed = true;

	public String uid;
	private String partnerid;
	private String qid;
	private String gid;
	private String reqMsgVsn;
	private String mtype;
	private String msysvsn;
	/**
	 * The constructor always overwrites this default.
	 */
	private String mdpi = "M";

	private static final String STATE_SUCCESS = "0";

	private HashMap<String, Object> retValue;

	public int pushMsgTypesSize;
	public String reqTime;
	public String viewTime;

	public List<PushMsgTypes> pushMsgTypesList;

	public PushMsgInfo(Context context, String uid, String reqMsgVsn,
			String partnerid, String qid, String gid) {
		this.reqMsgVsn = reqMsgVsn;
		this.uid = uid;

		WindowManager winManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();

		this.partnerid = partnerid;
		this.qid = qid;
		this.gid = gid;

		String strMtype = Build.MODEL;
		// Quote characters are stripped from the model name, and the CDATA wrapper keeps any other
		// markup characters from breaking the request XML.
		strMtype = strMtype.replaceAll("\"", "");
		strMtype = strMtype.replaceAll("”", "");
		strMtype = strMtype.replaceAll("“", "");
		strMtype = strMtype.replaceAll("'", "");

		this.mtype = "<![CDATA[" + strMtype + "]]>";
		this.msysvsn = "Android" + Build.VERSION.RELEASE;
		// Height comes before width, e.g. 1920_1080.
		this.mdpi = display.getHeight() + "_" + display.getWidth();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<xml><a>getmsgpushinfov05</a><cmd>getmsgpushinfov05</cmd>")
				.append("<uid>").append(uid).append("</uid>")
				.append("<partnerid>").append(partnerid).append("</partnerid>")
				.append("<qid>").append(qid).append("</qid>")
				.append("<gid>").append(gid).append("</gid>")
				.append("<msgvsn>").append(reqMsgVsn).append("</msgvsn>")
				.append("<mdpi>").append(mdpi).append("</mdpi>")
				.append("<mtype>").append(mtype).append("</mtype>")
				.append("<msysvsn>").append(msysvsn).append("</msysvsn>")
				.append("</xml>");

		return sb.toString();
	}

	/**
	 * Repeats most request fields as a query string with the current time in milliseconds; uid and
	 * msysvsn are left out, and mtype still carries its CDATA wrapper.
	 */
	public String getCommentString() {
		StringBuffer sb = new StringBuffer();
		sb.append("partnerid=").append(partnerid).append("&")
				.append("qid=").append(qid).append("&")
				.append("gid=").append(gid).append("&")
				.append("msgvsn=").append(reqMsgVsn).append("&")
				.append("mdpi=").append(mdpi).append("&")
				.append("mtype=").append(mtype).append("&")
				.append("time=").append(System.currentTimeMillis());

		return sb.toString();
	}

	public void read(InputStream in, Context context) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明，防止外部实体注入；不支持时照常解析
		try {
			// A parser that lacks this feature only logs the failure, and parsing goes on.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			TomPushMsgLog.e(e.toString());
		}

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(in);

			Element root = doc.getDocumentElement();

			// Only the first st element is checked below, and only its first child node.
			NodeList errs = root.getElementsByTagName("st");

			retValue = addRetValue(root);
			// retValue is null when the root has no child nodes, and addMsgType dereferences
			// required keys, so a missing ac or reqtime also lands in this catch with the message
			// lists left partly built.
			try {
				if (retValue.containsKey("msgpush")) {
					addMsgType("msgpush");
				}
			}catch (NullPointerException e){
				TomPushMsgLog.e("no request tag.. " + e.toString());
			}

			if (errs.getLength() > 0) {
				Element st = (Element) errs.item(0);
				if (!STATE_SUCCESS
						.equals(st.getChildNodes().item(0).getNodeValue())) {
					this.isSucceed = false;
				}
			}
		} catch (ParserConfigurationException e) {
			this.isSucceed = false;
			TomPushMsgLog.e(e.toString());
		} catch (SAXException e) {
			this.isSucceed = false;
			TomPushMsgLog.e(e.toString());
		} catch (IOException e) {
			this.isSucceed = false;
			TomPushMsgLog.e(e.toString());
		}
	}

	/**
	 * Converts an element's child elements into a map. A child whose only node is text maps its
	 * tag to that string; a child with other content maps to a recursive map; an empty child is
	 * skipped. A repeated tag with nested content gets its DOM child index appended, so a second
	 * msg at index 3 becomes msg3, while a repeated text tag overwrites the earlier value. The
	 * result is null for a null node or one with no child nodes.
	 */
	private HashMap<String, Object> addRetValue(Element node) {
		if (node == null) {
			return null;
		}
		NodeList children = node.getChildNodes();
		HashMap<String, Object> ret = null;

		if (children.getLength() > 0) {
			ret = new HashMap<String, Object>();
			Element child;
			for (int i = 0; i < children.getLength(); i++) {
				if (!(children.item(i) instanceof Element))
					continue;
				child = (Element) children.item(i);
				if (child.getChildNodes().getLength() > 0) {
					if (child.getChildNodes().getLength() == 1
							&& child.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE) {
						ret.put(child.getNodeName(), child.getChildNodes()
								.item(0).getNodeValue());
					} else {
						if (ret.containsKey(child.getTagName())) {
							// i counts every child node, whitespace text included, so the suffix
							// is the DOM position and not a running count.
							ret.put(child.getTagName() + i,
									addRetValue(child));
						} else {
							ret.put(child.getTagName(), addRetValue(child));
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Requires ac and reqtime in the named map, while viewtime defaults to "60000";
	 * pushMsgTypesList is created only when ac is above zero and otherwise stays null.
	 */
	private void addMsgType(String root) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> msgTpList = (HashMap<String, Object>) retValue
				.get(root);
		this.pushMsgTypesSize = TomPushMsgTools.toInt(msgTpList.get("ac")
				.toString(), 0);
		this.reqTime = msgTpList.get("reqtime").toString();
		this.viewTime = TomPushMsgTools.toStr(msgTpList.get("viewtime"),
				"60000");

		if (pushMsgTypesSize > 0) {
			this.pushMsgTypesList = new ArrayList<PushMsgTypes>();

			for (Map.Entry<String, Object> children : msgTpList.entrySet()) {
				// Type entries are the keys msgtype, msgtype5 and so on, as produced by
				// addRetValue's duplicate naming.
				if (children.getKey().startsWith("msgtype") == false)
					continue;

				@SuppressWarnings("unchecked")
				HashMap<String, Object> mMsgTypes = (HashMap<String, Object>) children
						.getValue();

				PushMsgTypes pushMsgTypes = new PushMsgTypes();

				pushMsgTypes.pushMsgTypesSize = TomPushMsgTools.toInt(
						mMsgTypes.get("ac").toString(), 0);
				pushMsgTypes.pushMsgTypesName = mMsgTypes.get("tname")
						.toString();
				int msgType = TomPushMsgTools.toInt(mMsgTypes.get("type")
						.toString(), 0);
				String pushMsgVsn = TomPushMsgTools.toStr(
						mMsgTypes.get("msgvsn"), "");

				if (pushMsgTypes.pushMsgTypesSize > 0) {
					pushMsgTypes.pushMsgValueList = new ArrayList<PushMsgValue>();
					for (Map.Entry<String, Object> mChild : mMsgTypes.entrySet()) {
						// Message entries are the keys starting with msg, except msgvsn, which
						// holds the type's version string.
						if (mChild.getKey().startsWith("msg") == false
								|| mChild.getKey().endsWith("vsn"))
							continue;
						@SuppressWarnings("unchecked")
						HashMap<String, Object> msgValues = (HashMap<String, Object>) mChild
								.getValue();

						PushMsgValue pushMsgValue = new PushMsgValue();
						pushMsgValue.msgType = msgType;
						pushMsgValue.pushMsgVsn = pushMsgVsn;
						pushMsgValue.pushMsgID = TomPushMsgTools.toInt(
								msgValues.get("id").toString(), 0);
						pushMsgValue.pushMsgContent = TomPushMsgTools.toStr(
								msgValues.get("msginfo"), "");
						pushMsgValue.pushMsgTitle = TomPushMsgTools.toStr(
								msgValues.get("msgtitle"), "");
						pushMsgValue.pushMsgUrl = TomPushMsgTools.toStr(
								msgValues.get("msgurl"), "");
						pushMsgValue.pushMsgisFp = TomPushMsgTools.toStr(
								msgValues.get("isfp"), "");
						pushMsgValue.pushMsgpTime = TomPushMsgTools.toStr(
								msgValues.get("ptime"), "");
						String strSTime = "";
						try {
							strSTime = TomPushMsgTools.toStr(
									msgValues.get("stime"), "");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The display time falls back to ptime when stime is missing or empty.
						if (TextUtils.isEmpty(strSTime)) {
							try {
								strSTime = TomPushMsgTools.toStr(
										msgValues.get("ptime"), "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						pushMsgValue.pushMsgShowViewTime = strSTime;
						pushMsgValue.pushMsgeTime = TomPushMsgTools.toStr(
								msgValues.get("etime"), "");
						pushMsgValue.pushMsgeAction = TomPushMsgTools.toStr(
								msgValues.get("action"), "");
						// pageid has the form type_info. The default "0_" splits to just ["0"]
						// because trailing empty strings are dropped, so the page fields below
						// keep their defaults. Only the text between the first and second
						// underscore becomes the info.
						pushMsgValue.pushMsgePage = TomPushMsgTools.toStr(
								msgValues.get("pageid"), "0_");

						String[] m = pushMsgValue.pushMsgePage.split("_");
						if (m.length >= 2) {
							pushMsgValue.pushMsgePageType = Integer
									.valueOf(m[0]);
							if (pushMsgValue.pushMsgePageType == TomPushMsgService.MSGPUSH_PAGETYPE_PAGE) {
								// For an activity page, "com.example.Main?k=v" gives the info
								// com.example.Main and the param k=v; text without a ? sets only
								// the info.
								String[] m1 = m[1].split("\\?");
								if (m1 != null && m1.length >= 2) {
									pushMsgValue.pushMsgePageInfo = m1[0];
									pushMsgValue.pushMsgePageInfoParam = m1[1];
								} else if (m1 != null && m1.length == 1) {
									pushMsgValue.pushMsgePageInfo = m1[0];
								}
							} else {
								pushMsgValue.pushMsgePageInfo = m[1];
							}
						}

						pushMsgTypes.pushMsgValueList.add(pushMsgValue);
						// Each message also goes into the service's static list, which is shared
						// across every read.
						TomPushMsgService.msgValues.add(pushMsgValue);
					}
				}

				this.pushMsgTypesList.add(pushMsgTypes);
			}
		}
	}
}

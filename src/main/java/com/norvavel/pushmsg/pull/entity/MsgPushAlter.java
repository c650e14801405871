/*
 * Holds the ids of a push message that the user acted on, and writes them out as the XML body of
 * the action report sent from the notify receiver.
 */
package com.norvavel.pushmsg.pull.entity;

public class MsgPushAlter {
	String uid;
	String qid;
	String gid;
	String partnerid;
	int msgid;
	int msgtype;
	
	public MsgPushAlter(String uid, String qid, String gid, String partnerid, int msgid,
			int msgtype) {
		super();
		this.uid = uid;
		this.qid = qid;
		this.gid = gid;
		this.partnerid = partnerid;
		this.msgid = msgid;
		this.msgtype = msgtype;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Fields are written as they are, so a null id appears as the text null inside its tag.
		sb.append("<xml><a>msgpushalter</a><cmd>msgpushalter</cmd><uid>").append(uid).append("</uid>")
		.append("<qid>").append(qid).append("</qid>")
		.append("<gid>").append(gid).append("</gid>")
		.append("<partnerid>").append(partnerid).append("</partnerid>")
		.append("<msgid>").append(msgid).append("</msgid>")
		.append("<msgtype>").append(msgtype).append("</msgtype></xml>");
		
		return sb.toString();
	}
}

/*
 * One push message as parsed from the server reply, holding its text, its time strings and the
 * destination a click opens. Only pushMsgID decides identity: equals and hashCode use nothing
 * else, so two values with the same id are equal in hashed collections whatever their other fields
 * hold.
 */
package com.norvavel.pushmsg.pull.entity;

import java.io.Serializable;

/**
 * <p>Title:消息节点</p>
 * <p>Description:消息节点</p>
 *
 */
public class PushMsgValue implements Serializable {

	private static final long serialVersionUID = -7060210544600864481L;

	public int msgType;       			//消息类型
	public String pushMsgVsn;
	public int pushMsgID;			//消息ID
	public String pushMsgContent;	//消息节点中的info，内容
	public String pushMsgTitle;		//消息节点中的title，标题
	public String pushMsgUrl;
	public String pushMsgisFp;	
	public String pushMsgpTime;
	/**
	 * Holds stime, or ptime when stime is missing or empty.
	 */
	public String pushMsgShowViewTime;	
	public String pushMsgeTime;
	public String pushMsgeAction;
	public String pushMsgePage;
	/**
	 * Stays 0 when pageid has no info part after an underscore.
	 */
	public int pushMsgePageType;
	public String pushMsgePageInfo;
	/**
	 * Set only for the activity page type, and only when the info contains a ?.
	 */
	public String pushMsgePageInfoParam;
	
	@Override
	public String toString(){
		// Leaves out pushMsgID and pushMsgShowViewTime.
		StringBuffer sb = new StringBuffer();
		sb.append("msgType=").append(msgType)
				.append("&pushMsgContent=").append(pushMsgContent)
				.append("&pushMsgeAction=").append(pushMsgeAction)
				.append("&pushMsgePage=").append(pushMsgePage)
				.append("&pushMsgePageInfo=").append(pushMsgePageInfo)
				.append("&pushMsgePageInfoParam=").append(pushMsgePageInfoParam)
				.append("&pushMsgePageType=").append(pushMsgePageType)
				.append("&pushMsgTitle=").append(pushMsgTitle)
				.append("&pushMsgpTime=").append(pushMsgpTime)
				.append("&pushMsgeTime=").append(pushMsgeTime)
				.append("&pushMsgUrl=").append(pushMsgUrl)
				.append("&pushMsgVsn=").append(pushMsgVsn)
				.append("&pushMsgisFp=").append(pushMsgisFp);
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {
			if (o instanceof PushMsgValue) {
				PushMsgValue value = (PushMsgValue)o;
				if (value.pushMsgID == this.pushMsgID) {
					result = true;
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Returns the same id that equals compares, so values equal by id always share a hash.
		return pushMsgID;
	}
}

/*
 * Groups the messages of one type from the server reply, together with the count and the name the
 * reply gives for that type.
 */
package com.norvavel.pushmsg.pull.entity;

import java.util.List;

/**
 * <p>Title:消息类型</p>
 * <p>Description:消息类型</p>
 *
 */
public class PushMsgTypes {
	public int pushMsgTypesSize;		//该类型消息总数
	public String pushMsgTypesName;		//消息类型的名称
	/**
	 * Stays null when the type's count is zero or less.
	 */
	public List<PushMsgValue> pushMsgValueList;
}

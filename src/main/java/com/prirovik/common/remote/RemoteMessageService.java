/*
 * Contract for listing, polling, reading and marking messages, scoped by application guId, set,
 * year and operator.
 */
package com.prirovik.common.remote;

/**
 * 平台的消息服务
 */
public interface RemoteMessageService {

	public String getMessages(Long appGuId, Integer setId, Integer year, Long operGuId, String auth, String type);

	public String checkNewestMessage(Long appGuId, Integer setId, Integer year, Long operGuId, String auth, String type);

	public String getMessageContent(Long messageId);

	public void saveMessageReaded(Long appGuId, Integer setId, Integer year, Long operGuId, Long messageId);
}

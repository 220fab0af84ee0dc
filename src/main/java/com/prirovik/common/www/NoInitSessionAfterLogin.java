/*
 * Fallback ISessionOperator that SessionOperatorFactory uses when no class is configured; both
 * callbacks return without touching the session or the operator.
 */
package com.prirovik.common.www;

import com.prirovik.common.dto.OperatorDTO;

import javax.servlet.http.HttpSession;

/**
 * 默认的会话操作：不向会话中加入任何信息
 */
public class NoInitSessionAfterLogin implements ISessionOperator {

	public void excute(HttpSession session, OperatorDTO operator) {
	}

	public void excuteByChangeYear(HttpSession session, OperatorDTO operator, Integer oldYear, Integer year) {
	}
}

/*
 * Callback pair that SessionOperatorFactory instantiates; the year-change variant also receives
 * the previous year and the new year.
 */
package com.prirovik.common.www;

import com.prirovik.common.dto.OperatorDTO;

import javax.servlet.http.HttpSession;

/**
 * 登录后和切换年度后，由应用向会话中加入自己的信息
 */
public interface ISessionOperator {

	public void excute(HttpSession session, OperatorDTO operator);

	public void excuteByChangeYear(HttpSession session, OperatorDTO operator, Integer oldYear, Integer year);
}

/*
 * Resolves the cached session map for a request from its current_user_logon_key header. A missing
 * header and an unknown or flushed key both raise the same re-login BusinessException.
 */
package cn.com.braranex.core.www.client;

import com.prirovik.common.exception.BusinessException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FrameSession {
	
	public static Map getSession(HttpServletRequest request){
		
		String curruserkey = request.getHeader("current_user_logon_key");
		if(curruserkey==null){
			throw new BusinessException("获取用户信息失败，请重新登录！");
		}
		Map session = FrameCache.getSession(curruserkey);
		if(session==null){
			throw new BusinessException("获取用户信息失败，请重新登录！");
		}
		return session;
		
	}

}

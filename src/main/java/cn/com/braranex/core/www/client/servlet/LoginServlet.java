/*
 * Logs a user in either by password or by USB certificate, then sets up the session the same way
 * as the passport login. The path depends on whether the signed parameter is present. Failures are
 * thrown as exceptions rather than written to the response. On success the operator, default year
 * and set, and rights are stored and the session operator runs. All attributes are then moved into
 * FrameCache under a fresh logon key. The reply is an XML body with the key and session id plus a
 * logon cookie, not a redirect.
 */
package cn.com.braranex.core.www.client.servlet;

import cn.com.braranex.core.www.client.FrameCache;

import com.prirovik.common.Config;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.exception.BusinessException;
import com.prirovik.common.exception.BusinessServletException;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.util.Encoder;
import com.prirovik.common.util.IJITAuthUtil;
import com.prirovik.common.util.JITIIMAuthUtil;
import com.prirovik.common.util.UsbKeyUtil2;
import com.prirovik.common.www.SessionOperatorFactory;
import com.prirovik.security.MD5Password;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 用户登录的请求处理的Servlet
 * 
 *
 */
public class LoginServlet extends HttpServlet{
	private static final long serialVersionUID = -250414263239835414L;

	protected void doGet(HttpServletRequest request,HttpServletResponse response)
			throws ServletException,IOException {
		doPost(request, response);// 逻辑一样的直接扔这里
	}
	
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		HttpSession session = request.getSession();
		
		String code = request.getParameter("operatorCode");
		String password = request.getParameter("password");
		String signed = request.getParameter("signed"); 
	    String randomNum = request.getParameter("ORIGINAL_DATA_KEY");
		// Replaced on both paths; the empty DTO is never used for the session.
		OperatorDTO operator = new OperatorDTO();
		Map<String,String> map = new HashMap<String, String>();
		// A blank code, even after trimming, is rejected before either path with
		// BusinessServletException; later checks throw BusinessException.
		if (code == null || "".equals(code.trim())) {
			throw new BusinessServletException(new StringBuffer("用户帐号不能为空").toString());
		} 
		// 判断是否使用USB
        if (signed == null || "".equals(signed)) {//不采用USB控件
        	if (code == null || "".equals(code)) {
    			throw new BusinessException(new StringBuffer("请输入用户名称或者插入正确的USB").toString());
    		}
    		// Checks run in a fixed order: account exists, password given, password matches, then
    		// login type. An unknown account is therefore reported before any password problem.
    		operator = Remote.getRemoteOperatorService().getOperatorByCode(code);
    		if (operator == null) {
    			throw new BusinessException(new StringBuffer("此帐号[").append(code).append("]不存在").toString());
    		}
			if (password == null || "".equals(password.trim())) {//密码为空
				throw new BusinessException(new StringBuffer("密码不能为空，请输入密码").toString());
			}
			if (!MD5Password.checkPassword(operator.getPassword(), password)) {//加密后的密码不正确
				throw new BusinessException(new StringBuffer("输入的帐户[").append(code).append("]密码不正确，无法登陆系统").toString());
			}
			// The password path accepts only login type null or "0". Type "1" gets the USB message
			// and any other type gets the mixed-login message.
			if (operator.getLoginType() != null && !"0".equals(operator.getLoginType())) {//用户为usb登录或者混合登录
				String mode = "";
				if ("1".equals(operator.getLoginType()))
					mode="USB登录";
				else
					mode = "混合登录";
				throw new BusinessException(new StringBuffer("当前帐号[").append(code).append("]采用").append(mode).append("模式，请插入USB！").toString());
			}
        } else {
        	//使用USB控件
        	String mode = Config.getAttribute("application.UsbGateWay");
    		if (mode != null && !"".equals(mode) && !"true".equals(mode.trim())) {
    			mode = "0";
    		}else{
    			mode = "1";
    		}
    		// approveCertificate receives the random challenge first and the signature second.
    		Object[] obj = new Object[2];
    		obj[0] = randomNum;
    		obj[1] = signed;
    		String gateWay = Config.getAttribute("application.UsbGateWay");
    		IJITAuthUtil keyutil = null;
			// 利用application.UsbGateWay控制USB控件
			if("false".equals(gateWay)){
				keyutil = new JITIIMAuthUtil();
			}else{
				keyutil = new UsbKeyUtil2();
			}
			map = keyutil.approveCertificate(obj);
			if(map == null || map.size() == 0){
				throw new BusinessException("请选择正确的证书！");
			}
			// String.valueOf turns a missing entry into the text "null".
			String userToken = String.valueOf(map.get("X509Certificate.SerialNumber"));
			String allUserName = String.valueOf(map.get("X509Certificate.SubjectDN"));
			int i = allUserName.indexOf(",");
			// Takes the text from index 3 up to the first comma, so "CN=abc,O=x" yields "abc".
			String userName = allUserName.substring(3, i); 
			//通过证书获取用户
    		operator = Remote.getRemoteOperatorService().getOperatorByToken(userToken,userName);
    		// A certificate match still needs a guid. Login type null or "0" counts as no match,
    		// type "2" also needs the code and password, and any other type needs only the code.
    		if (operator != null) {
    			if (operator.getGuId() == null) {
        			throw new BusinessException(new StringBuffer("输入的帐户[").append(code).append("]证书不正确，无法登陆系统").toString());
        		}
    			if(operator.getLoginType() == null || "0".equals(operator.getLoginType())){
    				operator = null;
    			}else if("2".equals(operator.getLoginType())){
    				//混合模式
    				if(!operator.getCode().equals(code) || !MD5Password.checkPassword(operator.getPassword(), password)){
    					throw new BusinessException(new StringBuffer("当前帐户采用混合登录模式，登录名或者密码不正确，无法登陆系统").toString());
    				}
    			}else if(!operator.getCode().equals(code)){
    				throw new BusinessException(new StringBuffer("输入的帐户[").append(code).append("]证书不正确，无法登陆系统").toString());
    			}
    		}
    		// Covers both an unmatched certificate and a password-only account cleared above.
    		if (operator == null) {
    			throw new BusinessException(new StringBuffer("输入的帐户[").append(code).append("]证书不正确，无法登陆系统").toString());
    		}
        }
		//准备session信息和基本缓存信息
		session.setAttribute("user_context", operator);
		String ip = request.getRemoteAddr();
		String sessionId = session.getId();

		// 获取登陆的Key
		String key = Encoder.str2md5(code + "@" + session.getId() + ":" + InetAddress.getLocalHost().getHostAddress());
		if(FrameCache.checkUserKey(key)){
			key = key + "_01";
		}
		// 获取帐套和年度的信息
		String appCode = Config.getAttribute("application.code");
		// Always the stored default year and set; this path has no year override.
		Object[] yearSet = Remote.getRemoteOperatorService().getDefaultYearSet(operator.getGuId(), appCode);
		Remote.getRemoteOnlineUserService().register(key, ip, appCode, key, operator);
		Set funcs = Remote.getRemoteFunctionService().getFunctionsByOperGuId(operator.getGuId(), appCode, (Integer) yearSet[2]);

		session.setAttribute("current_year", yearSet[0]);
		session.setAttribute("current_year_name", yearSet[1]);
		session.setAttribute("current_set_id", yearSet[2]);
		session.setAttribute("current_set_name", yearSet[3]);
		session.setAttribute("user_rights", funcs);
		SessionOperatorFactory.getOperator().excute(session,operator);
		// Stored last, and moved into the cache with all other attributes by the loop below.
		session.setAttribute("current_user_logon_key", key);

		// 把登陆后的缓存信息加入缓存库内
		Enumeration e = session.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			FrameCache.putSession(key, name, session.getAttribute(name));
			session.removeAttribute(name);
		}
		
		response.setContentType("text/html;charset=UTF-8");
		
		Cookie ck = new Cookie("logon_flag_" + key, "true");
		ck.setMaxAge(-1);
		response.addCookie(ck);
		
		PrintWriter out = response.getWriter();
		// The body is "<result><key>K</key><sessionId>S</sessionId></result>", carrying the two
		// values the passport login puts into its redirect URL.
		out.print("<result>");
		out.print("<key>");
		out.print(key);
		out.print("</key>");
		out.print("<sessionId>");
		out.print(sessionId);
		out.print("</sessionId>");
		out.print("</result>");
		out.flush();
		out.close();	
	}
	
}

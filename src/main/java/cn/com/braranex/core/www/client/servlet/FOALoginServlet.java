/*
 * Signs a user in from an encrypted passport parameter. The passport is decrypted to an operator
 * code and the operator is loaded. A logon key is built from the code, the session id and the
 * local host address. The user's default year and set are picked, with a request year overriding
 * the default year. The user is registered as online, rights are loaded and the HttpSession is
 * filled and handed to the session operator. Every attribute is then moved into FrameCache under
 * the key, and the browser is redirected with the key and session id. Any missing passport, empty
 * decryption or unknown code ends in a redirect to the login page.
 */
package cn.com.braranex.core.www.client.servlet;

import cn.com.braranex.core.www.client.FrameCache;

import com.prirovik.common.Config;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.remote.RemoteOperatorService;
import com.prirovik.common.util.Encoder;
import com.prirovik.common.util.Encrypt;
import com.prirovik.common.www.SessionOperatorFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * FOA登陆页面的请求Servlet
 * 
 *
 */
public class FOALoginServlet extends HttpServlet {
	private static final long serialVersionUID = -7549277807214892918L;
	
	/**
	 * One Encrypt instance is shared by all requests to this servlet.
	 */
	private static Encrypt encrypt = new Encrypt();

	protected void doGet(HttpServletRequest request,HttpServletResponse response) 
			throws ServletException,IOException {
		doPost(request, response);// 逻辑一样的直接扔这里
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String passport = request.getParameter("passport");
		String year = request.getParameter("year");
		String yearName = request.getParameter("yearName");
		HttpSession session = request.getSession();
		
		String url = null;
		if (passport != null && !"".equals(passport)) {
			String code = encrypt.createDecryptor(passport);
			if(code != null && !"".equals(code)){
				// 获取用户的基本信息，并获取年度信息、菜单信息
				RemoteOperatorService ros = Remote.getRemoteOperatorService();
				OperatorDTO operator = ros.getOperatorByCode(code);
				if (operator != null) {
					String appCode = Config.getAttribute("application.code");
					session.setAttribute("user_context", operator);
					// 获取登陆的Key
					String ip = request.getRemoteAddr();
					String sessionId = session.getId();
					// The key is the Encoder.str2md5 digest of "code@sessionId:hostAddress", so
					// the same code in another session gives another key.
					String key = Encoder.str2md5(code + "@" + session.getId() + ":" + InetAddress.getLocalHost().getHostAddress());
					// When FrameCache.checkUserKey returns true for the digest, the suffix _01 is
					// added to the key.
					if(FrameCache.checkUserKey(key)){
						key = key + "_01";
					}
					// As the code uses it, index 0 is the year id, 1 the year name, 2 the set id
					// and 3 the set name.
					Object[] yearSet = Remote.getRemoteOperatorService().getDefaultYearSet(operator.getGuId(), appCode);
					// Example: year "2" replaces the default year and its name; empty, missing or
					// "0" keeps the default. The set is never overridden, so rights always follow
					// the default set.
					if((year != null && !"".equals(year)) && !"0".equals(year)){//选择的年度不为 null 或者 '0'
						yearSet[0] = new Integer(year);
						yearSet[1] = utf8tostr(yearName);
					}
					Remote.getRemoteOnlineUserService().register(key, ip, appCode, key, operator);
					Set funcs = Remote.getRemoteFunctionService().getFunctionsByOperGuId(operator.getGuId(), appCode, (Integer) yearSet[2]);
					session.setAttribute("current_year", yearSet[0]);
					session.setAttribute("current_year_name", yearSet[1]);
					session.setAttribute("current_set_id", yearSet[2]);
					session.setAttribute("current_set_name", yearSet[3]);
					session.setAttribute("user_rights", funcs);
					SessionOperatorFactory.getOperator().excute(session,operator);
					// Stored after excute, and like every other attribute it is moved into the
					// cache by the loop below.
					session.setAttribute("current_user_logon_key", key);
					// 把登陆后的缓存信息加入缓存库内
					Enumeration e = session.getAttributeNames();
					while (e.hasMoreElements()) {
						String name = (String) e.nextElement();
						FrameCache.putSession(key, name, session.getAttribute(name));
						session.removeAttribute(name);
					}
					// 获取url访问路径
					url = request.getParameter("url");
					// Only a URL that SSOLoginServlet.isLocalUrl accepts is used; otherwise the
					// framework index page is the target.
					if(url != null && !"".equals(url) && SSOLoginServlet.isLocalUrl(request, url)){
						int i = url.indexOf("?");
						if(i > 0){
							// Example: "/a/x.jsp?p=1" becomes "/a/x.jsp?K&sessionId=S&p=1", so the
							// key is always the first query item.
							url = url.substring(0,i) + "?" + key + "&sessionId=" + sessionId + "&" + url.substring(i + 1);
						}else{
							url = url + "?" + key + "&sessionId=" + sessionId;
						}
					}else{
						url = request.getContextPath() + "/framework/index.htm?" + key + "&sessionId=" + sessionId;
					}
					Cookie ck = new Cookie("logon_flag_" + key, "true");
					// A max age of -1 makes this a session cookie that the browser drops when it
					// closes.
					ck.setMaxAge(-1);
					response.addCookie(ck);
					response.sendRedirect(url);
					return;
				}
			}
		}
		url = request.getContextPath() + "/framework/login.htm";
		response.sendRedirect(url);
	}
		/**
		 * Encodes the text to bytes as GBK, or as ISO8859-1 when os.name contains "Windows". It
		 * then decodes those bytes with the platform default charset. Null or empty input returns
		 * null, and an encoding exception is printed and also yields null.
		 */
		private String utf8tostr(String utf){
				try
				{
					if(utf == null || "".equals(utf)){
						return null;
					}
					
					String bytetype = "GBK";
					String osname = System.getProperty("os.name");
					//如果以后需要部署在其他的操作系统上面在这里添加
					if(osname.indexOf("Windows")>=0)
					{
						bytetype="ISO8859-1";
			
					}				
					byte[] b = utf.getBytes(bytetype);
					return new String(b);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return null;
		}	

}

/*
 * Servlet filter that finds the caller's user key in a header, a request parameter or a cookie,
 * and loads the cached session from FrameCache. When no operator is logged in, it registers one
 * with the remote online-user service. There are two registration paths: a caller outside the
 * trusted-proxy rule supplies a _key header, while a proxy request from a listed server supplies a
 * user code and gets a derived key. After registration the container session's attributes are
 * moved into FrameCache, and the request is wrapped so downstream code sees the key as a header.
 * init must run before doFilter so that appCode and sessionOperator are set.
 */
package cn.com.braranex.core.www.client.filter;

import cn.com.braranex.core.www.client.FrameCache;
import cn.com.braranex.core.www.client.FrameSession;

import com.prirovik.common.Config;
import com.prirovik.common.Params;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.exception.BusinessException;
import com.prirovik.common.exception.BusinessServletException;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.remote.RemoteOnlineUserService;
import com.prirovik.common.util.Encoder;
import com.prirovik.common.www.ISessionOperator;
import com.prirovik.common.www.NoInitSessionAfterLogin;
import com.prirovik.common.www.ProxyRequestWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoLoginFilter implements Filter {
	private static Log log = LogFactory.getLog(AutoLoginFilter.class);
	/**
	 * Static, so shared by every instance of this filter; it is set in init and cleared in
	 * destroy.
	 */
	private static String appCode;
	private static ISessionOperator sessionOperator = null;

	/**
	 * Clearing the statics lets a later init build the session operator again.
	 */
	public void destroy()
	{
		appCode = null;
		sessionOperator = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException 
    {
		// When true, the ProxyRequestWrapper carrying the resolved key headers is passed down the
		// chain instead of the original request.
		boolean check = false;
		ProxyRequestWrapper proxy = null;
        try
        {
            HttpServletRequest req = (HttpServletRequest)request;
            Object user = null;
            Map session = null;
            String curruserkey = null;
            String currsessid = null;
            String usercode = null;
            curruserkey = req.getHeader("current_user_logon_key");
            currsessid = req.getHeader("current_user_logon_session");
            usercode = req.getHeader("current_user_logon_code");
            // The lookup order is header, then parameter, then cookie. On the parameter path the
            // session id comes from the sessionId parameter, replacing any header value.
            if(curruserkey==null || "".equals(curruserkey))
            {
                curruserkey = req.getParameter("current_user_logon_key");
                currsessid = req.getParameter("sessionId");
                if(curruserkey==null || "".equals(curruserkey))
                {
                	// If several cookies match, the last one wins. The continue skips the
                	// session-name test for a cookie already matched as the key.
                	Cookie ck[] = req.getCookies();
                    if(ck != null)
                    {
                    	for(int i=0; i < ck.length; i++)
                        {
                    		Cookie c = ck[i];
                            if("current_user_logon_key".equals(c.getName()))
                            {
                            	curruserkey = c.getValue();
                                continue;
                            }
                            if("current_user_logon_session".equals(c.getName()))
                            {
                            	currsessid = c.getValue();
                            }
                        }

                    }
                }
                if(curruserkey!=null && !"".equals(curruserkey))
                {
                	// FrameSession reads only the header, so a key found in a parameter or cookie
                	// is first copied into a wrapper. An unknown key throws and ends the request
                	// in the catch below.
                	proxy = new ProxyRequestWrapper(req);
                    proxy.setHeader("current_user_logon_key", curruserkey);
                    proxy.setHeader("current_user_logon_session", currsessid);
                    session = FrameSession.getSession(proxy);
                    user = session.get("user_context");
                    check = true;
                }
            } else
            {
            	// On this path an unknown or flushed key throws the re-login error.
            	session = FrameSession.getSession(req);
                user = session.get("user_context");
            }
            // A logged-in session must come with a cookie named logon_flag_ plus the key, with the
            // value true; for example, key k1 needs logon_flag_k1=true. With no key at all the
            // name becomes logon_flag_null, but then session is null and no flag is required.
            Cookie logonCookies[] = req.getCookies();
            boolean logon = false;
            if(logonCookies != null)
            {
            	for(int i=0; i < logonCookies.length; i++)
                {
                	Cookie c = logonCookies[i];
                    if((new StringBuffer("logon_flag_")).append(curruserkey).toString().equals(c.getName()) && "true".equals(c.getValue()))
                    {
                    	logon = true;
                    }
                }

            }
            if(session != null && !logon)
            {
            	throw new BusinessServletException("系统尚未登录，获取自动登录令牌失败，请重新登录！", true);
            }
            // A request counts as a trusted proxy request only if _proxy_request_flag is true,
            // ignoring case, and the remote address is listed under server.ip.
            Set serverIps = Params.getValues("server.ip");
            String proxyRequest = req.getHeader("_proxy_request_flag");
            String clientIp = request.getRemoteAddr();
            if(proxyRequest==null || !"true".equalsIgnoreCase(proxyRequest) || serverIps==null || !serverIps.contains(clientIp))
            {
            	// Registration happens only when no OperatorDTO is in the cached session.
            	// Otherwise the request continues unchanged, or with the wrapper built above.
            	if(user==null || !(user instanceof OperatorDTO))
                {
                	String key = req.getHeader("_key");
                    if(key==null)
                    {
                    	throw new BusinessServletException("系统尚未登录，获取自动登录令牌失败，请重新登录！", true);
                    }
                    // When the caller is a listed server, its _real_client_ip header, if
                    // non-empty, is used as the client address for registration.
                    if(serverIps!=null && serverIps.contains(clientIp))
                    {
                    	String realIp = req.getHeader("_real_client_ip");
                        if(realIp != null && !"".equals(realIp))
                        {
                        	clientIp = realIp;
                        }
                    }
                    RemoteOnlineUserService rous = Remote.getRemoteOnlineUserService();
                    OperatorDTO operator = rous.register(key, clientIp, appCode, key, null);
                    if(operator == null)
                    {
                    	throw BusinessException.nonLoginExcetion();
                    }
                    req.getSession().setAttribute("user_context", operator);
                    // yearSet slots 0 to 3 hold the year, year name, set id and set name, stored
                    // under the matching attributes. Slot 2 must be an Integer because it also
                    // selects the user's functions.
                    Object yearSet[] = Remote.getRemoteOperatorService().getDefaultYearSet(operator.getGuId(), appCode);
                    Set funcs = Remote.getRemoteFunctionService().getFunctionsByOperGuId(operator.getGuId(), appCode, (Integer)yearSet[2]);
                    req.getSession().setAttribute("current_year", yearSet[0]);
                    req.getSession().setAttribute("current_year_name", yearSet[1]);
                    req.getSession().setAttribute("current_set_id", yearSet[2]);
                    req.getSession().setAttribute("current_set_name", yearSet[3]);
                    req.getSession().setAttribute("user_rights", funcs);
                    // Runs after the standard attributes are set, so the configured operator sees
                    // them before they are moved to FrameCache.
                    sessionOperator.excute(req.getSession(), operator);
                    req.getSession().setAttribute("current_user_logon_key", key);
                    // 将容器会话中的属性转存到FrameCache
                    Enumeration e = req.getSession().getAttributeNames();
                    while(e.hasMoreElements())
                    {
                    	String name = (String)e.nextElement();
                        // Each attribute is copied under the key, with the first put creating the
                        // FrameCache entry and its timestamp. It is then removed, so the state
                        // lives only in FrameCache.
                        FrameCache.putSession(key, name, req.getSession().getAttribute(name));
                        req.getSession().removeAttribute(name);
                    }

                    // Only the key header is set here, so downstream code gets no session header
                    // on this path.
                    proxy = new ProxyRequestWrapper(req);
                    proxy.setHeader("current_user_logon_key", key);
                    check = true;
                }
            } else
            if("true".equalsIgnoreCase(proxyRequest) && serverIps!=null && serverIps.contains(clientIp) && user==null && usercode!=null && !"".equals(usercode))
            {
            	// The key is the MD5 of code@sessionId:hostAddress, where hostAddress belongs to
            	// this server. The same code in the same container session on this host therefore
            	// yields the same key.
            	String key = Encoder.str2md5((new StringBuffer(String.valueOf(usercode))).append("@").append(req.getSession().getId()).append(":").append(InetAddress.getLocalHost().getHostAddress()).toString());
                // On a clash, @01 is appended once and no further suffix is tried.
                if(FrameCache.checkUserKey(key))
                {
                	key = (new StringBuffer(String.valueOf(key))).append("@01").toString();
                }
                // Unlike the other path, this one registers the raw remote address rather than
                // _real_client_ip. The operator is also looked up by code and passed to register,
                // rather than returned by it.
                String ip = request.getRemoteAddr();
                OperatorDTO operator = Remote.getRemoteOperatorService().getOperatorByCode(usercode);
                if(operator == null)
                {
                	throw BusinessException.nonLoginExcetion();
                }
                Remote.getRemoteOnlineUserService().register(key, ip, appCode, key, operator);
                req.getSession().setAttribute("user_context", operator);
                Object yearSet[] = Remote.getRemoteOperatorService().getDefaultYearSet(operator.getGuId(), appCode);
                Set funcs = Remote.getRemoteFunctionService().getFunctionsByOperGuId(operator.getGuId(), appCode, (Integer)yearSet[2]);
                req.getSession().setAttribute("current_year", yearSet[0]);
                req.getSession().setAttribute("current_year_name", yearSet[1]);
                req.getSession().setAttribute("current_set_id", yearSet[2]);
                req.getSession().setAttribute("current_set_name", yearSet[3]);
                req.getSession().setAttribute("user_rights", funcs);
                sessionOperator.excute(req.getSession(), operator);
                req.getSession().setAttribute("current_user_logon_key", key);
                Enumeration e = req.getSession().getAttributeNames();
                while(e.hasMoreElements())
                {
                	String name = (String)e.nextElement();
                    FrameCache.putSession(key, name, req.getSession().getAttribute(name));
                    req.getSession().removeAttribute(name);
                }

                proxy = new ProxyRequestWrapper(req);
                proxy.setHeader("current_user_logon_key", key);
                // This path also forwards the container session id as the session header.
                proxy.setHeader("current_user_logon_session", req.getSession().getId());
                check = true;
            }
        }
        catch(Exception e)
        {
            // Every failure, including the re-login errors thrown above, is logged and rethrown
            // wrapped, so the chain is not called.
            log.error(e);
            throw new BusinessServletException(e);
        }
        // The chain runs outside the try, so exceptions from later filters or the servlet are not
        // wrapped or logged here.
        if(check)
        {
            chain.doFilter(proxy, response);
        } else
	    {
	        chain.doFilter(request, response);
	    }
	}

	public void init(FilterConfig filterConfig)
		throws ServletException
	{
		// appCode is reloaded on every init, but sessionOperator is built only while it is null,
		// so once per lifetime until destroy.
		appCode = Config.getAttribute("application.code");
        if(sessionOperator == null)
        {
        	// Without sessionOperator.class.name configured, NoInitSessionAfterLogin is used.
        	// Otherwise the named class is loaded and built through its no-argument constructor,
        	// and any failure stops the filter from starting.
        	String className = Config.getAttribute("sessionOperator.class.name");
            if(className==null || "".equals(className))
            {
                sessionOperator = new NoInitSessionAfterLogin();
            } else
            {
            	try
		        {
            		Class clazz = Class.forName(className);
		            sessionOperator = (ISessionOperator)clazz.newInstance();
		        }
		        catch(Exception e)
		        {
		        	throw new BusinessServletException("\u5B9E\u4F8B\u5316Session\u64CD\u4F5C\u7C7B\u5931\u8D25\uFF01");
		        }
            }
        }
	}

}

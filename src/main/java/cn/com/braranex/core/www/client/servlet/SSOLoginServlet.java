/*
 * Turns an encrypted passport into a framework login and redirects the browser to the framework
 * page. doPost decrypts the passport to an operator code. Unless the HTTP session already holds a
 * matching login, it looks up the operator, builds a logon key, registers the online user, stores
 * year, set and rights, then moves every session attribute into FrameCache under that key. The key
 * and session id go into the redirect URL, whose target comes from the uri parameter, a url
 * parameter accepted by isLocalUrl, or index.htm.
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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 单点登录的Servlet，根据passport登录后跳转到框架页面
 */
public class SSOLoginServlet extends HttpServlet {

    private static final long serialVersionUID = -7549277807214892918L;
    /**
     * One shared Encrypt instance decrypts every passport into the operator code later passed to
     * getOperatorByCode.
     */
    private static Encrypt encrypt = new Encrypt();

    protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=GBK");
        String passport = request.getParameter("passport");
        String year = request.getParameter("year");
        String yearName = request.getParameter("yearName");
        HttpSession session = request.getSession();

        String url = null;
        if (passport != null && !"".equals(passport)) {
            //解密验证用户登录信息
            String code = encrypt.createDecryptor(passport);
            if (code != null && !"".equals(code)) {
                String sessionId = session.getId();
                String appCode = Config.getAttribute("application.code");
                OperatorDTO dto = (OperatorDTO) session.getAttribute("user_context");
                String registerCode = (String) session.getAttribute("registercode");
                String sessionkey = (String) session.getAttribute("sessionkey");

                String key = "";
                boolean check = true;
                // check stays true only when this session was logged in before for the same
                // application and operator code. In that case the lookup is skipped and key stays
                // empty, so the redirect carries "?&sessionId=...".
                if (!sessionId.equals(sessionkey)) {
                    check = false;
                }
                if (!appCode.equals(registerCode)) {
                    check = false;
                }
                if (dto == null || !code.equals(dto.getCode())) {
                    check = false;
                }
                if (!check) {
                    RemoteOperatorService ros = Remote.getRemoteOperatorService();
                    OperatorDTO operator = ros.getOperatorByCode(code);
                    if (operator != null) {

                        session.setAttribute("user_context", operator);

                        String ip = request.getRemoteAddr();
                        // The key is the MD5 of "code@sessionId:serverAddress", e.g. code "u1" and
                        // session "S1" hash "u1@S1:" plus this server's host address. The client
                        // address is only passed to register.
                        key = Encoder.str2md5(new StringBuffer(code).append("@").append(session.getId()).append(":").append(InetAddress.getLocalHost().getHostAddress()).toString());
                        //登录标识已存在时加后缀区分
                        if (FrameCache.checkUserKey(key)) {
                            key = new StringBuffer(key).append("_01").toString();
                        }

                        // Slots 0 to 3 are year, year name, set id and set name. A year parameter
                        // that is empty or "0" keeps the default year and name. The set id in slot
                        // 2 always stays the default, and rights are loaded for it.
                        Object[] yearSet = ros.getDefaultYearSet(operator.getGuId(), appCode);

                        if (year != null && !"".equals(year) && !"0".equals(year)) {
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
                        session.setAttribute("registercode", appCode);
                        session.setAttribute("sessionkey", sessionId);
                        // The hook runs after user_context and the year and set values are stored,
                        // and before the logon key is set.
                        SessionOperatorFactory.getOperator().excute(session, operator);
                        //保证在Session中取到登录标识
                        session.setAttribute("current_user_logon_key", key);

                        //将Session中的属性转存到FrameCache中
                        Enumeration e = session.getAttributeNames();
                        // Each attribute is copied into FrameCache under key and then removed, so
                        // afterwards the values are reached through the key, not the HttpSession.
                        while (e.hasMoreElements()) {
                            String name = (String) e.nextElement();
                            FrameCache.putSession(key, name, session.getAttribute(name));
                            session.removeAttribute(name);
                        }
                    } else {
                        response.sendRedirect(new StringBuffer(request.getContextPath()).append("/framework/login.htm").toString());
                        return;
                    }
                } else {
                    System.out.println("已经存在登录信息");
                }

                // With a uri parameter the target is index_sso.htm. Every parameter except year,
                // yearName, passport and uri is forwarded after utf8tostr and URL-encoding with
                // spaces as %20, e.g. p="a b" becomes "&p=a%20b".
                if (request.getParameter("uri") != null) {
                    String uri = "&uri=";
                    uri = new StringBuffer(uri).append(request.getParameter("uri")).toString();
                    Map map = request.getParameterMap();
                    Iterator it = map.keySet().iterator();
                    while (it.hasNext()) {
                        String pk = (String) it.next();
                        if (pk.equals("year") || pk.equals("yearName") || pk.equals("passport") || pk.equals("uri")) {
                            continue;
                        }
                        String[] str = (String[]) map.get(pk);
                        String value = utf8tostr(str[0]);
                        uri = new StringBuffer(uri).append("&").append(pk).append("=").append(value == null ? "" : URLEncoder.encode(value, "UTF-8").replace("+", "%20")).toString();

                    }
                    // The key is a bare query token right after "?", followed by sessionId and the
                    // forwarded parameters.
                    url = new StringBuffer(request.getContextPath()).append("/framework/index_sso.htm?").append(key).append("&sessionId=").append(sessionId).append(uri).toString();
                } else {
                    url = request.getParameter("url");
                    // An accepted url keeps its own query after the key and sessionId. A url with
                    // no "?", or one starting with "?", is used as given. Anything else falls back
                    // to index.htm.
                    if (url != null && !"".equals(url) && isLocalUrl(request, url)) {
                        int i = url.indexOf("?");
                        if (i > 0) {
                            url = new StringBuffer(url.substring(0, i)).append("?").append(key).append("&sessionId=").append(sessionId).append("&").append(url.substring(i + 1)).toString();
                        }
                    } else {
                        url = new StringBuffer(request.getContextPath()).append("/framework/index.htm?").append(key).append("&sessionId=").append(sessionId).toString();
                    }

                }
                Cookie ck = new Cookie(new StringBuffer("logon_flag_").append(key).toString(), "true");
                // Max age -1 makes a browser-session cookie that is not kept after the browser
                // exits.
                ck.setMaxAge(-1);
                response.addCookie(ck);

                response.sendRedirect(url);

                return;
            }
        }
        // Reached when passport is missing or decrypts to null or empty.
        url = new StringBuffer(request.getContextPath()).append("/framework/login.htm").toString();
        response.sendRedirect(url);

    }

    static boolean isLocalUrl(HttpServletRequest request, String url) {
        int i = url.indexOf("?");
        String base = i >= 0 ? url.substring(0, i) : url;
        try {
            URI target = new URI(base);
            if (target.getScheme() == null) {
                return target.getRawAuthority() == null && !base.startsWith("//");
            }
            String scheme = target.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            return target.getHost() != null && target.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it gets the string's bytes as GBK, or as
     * ISO8859-1 when os.name contains "Windows", and decodes them with the platform default
     * charset. Any exception is printed and null is returned.
     */
    private String utf8tostr(String utf) {
        try {
            if (utf == null || "".equals(utf)) {
                return null;
            }
            String bytetype = "GBK";
            String osname = System.getProperty("os.name");
            if (osname.indexOf("Windows") >= 0) {
                bytetype = "ISO8859-1";
            }
            byte[] b = utf.getBytes(bytetype);
            return new String(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

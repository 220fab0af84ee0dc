/*
 * Checks a logon-key header against a cached user session, then routes each request by the first
 * segment of its path. If the segment is this application's own code, the request is forwarded
 * inside this context. If the segment is mapped in serverMap, the request goes either to another
 * context on the same container or over HTTP to a remote address, and the reply is copied back.
 * Anything else continues down the filter chain. Before a local forward or the chain,
 * parseXmlRequest turns an XML POST body into request parameters. serverMap is static, so all
 * instances share it; init fills it and destroy clears it.
 */
package cn.com.braranex.core.www.client.filter;

import cn.com.braranex.core.www.client.FrameCache;

import com.prirovik.common.Config;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.exception.BusinessServletException;
import com.prirovik.common.util.Encoder;
import com.prirovik.common.www.ProxyRequestWrapper;
import com.prirovik.common.www.XmlPrintWriter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class HttpProxyFilter implements Filter {

	/**
	 * Only GET requests take the query-string relay branch; every other method is relayed with its
	 * body.
	 */
	private static String HTTP_METHOD_GET = "GET";
	/**
	 * Maps an application code to either a context path starting with "/" or a URL prefix for
	 * remote relay.
	 */
	private static Map serverMap;
	private static Log log = LogFactory
			.getLog(HttpProxyFilter.class);

	public void destroy() {
		serverMap = null;

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		try {
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;
			String curruserkey = req.getHeader("current_user_logon_key");
			String currsessionid = req
					.getHeader("current_user_logon_session");
			OperatorDTO dto = null;
			// The check is skipped when the key header is absent or empty, or the URI contains
			// logout.in; dto then stays null and no user code is passed on.
			if ((curruserkey != null)
					&& (!"".equals(curruserkey))
					&& (req.getRequestURI().indexOf("logout.in") < 0)) {
				Map map = FrameCache
						.getSession(curruserkey);
				if (map == null) {
					throw new BusinessServletException("当前用户超时，请重新登录",
							true);
				}
				dto = (OperatorDTO) map.get("user_context");
				if (dto == null) {
					throw new BusinessServletException("当前用户超时，请重新登录",
							true);
				}
				String key = Encoder.str2md5(new StringBuffer(String
						.valueOf(dto.getCode()))
						.append("@")
						.append(currsessionid)
						.append(":")
						.append(InetAddress.getLocalHost().getHostAddress())
						.toString());

				if (curruserkey.indexOf(key) != 0) {
					throw new BusinessServletException("当前用户信息异常，请重新登录",
							true);
				}

				// A false result from FrameCache.changeTime is treated the same as a missing
				// session.
				if (!FrameCache.changeTime(curruserkey)) {
					throw new BusinessServletException("当前用户超时，请重新登录",
							true);
				}

			}

			// The path is taken relative to the context: with context /web, URI /web/crm/a.do
			// gives /crm/a.do, appCode crm and forward target /a.do; /crm alone has no second
			// slash, so the target becomes "/".
			String path = req.getRequestURI().substring(
					req.getContextPath().length());
			if (path.length() > 1) {
				int index = path.indexOf("/", 1);
				String appCode;
				if (index > 1)
					appCode = path.substring(1, index);
				else {
					appCode = path.substring(1);
				}
				String currentAppCode = Config
						.getAttribute("application.code");

				// A request for this application's own code is forwarded locally without any proxy
				// headers.
				if (currentAppCode.equals(appCode)) {
					RequestDispatcher rd = request.getRequestDispatcher(index > 1 ? path
							.substring(index) : "/");
					rd.forward(parseXmlRequest(request), response);
					return;
				}
				String appUrl = (String) serverMap.get(appCode);

				// Codes absent from serverMap leave the try block and fall through to
				// chain.doFilter.
				if (appUrl != null) {
					URL url;
					URLConnection conn;
					if (appUrl.indexOf("/") == 0) {
						log.info(new StringBuffer("转向同服务器的").append(appCode)
								.append("转发请求").toString());
						ServletContext servletContext = req.getSession()
								.getServletContext().getContext(appUrl);
						// getContext returns null when cross-context access is not allowed, which
						// the message hints at.
						if (servletContext == null) {
							throw new BusinessServletException(new StringBuffer(
									"无法获取").append(appCode)
									.append("的上下文路径，可能是当前应用[")
									.append(currentAppCode)
									.append("]的上下文配置中没有设置“crossContext=true”")
									.toString());
						}

						RequestDispatcher rd = servletContext
								.getRequestDispatcher(index > 1 ? path
										.substring(index) : "/");
						ProxyRequestWrapper pReq = parseXmlRequest(request);
						// The target receives the user code and the proxy flag in place of the
						// logon key and session, which are blanked.
						pReq.setHeader("current_user_logon_key", "");
						pReq.setHeader("current_user_logon_session", "");
						if (dto != null)
							pReq.setHeader("current_user_logon_code", dto
									.getCode());
						pReq.setHeader("_proxy_request_flag", "true");

						rd.forward(pReq, response);
						return;
					}
					// The content type must be set before getWriter so the writer uses GBK.
					response.setContentType("text/html;charset=GBK");
					// The leading "/appCode" is replaced by the mapped prefix, so /crm/a.do
					// becomes that prefix followed by /a.do.
					path = path.replaceFirst(new StringBuffer("/").append(
							appCode).toString(), (String) serverMap
							.get(appCode));
					XmlPrintWriter out = new XmlPrintWriter(res.getWriter());
					if (HTTP_METHOD_GET.equals(req.getMethod())) {
						log.info(new StringBuffer("GET方式向").append(appCode)
								.append("转发请求").toString());
						StringBuffer pathSb = new StringBuffer(path);
						String queryStr = req.getQueryString();
						// "?" is appended even when the query string is empty.
						pathSb.append("?");
						if ((queryStr != null) && (queryStr.length() > 0)) {
							pathSb.append(queryStr);
						}
						url = new URL(pathSb.toString());
						conn = url.openConnection();
						// The remote side sees this server as the caller, so the browser's address
						// travels in a header.
						conn.setRequestProperty("_real_client_ip",
								request.getRemoteAddr());
						conn.setRequestProperty("_proxy_request_flag", "true");
						if (dto != null) {
							conn.setRequestProperty("current_user_logon_code",
									dto.getCode());
						}
						conn.connect();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						String line;
						// The reply is copied line by line, so its original line terminators are
						// replaced by println's.
						while ((line = in.readLine()) != null) {
							out.println(line);
						}
						in.close();
					} else {
						log.info(
								new StringBuffer("POST方式向").append(
										appCode)
										.append("转发请求").toString());

						URL httpurl = new URL(path);
						HttpURLConnection httpConn = (HttpURLConnection) httpurl
								.openConnection();
						httpConn.setDoOutput(true);

						httpConn.setUseCaches(false);

						httpConn.setRequestProperty("Content-Type",
								"application/octet-stream;charset=UTF-8");

						httpConn.setRequestProperty("Content-Length", String
								.valueOf(req.getContentLength()));

						httpConn.setRequestProperty("_real_client_ip", request
								.getRemoteAddr());

						httpConn.setRequestProperty("_proxy_request_flag",
								"true");
						// This is the same marker parseXmlRequest looks for when deciding to parse
						// the body as XML.
						httpConn.setRequestProperty("REQUEST-TYPE", "xmlhttp");
						if (dto != null)
							httpConn.setRequestProperty(
									"current_user_logon_code", dto.getCode());
						httpConn.setRequestMethod(req.getMethod());

						// All request properties must be set before getOutputStream opens the
						// connection; the body is then streamed in 4096-byte chunks.
						OutputStream os = httpConn.getOutputStream();
						DataOutputStream dos = new DataOutputStream(os);
						ServletInputStream rin = request.getInputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = rin.read(buf)) != -1) {
							dos.write(buf, 0, n);
						}
						String line;
						// The request body is closed before reading the reply, which completes the
						// request.
						dos.flush();
						dos.close();
						rin.close();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(httpConn
										.getInputStream()));
						while ((line = in.readLine()) != null) {
							out.println(line);
						}
						in.close();
					}
					out.flush();
					out.close();
					return;
				}
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			// Every failure, including the BusinessServletExceptions thrown above, is logged and
			// wrapped again.
			throw new BusinessServletException(e);
		}
		chain.doFilter(parseXmlRequest(request), response);
	}

	/**
	 * Only POST requests with REQUEST-TYPE xmlhttp are parsed. Their body is read fully and
	 * closed, and each /Request/Param with both Name and Value children becomes a parameter.
	 * Params missing either child are skipped; other requests are only wrapped.
	 */
	private ProxyRequestWrapper parseXmlRequest(ServletRequest request)
			throws BusinessServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		ProxyRequestWrapper req = new ProxyRequestWrapper(httpRequest);

		if (("POST".equalsIgnoreCase(httpRequest.getMethod()))
				&& ("xmlhttp".equals(httpRequest.getHeader("REQUEST-TYPE")))) {
			try {
				ServletInputStream is = request.getInputStream();
				try {
					SAXReader saxReader = new SAXReader();
					// 禁止解析外部实体
					saxReader.setFeature(
							"http://xml.org/sax/features/external-general-entities", false);
					saxReader.setFeature(
							"http://xml.org/sax/features/external-parameter-entities", false);
					Document doc = saxReader.read(is);

					// The whole parsed request is printed to standard output on every XML call.
					System.out
							.println("------------------Request---------------");
					System.out.println(doc.asXML());
					System.out
							.println("----------------------------------------");

					List paramNodes = doc.selectNodes("/Request/Param");

					if (paramNodes != null) {
						for (int i = 0; i < paramNodes.size(); i++) {
							Node nameNode = ((Element) paramNodes.get(i)).selectSingleNode("Name");

							Node valueNode = ((Element) paramNodes.get(i)).selectSingleNode("Value");

							if ((nameNode == null) || (valueNode == null)) {
								continue;
							}
							String name = nameNode.getText();
							String value = valueNode.getText();

							req.setParameter(name, value);
						}
					}
				} finally {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new BusinessServletException("解析xml请求数据流失败", e);
			}
		}
		return req;
	}

	/**
	 * serverMap is filled here, so doFilter relies on init having run first.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		serverMap = Config.getAttributesMap("application.servers");
	}
}

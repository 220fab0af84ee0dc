/*
 * Switches the current year and, optionally, the current set for a signed-in user, then answers
 * with an XML result. Selected values are written into the map from FrameSession. The menu and
 * rights are reloaded only when the set id really changes. The whole map is then copied into the
 * HttpSession so the session operator can react to the year change. After that, every HttpSession
 * attribute is moved into FrameCache under the logon key taken from the request header, leaving
 * the HttpSession empty again. The copy must come before excuteByChangeYear, and the draining must
 * come after it, or the operator sees stale values or the cache misses what it added.
 */
package cn.com.braranex.core.www.client.servlet;

import cn.com.braranex.core.www.client.FrameCache;
import cn.com.braranex.core.www.client.FrameSession;

import com.prirovik.common.Config;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.remote.RemoteFunctionService;
import com.prirovik.common.www.SessionOperatorFactory;
import com.prirovik.common.www.plugin.SelfParameter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *   切换年度和帐套的请求Servlet
 */
public class ChangeYearServlet extends HttpServlet  {
	
	private static final long serialVersionUID = 5033306026494430703L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request,response);
	}
	
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, Object> session = FrameSession.getSession(request);
		// menu stays empty unless the set changes, so a year-only switch returns an empty treeData
		// element.
		String menu = "";
		// 获取用户的信息，【帐套】和【年度】的信息
		Integer year = null;
		// Both stay null when their parameter is absent; StringBuffer.append then writes the text
		// "null" into the id elements.
		Integer setId = null;
		OperatorDTO user = (OperatorDTO) session.get("user_context");
		// Read before the new year overwrites it, so excuteByChangeYear receives both the old and
		// the new year.
		Integer oldYear = (Integer) session.get("current_year");
		String selectedYear = request.getParameter("year");
		String yearName = request.getParameter("yearName");
		if (selectedYear != null) {
			// A non-numeric year makes Integer.valueOf throw NumberFormatException before anything
			// is stored.
			year = Integer.valueOf(selectedYear);
			session.put("current_year", year);
			session.put("current_year_name", yearName);
		}

		String selectedSetId = request.getParameter("setId");
		String appCode = Config.getAttribute("application.code");
		String setName = request.getParameter("setName");
		if (selectedSetId != null) {
			Integer oldSetId = (Integer) session.get("current_set_id");
			setId = Integer.valueOf(selectedSetId);
			// Example: stored set 3 and selected 3 refreshes nothing, not even the set name;
			// selected 5 replaces id, name, menu and rights. A null stored set always counts as a
			// change.
			if (oldSetId==null||setId.intValue() != oldSetId.intValue()) {
				session.put("current_set_id", setId);
				session.put("current_set_name", setName);
				// 获取菜单权限的XML文件（并去掉无权限菜单）
				RemoteFunctionService rfs = Remote.getRemoteFunctionService();
				menu = rfs.getMenuByOperGuId(user.getGuId(), appCode, setId);
				// 获取快捷方式的所有权限
				Set<String> funcs = rfs.getFunctionsByOperGuId(user.getGuId(), appCode, setId);
				session.put("user_rights", funcs);
			}
		}
		// 判断是否设置为默认的帐套年度
		String checkboxStatus = request.getParameter("checkboxStatus");
		// Only the exact string "true" saves a default; year or setId may be null here if their
		// parameters were missing.
		boolean isSetDefault = "true".equals(checkboxStatus);
		if (isSetDefault) {
			Remote.getRemoteOperatorService().setDefaultYearSet(user.getGuId(), appCode, year, setId);
		}
		// 给具体的业务逻辑类使用参数
		String key = request.getHeader("current_user_logon_key");
		HttpSession sess = request.getSession();
		for (Iterator<?> it = session.keySet().iterator(); it.hasNext();) {
			String sk = it.next().toString();
			sess.setAttribute(sk, session.get(sk));
		}
		SessionOperatorFactory.getOperator().excuteByChangeYear(sess,user,oldYear, year);
		// 缓存信息增加
		Enumeration e = sess.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// Within one request getSession() returns the same session as sess, so this reads the
			// attribute being moved.
			FrameCache.putSession(key, name, request.getSession().getAttribute(name));
			sess.removeAttribute(name);
		}
		// Read from the map, not the HttpSession, so the draining loop above does not affect it.
		@SuppressWarnings("rawtypes")
		List selfParams = (List)session.get("application_self_params");
		
		StringBuffer sb = new StringBuffer();
		// Names pass through escapeXml, while menu is appended as it stands because it is already
		// an XML fragment.
		sb.append("<result>")
		  .append("<operator><code>").append(user.getCode()).append("</code><name>").append(escapeXml(user.getName())).append("</name></operator>")
		  .append("<year><id>").append(year).append("</id><name>").append(escapeXml(yearName)).append("</name></year>")
		  .append("<set><id>").append(setId).append("</id><name>").append(escapeXml(setName)).append("</name></set>")
		  .append("<treeData>").append(menu).append("</treeData>");
		// The selfParams element is left out entirely when the list is null or empty.
		if(selfParams!=null&&selfParams.size()>0){
			sb.append("<selfParams>");
			for(Iterator<?> iter=selfParams.iterator();iter.hasNext();){
				SelfParameter param = (SelfParameter)iter.next();
				sb.append("<param>");
				sb.append("<name>").append(escapeXml(param.getName())).append("</name>");
				sb.append("<value>").append(escapeXml(param.getValue())).append("</value>");
				sb.append("<nameText>").append(escapeXml(param.getNameText())).append("</nameText>");
				sb.append("<valueText>").append(escapeXml(param.getValueText())).append("</valueText>");
				sb.append("</param>");
			}
			sb.append("</selfParams>");
		}
		sb.append("</result>");

		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(sb.toString());
		out.flush();
		out.close();
	}

	/**
	 * Replaces the five markup characters with entities, for example "R&D <A>" becomes "R&amp;D
	 * &lt;A&gt;". A null input returns null, which append then writes as "null".
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}

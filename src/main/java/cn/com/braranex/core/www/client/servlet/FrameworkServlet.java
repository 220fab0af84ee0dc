/*
 * Builds the XML that the framework layout page loads. The operator, year, set, self parameters
 * and rights are read from the FrameSession map. Application name, guid and set-auth flag come
 * from Application by the configured code. The menu is fetched fresh from the remote function
 * service on every call. The function-log setting and a USB mode flag are added, and everything is
 * written through XmlPrintWriter. The session map is only read, never changed.
 */
package cn.com.braranex.core.www.client.servlet;

import cn.com.braranex.core.www.client.FrameSession;

import com.prirovik.common.Application;
import com.prirovik.common.Config;
import com.prirovik.common.dto.ApplicationDTO;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.remote.RemoteFunctionService;
import com.prirovik.common.www.XmlPrintWriter;
import com.prirovik.common.www.plugin.SelfParameter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 框架布局页的请求
 * 
 *
 */
public class FrameworkServlet extends HttpServlet  {
	private static final long serialVersionUID = 7192943689363271334L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request,response);// 逻辑一样的直接扔这里
	}
	
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, Object> session = FrameSession.getSession(request);
		
		// 获取用户的信息，
		OperatorDTO user = (OperatorDTO) session.get("user_context");
		// 获取帐套和年度的信息
		String appCode = Config.getAttribute("application.code");
		ApplicationDTO appDto = Application.getApplicationByCode(appCode);
		String appName = appDto.getName();
		Long appGuId = appDto.getGuId();
		String bySet = appDto.getIsSetAuth();
		Integer year = (Integer) session.get("current_year");
		String yearName = (String) session.get("current_year_name");
		Integer setId = (Integer) session.get("current_set_id");
		String setName = (String) session.get("current_set_name");
		@SuppressWarnings("rawtypes")
		List selfParams = (List)session.get("application_self_params");
		// 获取菜单权限的XML文件（并去掉无权限菜单）
		RemoteFunctionService remoteFunctionService = Remote.getRemoteFunctionService();
		// Fetched with the set id from the session map, so it always reflects the last set chosen
		// in ChangeYearServlet or at login.
		String menu = remoteFunctionService.getMenuByOperGuId(user.getGuId(), appCode, setId);
		// 获取快捷方式的所有权限
		Set<String> funcs = (Set<String>) session.get("user_rights");
		// 获取功能日志设置
		String functionLog = Application.getFunctionLog();
		// 获取USB网关方式
		String mode = Config.getAttribute("application.UsbGateWay");
		// Example: unset, empty, "true" or " true " gives "1"; "false" or any other value gives
		// "0".
		if (mode != null && !"".equals(mode) && !"true".equals(mode.trim())) {
			mode = "0";
		}else{
			mode = "1";
		}
		// XML组建
		response.setContentType("text/html;charset=GBK");
		XmlPrintWriter out = new XmlPrintWriter(response.getWriter());
		out.append("<result>");
		out.append("<usbMode>").append(mode).append("</usbMode>");
		out.append("<log>").append(functionLog).append("</log>");
		out.append("<operator><guid>").append(user.getGuId()).append("</guid><code>").append(user.getCode()).append("</code><name>").append(escapeXml(user.getName())).append("</name></operator>");
		out.append("<year><id>").append(year).append("</id><name>").append(escapeXml(yearName)).append("</name></year>");
		out.append("<set><id>").append(setId).append("</id><name>").append(escapeXml(setName)).append("</name></set>");
		// bySet carries getIsSetAuth as returned, and appName is written without escapeXml.
		out.append("<application><code>").append(appCode).append("</code><name>").append(appName).append("</name><guid>").append(appGuId).append("</guid><bySet>").append(bySet).append("</bySet></application>");
		out.append("<treeData>").append(menu).append("</treeData>");
		if(selfParams!=null&&selfParams.size()>0){
			out.append("<selfParams>");
			for(Iterator iter=selfParams.iterator();iter.hasNext();){
				SelfParameter param = (SelfParameter)iter.next();
				out.append("<param>");
				out.append("<name>").append(escapeXml(param.getName())).append("</name>");
				out.append("<value>").append(escapeXml(param.getValue())).append("</value>");
				out.append("<nameText>").append(escapeXml(param.getNameText())).append("</nameText>");
				out.append("<valueText>").append(escapeXml(param.getValueText())).append("</valueText>");
				out.append("</param>");
			}
			out.append("</selfParams>");
		}
		// A null set omits the rights element; an empty set writes an empty one.
		if(funcs!=null){
			out.append("<rights>");
			int i = 0;
			for(Iterator iter=funcs.iterator();iter.hasNext();){
				// The counter puts commas only between items, so a set of a, b and c writes
				// "a,b,c" in the set's iteration order.
				if(i>0){
					out.append(",");
				}
				out.append(iter.next());
				i ++;
			}
			out.append("</rights>");
		}
		out.append("</result>");
		out.flush();
		out.close();
	}

	/**
	 * Replaces the five markup characters with entities and returns null for null, exactly as in
	 * ChangeYearServlet.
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

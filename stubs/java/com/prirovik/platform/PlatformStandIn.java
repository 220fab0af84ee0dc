/*
 * Stand-in for the platform server behind com.prirovik.common.remote.Remote, which can't be had here.
 * Reads operators, rights, menus, year/set defaults and messages from platform.xml on the classpath,
 * and keeps what the calls change (defaults, online users, read messages) in memory.
 */
package com.prirovik.platform;

import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.remote.RemoteFunctionService;
import com.prirovik.common.remote.RemoteMessageService;
import com.prirovik.common.remote.RemoteOnlineUserService;
import com.prirovik.common.remote.RemoteOperatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PlatformStandIn implements RemoteOperatorService, RemoteOnlineUserService, RemoteFunctionService,
		RemoteMessageService {

	private Element root;
	// 登录标识 -> {OperatorDTO, 已登录的应用编码}
	private Map online = new HashMap();
	// 已读消息："操作员guid@消息id"
	private Set readed = new HashSet();

	public PlatformStandIn() throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setMergeAdjacentText(true);
		reader.setStripWhitespaceText(true);
		root = reader.read(PlatformStandIn.class.getResource("/platform.xml")).getRootElement();
	}

	private static Element find(Element parent, String name, String attr, Object value) {
		Iterator it = parent.elements(name).iterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			if (String.valueOf(value).equals(e.attributeValue(attr))) {
				return e;
			}
		}
		return null;
	}

	private static OperatorDTO toOperator(Element e) {
		if (e == null) {
			return null;
		}
		OperatorDTO dto = new OperatorDTO();
		dto.setGuId(Long.valueOf(e.attributeValue("guid")));
		dto.setCode(e.attributeValue("code"));
		dto.setName(e.attributeValue("name"));
		dto.setPassword(e.attributeValue("password"));
		dto.setLoginType(e.attributeValue("loginType"));
		return dto;
	}

	public synchronized OperatorDTO getOperatorByCode(String code) {
		return toOperator(find(root, "operator", "code", code));
	}

	public synchronized OperatorDTO getOperatorByToken(String token, String userName) {
		Element e = find(root, "operator", "serial", token);
		if (e == null || !e.attributeValue("name").equals(userName)) {
			return null;
		}
		return toOperator(e);
	}

	public synchronized Object[] getDefaultYearSet(Long guId, String appCode) {
		Element def = find(find(root, "operator", "guid", guId), "default", "app", appCode);
		Element app = find(root, "application", "code", appCode);
		Element year = find(app, "year", "id", def.attributeValue("year"));
		Element set = find(app, "set", "id", def.attributeValue("set"));
		return new Object[] { Integer.valueOf(year.attributeValue("id")), year.attributeValue("name"),
				Integer.valueOf(set.attributeValue("id")), set.attributeValue("name") };
	}

	public synchronized void setDefaultYearSet(Long guId, String appCode, Integer year, Integer setId) {
		Element def = find(find(root, "operator", "guid", guId), "default", "app", appCode);
		if (year != null) {
			def.addAttribute("year", String.valueOf(year));
		}
		if (setId != null) {
			def.addAttribute("set", String.valueOf(setId));
		}
	}

	public synchronized Set getFunctionsByOperGuId(Long operGuId, String appCode, Integer setId) {
		Iterator it = find(root, "operator", "guid", operGuId).elements("grant").iterator();
		while (it.hasNext()) {
			Element grant = (Element) it.next();
			if (appCode.equals(grant.attributeValue("app")) && String.valueOf(setId).equals(grant.attributeValue("set"))) {
				return new HashSet(Arrays.asList(grant.attributeValue("functions").split(",")));
			}
		}
		return new HashSet();
	}

	public synchronized String getMenuByOperGuId(Long operGuId, String appCode, Integer setId) {
		Set funcs = getFunctionsByOperGuId(operGuId, appCode, setId);
		Element menu = find(root, "application", "code", appCode).element("menu").createCopy();
		Iterator it = menu.elements("item").iterator();
		while (it.hasNext()) {
			Element item = (Element) it.next();
			if (!funcs.contains(item.attributeValue("code"))) {
				menu.remove(item);
			}
		}
		return menu.asXML();
	}

	public synchronized OperatorDTO register(String key, String ip, String appCode, String sessionKey, OperatorDTO operator) {
		Object[] record = (Object[]) online.get(key);
		if (operator != null) {
			record = new Object[] { operator, new HashSet() };
			online.put(key, record);
		}
		if (record == null) {
			return null;
		}
		((Set) record[1]).add(appCode);
		return (OperatorDTO) record[0];
	}

	public synchronized void delete(String key, String appCode) {
		Object[] record = (Object[]) online.get(key);
		if (record != null) {
			((Set) record[1]).remove(appCode);
			if (((Set) record[1]).isEmpty()) {
				online.remove(key);
			}
		}
	}

	private List messages(Long appGuId, Integer setId, Integer year, Long operGuId) {
		List list = new ArrayList();
		Iterator it = root.elements("message").iterator();
		while (it.hasNext()) {
			Element m = (Element) it.next();
			if (String.valueOf(appGuId).equals(m.attributeValue("app")) && String.valueOf(setId).equals(m.attributeValue("set"))
					&& String.valueOf(year).equals(m.attributeValue("year"))
					&& String.valueOf(operGuId).equals(m.attributeValue("operator"))) {
				list.add(m);
			}
		}
		return list;
	}

	private static String readKey(Long operGuId, Object messageId) {
		return new StringBuffer(String.valueOf(operGuId)).append("@").append(messageId).toString();
	}

	private boolean isReaded(Long operGuId, Element m) {
		return readed.contains(readKey(operGuId, m.attributeValue("id")));
	}

	public synchronized String getMessages(Long appGuId, Integer setId, Integer year, Long operGuId, String auth, String type) {
		Element result = DocumentHelper.createElement("messages");
		Iterator it = messages(appGuId, setId, year, operGuId).iterator();
		while (it.hasNext()) {
			Element m = (Element) it.next();
			Element e = result.addElement("message");
			e.addElement("id").setText(m.attributeValue("id"));
			e.addElement("title").setText(m.attributeValue("title"));
			e.addElement("readed").setText(String.valueOf(isReaded(operGuId, m)));
		}
		return result.asXML();
	}

	public synchronized String checkNewestMessage(Long appGuId, Integer setId, Integer year, Long operGuId, String auth, String type) {
		int count = 0;
		Iterator it = messages(appGuId, setId, year, operGuId).iterator();
		while (it.hasNext()) {
			if (!isReaded(operGuId, (Element) it.next())) {
				count++;
			}
		}
		return new StringBuffer("<count>").append(count).append("</count>").toString();
	}

	public synchronized String getMessageContent(Long messageId) {
		Element m = find(root, "message", "id", messageId);
		if (m == null) {
			return null;
		}
		Element e = DocumentHelper.createElement("message");
		e.addElement("id").setText(m.attributeValue("id"));
		e.addElement("title").setText(m.attributeValue("title"));
		e.addElement("content").setText(m.getText());
		return e.asXML();
	}

	public synchronized void saveMessageReaded(Long appGuId, Integer setId, Integer year, Long operGuId, Long messageId) {
		readed.add(readKey(operGuId, messageId));
	}
}

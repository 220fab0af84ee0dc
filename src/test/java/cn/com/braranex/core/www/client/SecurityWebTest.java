/*
 * Runs the webapp from src/main/webapp in embedded Jetty as two contexts and drives it over real
 * HTTP. The tests cover password, USB-key, passport and SSO logins; the logged-in header checks;
 * framework, year and message data; routing; and the cache cleanup task. All tests share one
 * server, one RSA key pair and the static FrameCache, so each relies on start() having run and on
 * data that no other test changes. Refused calls are recognised by status 500 plus a message in
 * the body.
 */
package cn.com.braranex.core.www.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.braranex.core.www.client.job.CacheTask;

import com.prirovik.common.Config;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.util.JITIIMAuthUtil;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp as web.xml joins it, in Jetty on 127.0.0.1:18765 (contexts / and /other), called over HTTP;
 * the test config.properties routes "remote" back to this server and "hr" to /other.
 */
public class SecurityWebTest {

	private static final String BASE = "http://127.0.0.1:18765";
	private static final String[] FORM = { "Content-Type", "application/x-www-form-urlencoded" };
	/**
	 * Forced to HTTP/1.1 so the client never attempts an HTTP/2 upgrade on these plain-http calls.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static Server server;
	private static WebAppContext root;
	/**
	 * One RSA key pair signs every test certificate, each of which is self-signed, and every CMS
	 * signature.
	 */
	private static KeyPair keys;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 18765));
		// Kept in a field so that sessionTimeoutFromConfig can look up the container session by
		// its id.
		root = new WebAppContext("src/main/webapp", "/");
		// Both contexts serve the same directory, so /other is a second instance of the same
		// webapp.
		server.setHandler(new ContextHandlerCollection(root, new WebAppContext("src/main/webapp", "/other")));
		server.start();
		// 时区修正到10点（或11点），测试期间FrameCache不会清空全部会话
		Field props = Config.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties) props.get(null)).setProperty("session.timezone", String.valueOf(10 - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * headers holds name and value pairs in turn, so an odd count fails with
	 * ArrayIndexOutOfBoundsException; a null body leaves the builder's default GET.
	 */
	private static HttpResponse<String> send(String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Accept-Charset", "utf-8");
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		if (body != null) {
			request.POST(HttpRequest.BodyPublishers.ofString(body));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String between(String text, String start, String end) {
		// Both tags must be present: a missing start tag makes indexOf return -1, so i becomes
		// start.length() - 1 and the result is wrong text or an exception.
		int i = text.indexOf(start) + start.length();
		return text.substring(i, text.indexOf(end, i));
	}

	/** {key, sessionId} of a password login */
	private static String[] login(String code, String password) throws Exception {
		HttpResponse<String> res = send("/login.in", "operatorCode=" + code + "&password=" + password, FORM);
		// The body is used as the assertion message so that a refused login shows the server's
		// text.
		assertEquals(res.body(), 200, res.statusCode());
		return new String[] { between(res.body(), "<key>", "</key>"), between(res.body(), "<sessionId>", "</sessionId>") };
	}

	/** the headers and cookie of a logged-in page, and more headers */
	private static String[] logon(String[] login, String... more) {
		// These are the key and session headers plus the logon_flag_<key> cookie;
		// requestsWithBadKeyRefused shows the server refuses when any one of them is missing or
		// wrong.
		String[] headers = { "current_user_logon_key", login[0], "current_user_logon_session", login[1], "Cookie",
				"logon_flag_" + login[0] + "=true" };
		// copyOf pads with nulls, which arraycopy then fills with the extra name and value pairs.
		String[] all = Arrays.copyOf(headers, headers.length + more.length);
		System.arraycopy(more, 0, all, headers.length, more.length);
		return all;
	}

	private static void assertRefused(HttpResponse<String> res, String message) {
		assertEquals(500, res.statusCode());
		assertTrue(res.body(), res.body().contains(message));
	}

	private static String param(String name, String value) {
		// Values are inserted unescaped, so they must not contain XML markup.
		return "<Param><Name>" + name + "</Name><Value>" + value + "</Value></Param>";
	}

	private static X509Certificate certificate(String serial, String subject) throws Exception {
		X500Principal name = new X500Principal(subject);
		long now = System.currentTimeMillis();
		// Self-signed, with the hex serial parsed as a BigInteger ("1a2b3c01" is 0x1a2b3c01), and
		// valid from a minute ago to an hour ahead so validity checks pass during the run.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, new BigInteger(serial, 16),
				new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** Base64 detached CMS signature of data, as the USB key makes it */
	private static String sign(X509Certificate cert, String data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		// The signing certificate is embedded so the verifier can find it by signer ID.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// false leaves the content out, making the signature detached, which is why logins also
		// send the original data separately.
		return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(data.getBytes()), false).getEncoded());
	}

	private static HttpResponse<String> usbLogin(String code, String password, String signed, String data) throws Exception {
		// Only signed is URL-encoded, since Base64 contains +, / and =; the code, the password and
		// the six-character random value need no encoding.
		return send("/login.in", "operatorCode=" + code + "&password=" + password + "&signed="
				+ URLEncoder.encode(signed, StandardCharsets.UTF_8) + "&ORIGINAL_DATA_KEY=" + data, FORM);
	}

	@Test
	public void passwordLogin() throws Exception {
		HttpResponse<String> res = send("/login.in", "operatorCode=admin&password=123456", FORM);
		String key = between(res.body(), "<key>", "</key>");
		assertTrue(res.body(), res.body().contains("<sessionId>node"));
		// The flag cookie is named after the returned key, so the two must agree.
		assertTrue(res.headers().allValues("Set-Cookie").contains("logon_flag_" + key + "=true"));
		assertEquals("admin", ((com.prirovik.common.dto.OperatorDTO) FrameCache.getSession(key, "user_context")).getCode());
		// 同一会话再次登录：登录标识加后缀，仍是合法的Cookie名
		String session = res.headers().firstValue("Set-Cookie").get().split(";")[0];
		HttpResponse<String> again = send("/login.in", "operatorCode=admin&password=123456", FORM[0], FORM[1], "Cookie", session);
		assertTrue(again.headers().allValues("Set-Cookie").contains("logon_flag_" + key + "_01=true"));
	}

	@Test
	public void passwordLoginRefusals() throws Exception {
		// One request per check: a missing code, an unknown code, a missing password, a wrong
		// password, and an account that must use the USB key.
		assertRefused(send("/login.in", "password=123456", FORM), "用户帐号不能为空");
		assertRefused(send("/login.in", "operatorCode=nobody&password=1", FORM), "此帐号[nobody]不存在");
		assertRefused(send("/login.in", "operatorCode=admin", FORM), "密码不能为空");
		assertRefused(send("/login.in", "operatorCode=admin&password=654321", FORM), "密码不正确");
		assertRefused(send("/login.in", "operatorCode=lisi&password=333333", FORM), "采用USB登录模式");
	}

	@Test
	public void usbKeyLoginInGatewayMode() throws Exception {
		X509Certificate usb = certificate("1a2b3c01", "CN=李四, O=Test");
		String random = new JITIIMAuthUtil().generateRandomNum();
		// The same random text is both signed and sent as ORIGINAL_DATA_KEY, so the signature
		// matches the data.
		HttpResponse<String> res = usbLogin("lisi", "", sign(usb, random), random);
		assertTrue(res.body(), res.body().contains("<key>"));
		// Signing "other" while sending the random text makes the signature fail to match the
		// data.
		assertRefused(usbLogin("lisi", "", sign(usb, "other"), random), "请选择正确的证书");
		// 混合登录还要校验帐号和密码
		X509Certificate mixed = certificate("1a2b3c02", "CN=王五, O=Test");
		assertRefused(usbLogin("wangwu", "000000", sign(mixed, random), random), "混合登录模式");
		X509Certificate unknown = certificate("1a2b3cff", "CN=赵六, O=Test");
		// Even a correctly signed request is refused when the server does not accept that
		// certificate for zhaoliu.
		assertRefused(usbLogin("zhaoliu", "", sign(unknown, random), random), "证书不正确");
	}

	@Test
	public void jitCertificateAuthentication() throws Exception {
		String cert = Base64.getEncoder().encodeToString(certificate("1a2b3c01", "CN=李四, O=Test").getEncoded());
		// Here the second element is a plain Base64 DER certificate, not a signature.
		Map map = new JITIIMAuthUtil().approveCertificate(new Object[] { "data", cert });
		assertEquals("1a2b3c01", map.get("X509Certificate.SerialNumber"));
		// The subject comes back in RFC 2253 form, without the space after the comma.
		assertEquals("CN=李四,O=Test", map.get("X509Certificate.SubjectDN"));
		// Input that cannot be parsed yields an empty map, not an exception.
		assertTrue(new JITIIMAuthUtil().approveCertificate(new Object[] { "data", "no certificate" }).isEmpty());
	}

	@Test
	public void randomChallenge() throws Exception {
		assertTrue(new JITIIMAuthUtil().generateRandomNum().matches("[0-9a-z]{6}"));
	}

	@Test
	public void foaLoginWithPassport() throws Exception {
		String location = send("/foaLogin.in?passport=" + PassportCreate.create("zhangsan"), null).headers().firstValue("Location").get();
		// The redirect Location must name the framework page with a token and a sessionId.
		assertTrue(location, location.matches(BASE + "/framework/index.htm\\?\\w+&sessionId=\\w+"));
		// The client has no cookie handler, so following the redirect must work from the URL
		// alone.
		assertEquals(200, send(location.substring(BASE.length()), null).statusCode());
		assertTrue(send("/foaLogin.in?passport=bad", null).headers().firstValue("Location").get().endsWith("/framework/login.htm"));
		// 外站的url不接收登录标识，转到本应用的框架页
		location = send("/foaLogin.in?passport=" + PassportCreate.create("zhangsan") + "&url=http://other.example/page.htm", null).headers().firstValue("Location").get();
		assertTrue(location, location.startsWith(BASE + "/framework/index.htm?"));
	}

	@Test
	public void ssoLoginWithUri() throws Exception {
		String location = send("/ssoLogin.in?passport=" + PassportCreate.create("zhangsan") + "&uri=/hr/page.htm", null)
				.headers().firstValue("Location").get();
		// The uri parameter must be carried through unchanged to the SSO framework page.
		assertTrue(location, location.matches(BASE + "/framework/index_sso.htm\\?\\w+&sessionId=\\w+&uri=/hr/page.htm"));
	}

	@Test
	public void frameworkData() throws Exception {
		String body = send("/framework.in", null, logon(login("admin", "123456"))).body();
		assertTrue(body, body.contains("<operator><guid>1</guid><code>admin</code><name>管理员</name></operator>"));
		assertTrue(body.contains("<year><id>2026</id>") && body.contains("<set><id>1</id>"));
		assertTrue(body.contains("code=\"F03\"") && !body.contains("code=\"F04\""));
		// Rights are compared as sets, so the server may list F01, F02 and F03 in any order.
		assertEquals(new HashSet(Arrays.asList("F01", "F02", "F03")), new HashSet(Arrays.asList(between(body, "<rights>", "</rights>").split(","))));
	}

	@Test
	public void changeSetThroughAppCode() throws Exception {
		String xml = "<Request>" + param("year", "2026") + param("yearName", "2026年度") + param("setId", "1")
				+ param("setName", "总部帐套") + param("checkboxStatus", "true") + "</Request>";
		String body = send("/sec/changeYear.in", xml, logon(login("zhangsan", "111111"), "REQUEST-TYPE", "xmlhttp")).body();
		assertTrue(body, body.contains("<set><id>1</id><name>总部帐套</name></set>"));
		// After the switch to set 1, zhangsan's menu holds F03 and not F01.
		assertTrue(body.contains("code=\"F03\"") && !body.contains("code=\"F01\""));
		// A fresh login must read the stored default year and set back.
		String next = send("/framework.in", null, logon(login("zhangsan", "111111"))).body();
		assertTrue(next, next.contains("<year><id>2026</id>") && next.contains("<set><id>1</id>"));
	}

	@Test
	public void messages() throws Exception {
		String[] headers = logon(login("admin", "123456"));
		// Order matters: the count is 2 before message 1 is marked read and 1 after, so the test
		// expects message 1 to be unread when it starts.
		assertTrue(send("/message.in", null, headers).body().contains("<title>系统升级通知</title><readed>false</readed>"));
		assertTrue(send("/message.in?method=count", null, headers).body().contains("<count>2</count>"));
		assertTrue(send("/message.in?messageId=1", null, headers).body().contains("<content>请在月底前完成本月凭证审核与结帐。</content>"));
		send("/message.in?messageId=1&method=readed", null, headers);
		assertTrue(send("/message.in?method=count", null, headers).body().contains("<count>1</count>"));
	}

	@Test
	public void routingToAnotherServerOverHttp() throws Exception {
		String[] headers = logon(login("admin", "123456"));
		String body = send("/remote/framework.in", null, headers).body();
		assertTrue(body, body.contains("<code>admin</code>"));
		// Here the method is passed in the XML body rather than in the query string.
		String count = send("/remote/message.in", "<Request>" + param("method", "count") + "</Request>", headers).body();
		assertTrue(count, count.contains("<result><count>"));
		// POST的请求体原样转发，换行不丢
		String xml = "<Request>\n" + param("setId", "1") + "\n" + param("setName", "Head\nOffice") + "\n</Request>";
		String body2 = send("/remote/changeYear.in", xml, headers).body();
		// (?s) lets .* cross lines, and \\s+ accepts the newline inside the value however it is
		// forwarded.
		assertTrue(body2, body2.matches("(?s).*<name>Head\\s+Office</name>.*"));
	}

	@Test
	public void routingToAnotherContextOfTheContainer() throws Exception {
		String body = send("/hr/framework.in", null, logon(login("admin", "123456"))).body();
		assertTrue(body, body.contains("<code>admin</code>"));
	}

	@Test
	public void autoLoginWithPlatformKey() throws Exception {
		String key = login("admin", "123456")[0];
		// Dropping the cached session forces the server to rebuild it from the _key header alone.
		FrameCache.remove(key);
		String body = send("/framework.in", null, "_key", key).body();
		assertTrue(body, body.contains("<code>admin</code>"));
		assertNotNull(FrameCache.getSession(key));
		assertRefused(send("/framework.in", null, "_key", "unknown"), "系统尚未登录");
	}

	@Test
	public void requestsWithBadKeyRefused() throws Exception {
		String[] login = login("admin", "123456");
		// An unknown key, a session header that does not match, and a missing flag cookie each
		// produce their own message.
		assertRefused(send("/framework.in", null, "current_user_logon_key", "unknown"), "当前用户超时");
		assertRefused(send("/framework.in", null, "current_user_logon_key", login[0], "current_user_logon_session", "other"), "当前用户信息异常");
		// 没有登录标志的Cookie
		assertRefused(send("/framework.in", null, "current_user_logon_key", login[0], "current_user_logon_session", login[1]), "系统尚未登录");
	}

	@Test
	public void sessionTimeoutFromConfig() throws Exception {
		String sessionId = login("admin", "123456")[1];
		// 240 minutes, which Jetty reports in seconds as 14400.
		assertEquals(240 * 60, root.getSessionHandler().getSession(sessionId).getMaxInactiveInterval());
	}

	@Test
	public void cacheTaskDropsExpiredSessions() throws Exception {
		String expired = login("admin", "123456")[0];
		String fresh = login("admin", "123456")[0];
		// Backdates only the first key's entry in FrameCache's private timeout map, by 241
		// minutes; the second key keeps its fresh time.
		Field timeout = FrameCache.class.getDeclaredField("timeout");
		timeout.setAccessible(true);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -241);
		((Map) timeout.get(null)).put(expired, past);
		// Runs one cleanup pass directly on this thread, with a null servlet context.
		new CacheTask(null).run();
		assertNull(FrameCache.getSession(expired));
		// The online-user service must also have dropped the expired key, so register returns
		// null.
		assertNull(Remote.getRemoteOnlineUserService().register(expired, "127.0.0.1", "sec", expired, null));
		assertNotNull(FrameCache.getSession(fresh));
		// 登录写入缓存的同时清理任务在运行
		Thread logins = new Thread(() -> {
			for (int i = 0; i < 5000; i++) {
				FrameCache.putSession("concurrent" + i, "user_context", null);
			}
		});
		logins.start();
		while (logins.isAlive()) {
			FrameCache.flush();
		}
		assertTrue(FrameCache.checkUserKey("concurrent4999"));
	}
}

// 框架页（index.htm、index_sso.htm）共用：地址为 ?<登录标识>&sessionId=..&..，向framework.in取框架数据并显示
var query = location.search.substring(1).split("&");
var key = query[0];
var params = {};
for (var i = 1; i < query.length; i++) {
	var pair = query[i].split("=");
	params[pair[0]] = decodeURIComponent(pair.slice(1).join("="));
}

function loadFramework(done) {
	if (!key) {
		location.href = "login.htm";
		return;
	}
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "../framework.in");
	xhr.setRequestHeader("current_user_logon_key", key);
	xhr.setRequestHeader("current_user_logon_session", params.sessionId);
	xhr.onload = function () {
		if (xhr.status != 200) {
			location.href = "login.htm";
			return;
		}
		var result = new DOMParser().parseFromString(xhr.responseText, "text/xml");
		var names = ["operator", "application", "year", "set"];
		for (var i = 0; i < names.length; i++) {
			document.getElementById(names[i]).textContent = result.querySelector(names[i] + " > name").textContent;
		}
		var items = result.querySelectorAll("treeData item");
		for (var i = 0; i < items.length; i++) {
			var li = document.createElement("li");
			li.textContent = items[i].getAttribute("name");
			document.getElementById("menu").appendChild(li);
		}
		if (done) {
			done();
		}
	};
	xhr.send();
}

// Part of the stand-in for the school's server (see StubServer), for tests and the start command.
package stubserver;

import java.util.Map;

/** The web pages that the app's web views load: help, a shared notice, the apply form, the invite page. */
final class Pages {
	private Pages() {
	}

	static String page(Store s, String path, Map<String, String> p, Store.Session session) {
		synchronized (s) {
			if (path.equals("/scms/resources/helpdoc/index_web.html")) {
				StringBuilder b = new StringBuilder("<h2>帮助中心</h2>");
				for (Map<String, String> h : s.help) {
					b.append("<h4>").append(esc(h.get("q"))).append("</h4><p>").append(esc(h.get("a"))).append("</p>");
				}
				return html("帮助中心", b.toString());
			}
			if (path.equals("/pc_secureproxy/resource/page/notice_detail.html")) {
				for (Store.Notice n : s.notices) {
					if (n.shareMark != null && n.shareMark.equals(p.get("noticeId")) && "1".equals(n.isShare)) {
						return html(n.title, "<h2>" + esc(n.title) + "</h2>" + n.content + "<p>" + esc(s.school.schoolName) + "</p>");
					}
				}
				return null;
			}
			if (path.equals("/pc_secureproxy/regist_resource/mobile/ph_my_register.html")) {
				Store.Parent u = s.parent(p.getOrDefault("userId", ""));
				if (u == null) {
					return html("报名", "<p>请先登录</p><a id='login' href='http://app/login'>登录</a>");
				}
				String q = "schoolId=" + s.school.schoolId + "&userId=" + u.userId;
				return html("报名", "<h2>" + esc(s.school.schoolName) + " 报名</h2><p>家长：" + esc(u.name) + " " + esc(u.phone) + "</p>"
						+ "<a id='portrait' href='http://app/uploadportrait?" + q + "'>上传头像</a><br>"
						+ "<a id='img' href='http://app/uploadimg?proId=1&" + q + "'>上传材料</a><div id='imgs'></div>"
						+ "<a id='end' href='http://app/end'>完成</a>"
						+ "<script>function androidInteractive(a,b){var i=document.createElement('img');i.src=b;i.title=a;"
						+ "document.getElementById('imgs').appendChild(i);}</script>");
			}
			if (path.equals("/")) {
				return html("邀请", "<h2>家校沟通，从这里开始</h2><p>" + esc(s.school.schoolName) + "邀请您加入。</p>");
			}
			return null;
		}
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

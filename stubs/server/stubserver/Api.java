// Part of the stand-in for the school's server (see StubServer), for tests and the start command.
package stubserver;

import static stubserver.Store.fail;
import static stubserver.Store.obj;
import static stubserver.Store.ok;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.Store.Clazz;
import stubserver.Store.Contact;
import stubserver.Store.Delivery;
import stubserver.Store.Exam;
import stubserver.Store.Feedback;
import stubserver.Store.Parent;
import stubserver.Store.Rel;
import stubserver.Store.Reply;
import stubserver.Store.Session;
import stubserver.Store.Student;
import stubserver.Store.Teacher;

/** The app's calls: parent/* and each cmd of service/action, worked on the store (under its lock). */
final class Api {
	private final Store s;
	private final Gson gson = new Gson();

	Api(Store s) {
		this.s = s;
	}

	/** parent/login: the phone and the MD5 of the password; fills the new session on success. isActive "0": the initial password was never changed. */
	JsonObject login(Map<String, String> p, Session ses) {
		Parent u = s.parentByPhone(p.getOrDefault("phone", ""));
		if (u == null) return fail("1003", "该手机号未注册");
		if (!u.password.equalsIgnoreCase(p.getOrDefault("password", ""))) return fail("1001", "用户名或密码错误");
		List<Rel> rels = s.relsOf(u.userId);
		ses.userId = u.userId;
		ses.studentId = rels.isEmpty() ? null : "" + rels.get(0).studentId;
		JsonArray children = new JsonArray();
		for (Rel r : rels) {
			Student st = s.student("" + r.studentId);
			JsonObject ch = gson.toJsonTree(st).getAsJsonObject();
			Clazz c = s.clazz(st.classinfoId);
			ch.addProperty("classinfoName", c.classinfoName);
			ch.addProperty("groupId", c.groupId);
			ch.addProperty("schoolId", s.school.schoolId);
			ch.addProperty("schoolName", s.school.schoolName);
			ch.addProperty("appellation", r.appellation);
			children.add(ch);
		}
		return ok("登录成功", "userId", u.userId, "phone", u.phone, "parentsName", u.name, "parentSex", u.sex,
				"parentPath", u.parentPath, "isActive", u.isActive, "isWXUser", rels.isEmpty() ? "0" : "1", "children", children);
	}

	/** parent/studentSelect: the session's current child, which the cmds without ids use. */
	JsonObject studentSelect(Session ses, String studentId) {
		if (ses == null) return fail("1002", "登录已过期，请重新登录");
		if (s.rel(ses.userId, studentId) == null) return fail("1001", "不是您的孩子");
		ses.studentId = studentId;
		Clazz c = s.clazz(s.student(studentId).classinfoId);
		return ok("切换成功", "classinfoId", c.classinfoId, "classinfoName", c.classinfoName, "groupId", c.groupId,
				"schoolId", s.school.schoolId, "schoolName", s.school.schoolName);
	}

	JsonObject getVerifyCode(String phone) {
		if (s.parentByPhone(phone) == null) return fail("1003", "该手机号未注册");
		// No text message goes out here, unlike the school's server, which sends the code to the
		// phone; the code is only kept in verifyCodes, where Store.verifyCode reads it.
		s.verifyCodes.put(phone, String.format("%06d", new Random().nextInt(1000000)));
		return ok("验证码已发送");
	}

	/** parent/passwordReset: the code that getVerifyCode made (used once) and the new password's MD5; the parent is active then. */
	JsonObject passwordReset(Map<String, String> p) {
		String phone = p.getOrDefault("phone", "");
		String code = s.verifyCodes.get(phone);
		if (code == null || !code.equals(p.get("authCode"))) return fail("1004", "验证码错误");
		s.verifyCodes.remove(phone);
		s.parentByPhone(phone).password = p.get("newPassword");
		s.parentByPhone(phone).isActive = "1";
		return ok("密码重置成功");
	}

	/** POST service/action, by cmd; ses is the caller's session (null if none). */
	JsonObject action(Session ses, Map<String, String> p) {
		String cmd = p.getOrDefault("cmd", "");
		if ("clientUpdate".equals(cmd)) return ok("成功", "clientUpdate", gson.toJsonTree(s.version));
		if (ses == null) return fail("1002", "登录已过期，请重新登录");
		String me = ses.userId;
		Student child = ses.studentId == null ? null : s.student(ses.studentId);
		Clazz cl = child == null ? null : s.clazz(child.classinfoId);
		switch (cmd) {
		case "classContact": {
			if (cl == null) return fail("1001", "未选择孩子");
			JsonArray ts = new JsonArray(), ps = new JsonArray();
			for (Teacher t : s.teachers) if (t.classinfoIds.contains(cl.classinfoId)) ts.add(teacherItem(t, me));
			for (Rel r : s.relations) {
				if (s.student("" + r.studentId).classinfoId.equals(cl.classinfoId) && !me.equals("" + r.parentsId)) ps.add(parentItem(r, me));
			}
			return ok("成功", "chatStatus", cl.chatStatus, "teacherContacts", ts, "parentContacts", ps);
		}
		case "myContact": {
			JsonArray ts = new JsonArray(), ps = new JsonArray();
			for (Contact c : s.contacts) {
				if (!c.userId.equals(me)) continue;
				if ("1".equals(c.contactType)) ts.add(teacherItem(s.teacher(c.contactUserId), me));
				else ps.add(parentItem(s.rel(c.contactUserId, c.contactStudentId), me));
			}
			return ok("成功", "teacherContacts", ts, "parentContacts", ps);
		}
		case "createContact": {
			String uid = p.getOrDefault("contactUserId", ""), sid = p.getOrDefault("contactStudentId", "");
			if (s.teacher(uid) == null && s.rel(uid, sid) == null) return fail("1001", "联系人不存在");
			if (s.contact(me, uid, sid) != null) return fail("1001", "已是好友");
			Contact c = new Contact();
			c.contactId = s.next("c");
			c.userId = me;
			c.contactUserId = uid;
			c.contactStudentId = sid;
			c.contactType = s.teacher(uid) != null ? "1" : "2";
			c.contactAppellation = p.get("contactAppellation");
			s.contacts.add(c);
			return ok("添加成功", "contactId", c.contactId);
		}
		case "deleteContact":
			for (Contact c : s.contacts) {
				if (c.contactId.equals(p.get("contactId")) && c.userId.equals(me)) {
					s.contacts.remove(c);
					return ok("删除成功", "contactId", c.contactId);
				}
			}
			return fail("1001", "联系人不存在");
		case "personalMessage": {
			JsonObject b;
			JsonArray ids = new JsonArray(), names = new JsonArray(), apps = new JsonArray();
			if ("1".equals(p.get("userType"))) {
				Teacher t = s.teacher(p.getOrDefault("id", ""));
				if (t == null) return fail("1001", "用户不存在");
				b = teacherItem(t, me);
				for (String id : t.classinfoIds) {
					ids.add(id);
					names.add(s.clazz(id).classinfoName);
					apps.add(t.appellation);
				}
			} else {
				Rel r = s.rel(p.getOrDefault("id", ""), p.getOrDefault("stuId", ""));
				if (r == null) return fail("1001", "用户不存在");
				b = parentItem(r, me);
				Clazz c = s.clazz(s.student("" + r.studentId).classinfoId);
				ids.add(c.classinfoId);
				names.add(c.classinfoName);
				apps.add(r.appellation);
			}
			b.add("classinfoIds", ids);
			b.add("classinfoNames", names);
			b.add("appellations", apps);
			return ok("成功", "personalMessageBean", b);
		}
		case "getParentList":
			if (s.rel(me, p.getOrDefault("studentId", "")) == null) return fail("1001", "不是您的孩子");
			return parentList("成功", p.get("studentId"));
		case "saveParent": {
			String sid = p.getOrDefault("studentId", ""), phone = p.getOrDefault("parentPhone", "");
			if (s.rel(me, sid) == null) return fail("1001", "不是您的孩子");
			if (!phone.matches("1\\d{10}")) return fail("1001", "手机号格式不正确");
			Parent u = s.parentByPhone(phone);
			if (u != null && s.rel(u.userId, sid) != null) return fail("1001", "该手机号已是孩子的家长");
			if (u == null) {
				u = new Parent();
				u.userId = String.valueOf(4000 + ++s.seq);
				u.phone = phone;
				u.name = p.get("parentsName");
				u.sex = "1";
				u.password = Store.md5(phone.substring(5));
				u.parentPath = s.parents.get(0).parentPath;
				s.parents.add(u);
			}
			Rel r = new Rel();
			r.parentsStudentId = 5000 + ++s.seq;
			r.parentsId = Integer.parseInt(u.userId);
			r.studentId = Integer.parseInt(sid);
			r.appellation = p.get("appellation");
			r.isMain = Integer.parseInt(p.getOrDefault("isMain", "0"));
			r.contactsType = Integer.parseInt(p.getOrDefault("contactsType", "0"));
			s.relations.add(r);
			return parentList("添加成功", sid);
		}
		case "updateParent": {
			Rel r = relById(p.get("parentsStudentId"));
			if (r == null || s.rel(me, "" + r.studentId) == null) return fail("1001", "家长不存在");
			Parent u = s.parent("" + r.parentsId), other = s.parentByPhone(p.getOrDefault("parentPhone", ""));
			if (other != null && other != u) return fail("1001", "该手机号已被使用");
			u.name = p.getOrDefault("parentsName", u.name);
			u.phone = p.getOrDefault("parentPhone", u.phone);
			r.appellation = p.getOrDefault("appellation", r.appellation);
			return parentList("修改成功", "" + r.studentId);
		}
		case "deleteParent": {
			Rel r = relById(p.get("parentsStudentId"));
			if (r == null || s.rel(me, "" + r.studentId) == null) return fail("1001", "家长不存在");
			if (r.isMain == 1) return fail("1001", "主家长不能删除");
			s.relations.remove(r);
			return ok("删除成功");
		}
		case "feedback": {
			if (p.getOrDefault("content", "").trim().isEmpty()) return fail("1001", "反馈内容不能为空");
			Feedback f = new Feedback();
			f.feebbackId = s.next("f");
			f.userId = me;
			f.content = p.get("content");
			f.createName = s.parent(me).name;
			f.createTime = Store.now();
			s.feedback.add(f);
			return ok("反馈成功");
		}
		case "feedbackList": {
			List<Feedback> mine = new ArrayList<>();
			for (Feedback f : s.feedback) if (f.userId.equals(me)) mine.add(f);
			mine.sort(Comparator.comparing((Feedback f) -> Long.parseLong(f.createTime)).reversed());
			int page = Integer.parseInt(p.getOrDefault("page", "1")), rows = Integer.parseInt(p.getOrDefault("rows", "10"));
			int from = Math.min(mine.size(), (page - 1) * rows);
			return ok("成功", "feedbackList", gson.toJsonTree(mine.subList(from, Math.min(mine.size(), from + rows))));
		}
		case "getNoticeHistoryList":
			return ok("成功", "historyNoticeList", history(ses, p));
		case "deleteNoticeHistory":
		case "updateNoticeHistoryReadStatus": {
			boolean delete = cmd.startsWith("delete");
			int n = 0;
			for (String id : p.getOrDefault("msgids", "").split(",")) {
				for (Delivery d : s.deliveries) {
					if (d.msgid.equals(id) && d.userId.equals(me)) {
						d.deleted |= delete;
						d.read |= !delete;
						n++;
					}
				}
			}
			return n == 0 ? fail("1001", "消息不存在") : ok(delete ? "删除成功" : "成功");
		}
		case "smsback": {
			String content = p.getOrDefault("content", "");
			if (s.notice(p.getOrDefault("noticeId", "")) == null) return fail("1001", "通知不存在");
			if (content.isEmpty() || content.length() > 100) return fail("1001", "回复内容须为1到100字");
			Reply r = new Reply();
			r.noticeId = p.get("noticeId");
			r.userId = me;
			r.studentId = ses.studentId;
			r.content = content;
			r.createTime = Long.parseLong(Store.now());
			s.replies.add(r);
			return ok("回复成功");
		}
		case "myNoticeReplyList": {
			JsonArray a = new JsonArray();
			for (Reply r : s.replies) {
				if (r.noticeId.equals(p.get("noticeId")) && r.userId.equals(me)) a.add(obj("content", r.content, "createTime", "" + r.createTime));
			}
			return ok("成功", "smsbackList", a);
		}
		case "getRegistName": {
			Student st = s.student(p.getOrDefault("registId", ""));
			if (st == null || s.notice(p.getOrDefault("noticeId", "")) == null) return fail("1001", "报名信息不存在");
			return ok("成功", "name", st.studentName);
		}
		case "examinationList": {
			if (cl == null) return fail("1001", "未选择孩子");
			JsonArray a = new JsonArray();
			List<Exam> l = new ArrayList<>(s.exams);
			l.sort(Comparator.comparingLong((Exam e) -> e.startTime).reversed());
			for (Exam e : l) {
				if (!e.classinfoId.equals(cl.classinfoId)) continue;
				a.add(obj("examinationId", e.examinationId, "examinationName", e.examinationName, "semester", e.semester,
						"schoolYear", e.schoolYear, "schoolId", s.school.schoolId, "startTime", "" + e.startTime, "endTime", "" + e.endTime));
			}
			return ok("成功", "gradeName", cl.gradeName, "schoolYear", cl.schoolYear, "examinationList", a);
		}
		case "subjectScores": {
			Exam e = null;
			for (Exam x : s.exams) if (x.examinationId.equals(p.get("examinationId"))) e = x;
			if (e == null || cl == null || !e.classinfoId.equals(cl.classinfoId)) return fail("1001", "考试不存在");
			JsonArray a = new JsonArray();
			for (Map<String, String> sc : e.scores) {
				if (!sc.get("studentId").equals(ses.studentId)) continue;
				double hi = -1, lo = Double.MAX_VALUE, sum = 0;
				int n = 0;
				for (Map<String, String> other : e.scores) {
					if (!other.get("subjectName").equals(sc.get("subjectName"))) continue;
					double v = Double.parseDouble(other.get("score"));
					hi = Math.max(hi, v);
					lo = Math.min(lo, v);
					sum += v;
					n++;
				}
				JsonObject x = gson.toJsonTree(sc).getAsJsonObject();
				x.remove("studentId");
				x.addProperty("highestScore", new BigDecimal(hi).stripTrailingZeros().toPlainString());
				x.addProperty("lowestScore", new BigDecimal(lo).stripTrailingZeros().toPlainString());
				x.addProperty("average", String.format(Locale.ROOT, "%.2f", sum / n));
				x.addProperty("isHighest", e.isHighest);
				x.addProperty("isLowest", e.isLowest);
				x.addProperty("isAverage", e.isAverage);
				a.add(x);
			}
			return ok("成功", "subjectScores", a);
		}
		default:
			return fail("1001", "不支持的命令: " + cmd);
		}
	}

	private Rel relById(String id) {
		for (Rel r : s.relations) if (("" + r.parentsStudentId).equals(id)) return r;
		return null;
	}

	private JsonObject parentList(String desc, String studentId) {
		JsonArray a = new JsonArray();
		for (Rel r : s.relations) {
			if (!("" + r.studentId).equals(studentId)) continue;
			Parent u = s.parent("" + r.parentsId);
			JsonObject x = gson.toJsonTree(r).getAsJsonObject();
			x.addProperty("parentPhone", u.phone);
			x.addProperty("parentName", u.name);
			a.add(x);
		}
		return ok(desc, "stuParentRelaList", a);
	}

	/**
	 * getNoticeHistoryList: the caller's records for the current child, type 1 notices or 2
	 * homework, newest first. reorder 1 gives those older than the (sendtime, msgid) cursor, reorder
	 * 0 the newest (newer than the cursor if one is sent); at most row records.
	 */
	private JsonArray history(Session ses, Map<String, String> p) {
		boolean homework = "2".equals(p.get("type")), older = "1".equals(p.get("reorder"));
		List<Delivery> l = new ArrayList<>();
		for (Delivery d : s.deliveries) {
			String cmd = s.notice(d.noticeId).cmd;
			if (d.userId.equals(ses.userId) && d.studentId.equals(ses.studentId) && !d.deleted
					&& !"sysMsg".equals(cmd) && homework == "homeworkMsg".equals(cmd)) l.add(d);
		}
		Comparator<Delivery> newestFirst = Comparator.comparingLong((Delivery d) -> d.sendtime)
				.thenComparingInt(d -> Integer.parseInt(d.msgid.substring(1))).reversed();
		l.sort(newestFirst);
		Delivery cursor = null;
		if (p.get("sendtime") != null) {
			cursor = new Delivery();
			cursor.sendtime = Long.parseLong(p.get("sendtime").trim());
			String id = p.getOrDefault("msgid", "");
			cursor.msgid = id.matches("m\\d+") ? id : older ? "m0" : "m" + Integer.MAX_VALUE;
		}
		JsonArray a = new JsonArray();
		int row = Integer.parseInt(p.getOrDefault("row", "15"));
		for (Delivery d : l) {
			int c = cursor == null ? 0 : newestFirst.compare(d, cursor);
			if (a.size() < row && (cursor == null || (older ? c > 0 : c < 0))) a.add(s.record(d));
		}
		return a;
	}

	private JsonObject teacherItem(Teacher t, String me) {
		Contact c = s.contact(me, t.userId, "");
		return obj("userId", t.userId, "name", t.name, "phone", t.phone, "sex", t.sex, "portraitPath", t.portraitPath,
				"appellation", t.appellation, "studentId", "", "classinfoId", t.classinfoIds.get(0), "role", "1", "flag", "1",
				"isFriend", c == null ? "0" : "1", "contactId", c == null ? "" : c.contactId);
	}

	/** A parent as the contacts show one: the child's name with the parent's appellation. */
	private JsonObject parentItem(Rel r, String me) {
		Parent u = s.parent("" + r.parentsId);
		Student st = s.student("" + r.studentId);
		Contact c = s.contact(me, u.userId, st.studentId);
		return obj("userId", u.userId, "name", st.studentName, "parentsName", u.name, "phone", u.phone, "sex", u.sex,
				"parentPath", u.parentPath, "portraitPath", st.portraitPath, "appellation", r.appellation,
				"studentId", st.studentId, "classinfoId", st.classinfoId, "classinfoName", s.clazz(st.classinfoId).classinfoName,
				"role", "2", "flag", "1", "isFriend", c == null ? "0" : "1", "contactId", c == null ? "" : c.contactId);
	}
}

// Part of the stand-in for the school's server (see StubServer), for tests and the start command.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's one in-memory store, read from seed.json, and the work of every API call on it.
 * Methods are synchronized on the store; the push part (Push) is called for what the school sends.
 */
final class Store {
	static final String FILES = "http://pic.school-app.example";
	/** A 1x1 PNG, served for every seeded portrait. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");

	static class School { String schoolId, schoolName; }
	static class Clazz { String classinfoId, classinfoName, groupId, chatStatus, gradeName; int schoolYear; }
	static class Teacher { String userId, name, phone, sex, portraitPath, appellation; List<String> classinfoIds; }
	static class Parent { String userId, name, phone, password, isActive, sex, parentPath; }
	static class Student { String studentId, studentName, classinfoId, sex, portraitPath, teachphoVisibleToParent; }
	static class Rel { int parentsStudentId, parentsId, studentId, isMain, contactsType; String appellation; }
	static class Notice { String noticeId, cmd, classinfoId, studentId, userId, teacherId, title, content, voiceUrl,
			videoUrl, videoImgUrl, shareMark, isShare; long publishTime; List<Map<String, String>> lstResource; }
	static class Delivery { String msgid, noticeId, userId, studentId; long sendtime; boolean read, deleted; }
	static class Reply { String noticeId, userId, studentId, content; long createTime; }
	static class Exam { String examinationId, examinationName, classinfoId, semester, isHighest, isLowest, isAverage;
		int schoolYear; long startTime, endTime; List<Map<String, String>> scores; }
	static class Feedback { String feebbackId, userId, content, createName, replyContent, replyName, createTime, replyTime; }
	static class Contact { String contactId, userId, contactUserId, contactStudentId, contactType, contactAppellation; }
	static class Version { String versionCode, versionName, description, type, apkUrl; }
	static class Chat { String funcid, from, to, groupId, msgid, content; long sendtime; }
	static class Session { String id, userId, studentId; }

	School school;
	List<Clazz> classes;
	List<Teacher> teachers;
	List<Parent> parents;
	List<Student> students;
	List<Rel> relations;
	List<Notice> notices;
	List<Exam> exams;
	List<Feedback> feedback;
	List<Contact> contacts;
	Version version;
	List<Map<String, String>> help;
	List<Delivery> deliveries = new ArrayList<>();
	List<Reply> replies = new ArrayList<>();
	List<Chat> chat = new ArrayList<>();
	/** Uploaded files by path (seeded portraits, attachments and the apk too). */
	transient Map<String, byte[]> files = new HashMap<>();
	transient Map<String, String> verifyCodes = new HashMap<>();
	transient Map<String, Session> sessions = new HashMap<>();
	transient Push push;
	transient int seq;

	static Store load(String seedPath, int seq) throws Exception {
		Store s;
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(seedPath)), StandardCharsets.UTF_8)) {
			s = new Gson().fromJson(r, Store.class);
		}
		s.files = new HashMap<>();
		s.verifyCodes = new HashMap<>();
		s.sessions = new HashMap<>();
		s.deliveries = new ArrayList<>();
		s.replies = new ArrayList<>();
		s.chat = new ArrayList<>();
		s.seq = seq;
		for (Parent p : s.parents) {
			p.password = md5(p.password);
		}
		for (Notice n : s.notices) {
			s.fanOut(n, false);
		}
		// The apk is a zip holding one text entry, so Android cannot install it, unlike the
		// school's own update file.
		ByteArrayOutputStream apk = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(apk)) {
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write(("stand-in apk " + s.version.versionName).getBytes(StandardCharsets.UTF_8));
		}
		s.setVersion(s.version, apk.toByteArray());
		for (Teacher t : s.teachers) s.files.put(path(t.portraitPath), PNG);
		for (Parent p : s.parents) s.files.put(path(p.parentPath), PNG);
		for (Student t : s.students) s.files.put(path(t.portraitPath), PNG);
		for (Notice n : s.notices) {
			for (Map<String, String> res : n.lstResource == null ? new ArrayList<Map<String, String>>() : n.lstResource) {
				s.files.put(path(res.get("resourcePath")), res.get("fileName").getBytes(StandardCharsets.UTF_8));
			}
		}
		return s;
	}

	static String now() {
		return String.valueOf(Instant.now().toEpochMilli());
	}

	static String path(String url) {
		return url.startsWith(FILES) ? url.substring(FILES.length()) : url;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JSON object from key/value pairs (values: String, Number or JsonElement). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
			else o.addProperty((String) kv[i], (String) v);
		}
		return o;
	}

	static JsonObject ok(String desc, Object... kv) {
		JsonObject o = obj(kv);
		o.addProperty("resultCode", "1000");
		o.addProperty("resultDesc", desc);
		return o;
	}

	static JsonObject fail(String code, String desc) {
		return obj("resultCode", code, "resultDesc", desc);
	}

	// ---- look-ups

	Parent parent(String userId) {
		for (Parent p : parents) if (p.userId.equals(userId)) return p;
		return null;
	}

	Parent parentByPhone(String phone) {
		for (Parent p : parents) if (p.phone.equals(phone)) return p;
		return null;
	}

	Teacher teacher(String userId) {
		for (Teacher t : teachers) if (t.userId.equals(userId)) return t;
		return null;
	}

	Student student(String id) {
		for (Student t : students) if (t.studentId.equals(id)) return t;
		return null;
	}

	Clazz clazz(String id) {
		for (Clazz c : classes) if (c.classinfoId.equals(id) || c.groupId.equals(id)) return c;
		return null;
	}

	Rel rel(String userId, String studentId) {
		for (Rel r : relations) if (("" + r.parentsId).equals(userId) && ("" + r.studentId).equals(studentId)) return r;
		return null;
	}

	List<Rel> relsOf(String userId) {
		List<Rel> l = new ArrayList<>();
		for (Rel r : relations) if (("" + r.parentsId).equals(userId)) l.add(r);
		return l;
	}

	Contact contact(String userId, String contactUserId, String contactStudentId) {
		for (Contact c : contacts) {
			if (c.userId.equals(userId) && c.contactUserId.equals(contactUserId) && c.contactStudentId.equals(contactStudentId)) return c;
		}
		return null;
	}

	String next(String prefix) {
		return prefix + (++seq);
	}

	// ---- what the school and teachers do

	/** Sends a notice to the parents it is meant for: a history record each, and a biz line on the socket. */
	void fanOut(Notice n, boolean push) {
		for (Rel r : new ArrayList<>(relations)) {
			Student st = student("" + r.studentId);
			boolean to = "schoolMsg".equals(n.cmd) || "sysMsg".equals(n.cmd)
					|| ("classMsg".equals(n.cmd) || "homeworkMsg".equals(n.cmd)) && st.classinfoId.equals(n.classinfoId)
					|| "classPersonalMsg".equals(n.cmd) && st.studentId.equals(n.studentId)
					|| "pregistMsg".equals(n.cmd) && st.studentId.equals(n.studentId) && ("" + r.parentsId).equals(n.userId);
			if (!to || "sysMsg".equals(n.cmd) && relsOf("" + r.parentsId).get(0) != r) {
				continue;
			}
			Delivery d = new Delivery();
			d.msgid = next("m");
			d.noticeId = n.noticeId;
			d.userId = "" + r.parentsId;
			d.studentId = "sysMsg".equals(n.cmd) ? "" : st.studentId;
			d.sendtime = n.publishTime;
			deliveries.add(d);
			if (push) {
				JsonObject line = record(d);
				line.addProperty("funcid", "biz");
				this.push.deliver(d.userId, line.toString());
			}
		}
	}

	/** The history record of one delivery: the biz line's fields, content being MsgContentItem JSON. */
	JsonObject record(Delivery d) {
		Notice n = notice(d.noticeId);
		JsonObject notice = new Gson().toJsonTree(n).getAsJsonObject();
		for (String k : new String[] {"cmd", "classinfoId", "studentId", "userId", "teacherId"}) notice.remove(k);
		Teacher t = teacher(String.valueOf(n.teacherId));
		notice.addProperty("sendUser", t != null ? t.name : school.schoolName);
		notice.addProperty("publishTime", String.valueOf(n.publishTime));
		notice.addProperty("classIds", n.classinfoId);
		notice.addProperty("schoolId", school.schoolId);
		notice.addProperty("schoolName", school.schoolName);
		JsonObject content = obj("cmd", n.cmd, "noticeId", n.noticeId, "notice", notice);
		return obj("msgid", d.msgid, "from", n.teacherId, "to", d.userId, "studentId", d.studentId,
				"sendtime", String.valueOf(d.sendtime), "isRead", d.read ? "1" : "0", "content", content.toString());
	}

	Notice notice(String id) {
		for (Notice n : notices) if (n.noticeId.equals(id)) return n;
		return null;
	}

	synchronized JsonObject publish(Map<String, String> p) {
		Notice n = new Notice();
		n.noticeId = next("n");
		n.cmd = p.getOrDefault("cmd", "classMsg");
		n.classinfoId = p.getOrDefault("classinfoId", classes.get(0).classinfoId);
		n.studentId = p.get("studentId");
		n.userId = p.get("userId");
		n.teacherId = p.getOrDefault("teacherId", teachers.get(0).userId);
		n.title = p.getOrDefault("title", "通知");
		n.content = p.getOrDefault("content", "");
		n.isShare = p.getOrDefault("isShare", "0");
		n.shareMark = n.noticeId;
		n.publishTime = Long.parseLong(p.getOrDefault("sendtime", now()));
		n.lstResource = new ArrayList<>();
		notices.add(n);
		fanOut(n, true);
		return ok("已发布", "noticeId", n.noticeId);
	}

	/** A teacher's chat line to one parent (im) or to a class group (img, when groupId is given); a video (messageBodyType 3) may carry its thumbnailRemotePath. */
	synchronized JsonObject teacherSays(Map<String, String> p) {
		Teacher t = teacher(p.getOrDefault("teacherId", teachers.get(0).userId));
		String msgid = UUID.randomUUID().toString();
		JsonObject m = obj("messageId", msgid, "from", "", "to", p.getOrDefault("studentId", ""),
				"messageBodyType", p.getOrDefault("messageBodyType", "1"), "text", p.getOrDefault("text", ""));
		if (p.containsKey("thumbnailRemotePath")) m.addProperty("thumbnailRemotePath", p.get("thumbnailRemotePath"));
		JsonObject line = obj("msgid", msgid, "from", t.userId, "sendtime", now());
		if (p.containsKey("groupId")) {
			m.addProperty("groupId", p.get("groupId"));
			line.addProperty("funcid", "img");
			line.addProperty("groupId", p.get("groupId"));
		} else {
			line.addProperty("funcid", "im");
			line.addProperty("to", p.get("userId"));
			line.addProperty("studentId", p.getOrDefault("studentId", ""));
		}
		line.addProperty("content", m.toString());
		return chat(line, null) ? ok("已发送") : fail("1001", "群聊已禁言或对象不存在");
	}

	/** Stores a chat line and relays it: im to the addressee, img to the group's other members. */
	synchronized boolean chat(JsonObject line, String senderUserId) {
		line.remove("sendtime");
		Chat c = new Gson().fromJson(line, Chat.class);
		c.sendtime = Long.parseLong(now());
		line.addProperty("sendtime", String.valueOf(c.sendtime));
		List<String> to = new ArrayList<>();
		if ("img".equals(c.funcid)) {
			Clazz cl = clazz(String.valueOf(c.groupId));
			if (cl == null || "0".equals(cl.chatStatus)) return false;
			for (Rel r : relations) {
				String u = "" + r.parentsId;
				if (student("" + r.studentId).classinfoId.equals(cl.classinfoId) && !u.equals(senderUserId) && !to.contains(u)) to.add(u);
			}
		} else if (parent(c.to) != null) {
			to.add(c.to);
		} else if (teacher(String.valueOf(c.to)) == null) {
			return false;
		}
		chat.add(c);
		for (String u : to) {
			line.addProperty("to", u);
			push.deliver(u, line.toString());
		}
		return true;
	}

	synchronized JsonObject chatStatus(Map<String, String> p) {
		Clazz c = clazz(p.getOrDefault("groupId", classes.get(0).groupId));
		c.chatStatus = p.getOrDefault("chatStatus", "1");
		JsonObject line = obj("funcid", "chatStatus", "groupId", c.groupId, "chatStatus", c.chatStatus, "sendtime", now());
		for (Rel r : relations) {
			if (student("" + r.studentId).classinfoId.equals(c.classinfoId)) push.send("" + r.parentsId, line.toString());
		}
		return ok("ok");
	}

	synchronized void setVersion(Version v, byte[] apk) {
		version = v;
		v.apkUrl = FILES + "/files/apk/family-" + v.versionName + ".apk";
		files.put(path(v.apkUrl), apk);
	}

	synchronized String verifyCode(String phone) {
		return verifyCodes.get(phone);
	}
}

/*
 * Collects the server addresses the client talks to. These are bare host names without a scheme, a
 * path prefix, an upload host with three upload paths, a host-and-port endpoint, and short action
 * paths for individual requests. Callers add the scheme. Only the notice-share link is a complete
 * http URL; it ends at a noticeId= query key, to which a notice id is appended. The help-centre
 * page joins to the main host. Two forgot-password constants hold the same path.
 */
package com.syvafen.wx.family.logic.global;

public interface HttpAddressProperties {

	//域名
	String BASE_HTTPS_URL = "papi.school-app.example";
	/**
	 * Same host as the HTTPS constant, so the scheme the caller adds is the only difference.
	 */
	String BASE_HTTP_URL = "papi.school-app.example";
	/**
	 * The upload paths below append to this host with no scheme in between.
	 */
	String BASE_UPLOAD_URL = "pic.school-app.example";
	/**
	 * The share link spells this prefix out literally, so changing PATH_PRE does not alter it.
	 */
	String PATH_PRE = "/pc_secureproxy/";
	/** 上传文件*/
	String UPLOAD_FILE_URL = BASE_UPLOAD_URL + "/resource_server/uploadfile/uploadParentsChatMsg"; 
	/** 上传学生头像*/
	String UPLOAD_HEADER_URL = BASE_UPLOAD_URL + "/resource_server/uploadfile/uploadStudentPortrait";
	/** 上传家长头像*/
	String UPLOAD_PARENT_HEADER_URL = BASE_UPLOAD_URL + "/resource_server/uploadfile/uploadParentPortrait";
	// 服务基地址
	String SERVICE_URL = "service/action";
	/**
	 * A bare host, not a URL, used together with MINA_PORT.
	 */
	String MINA_URL = "push.school-app.example";
	/**
	 * Port for the MINA_URL host; it is kept as an int and appears in no string constant.
	 */
	int MINA_PORT = 20009;
	/****************************** 动态地址********************************/
	/** 注册地址 */
	String REGISTER_URL = "personal/regist";
	/** 登录地址 */
	String LOGIN_URL = "parent/login";
	/** 注销地址 */
	String LOGOUT_URL = "parent/logout";
	/** 忘记密码地址*/
	String FORGET_PASSWORD_URL = "personal/forgotPwd";
	/** 修改密码*/
	String MODIFY_PASSWORD_URL = "parent/updatePassword";
	/** 忘记密码短连接*/
	String FORGETPASSWORD_URL = "personal/forgotPwd";
	/** 修改称谓*/
	String ROLE = "updateAppellation";
	/** 姓名*/
	String NAME = "updatePersonalMessage";
	/** 客户端升级*/
	String CLIENT_UPDATE = "clientUpdate";
	/** 个人信息*/
	String PERSON_INFORMATION = "personalMessage";
	/**获取验证码*/
	String GET_VERIFYCODE = "authCode";
	/**获取通讯录信息*/
	String PERSON_CONTACTS = "myContact";
	/**新增通讯录*/
	String PERSON_CONTACTS_ADD = "createContact";
	/**删除通讯录*/
	String PERSON_CONTACTS_DELETE = "deleteContact";
	/**用户头像*/
	String USER_HEADER = "parentsPortrait";
	/** 我收到的回复列表 */
	String MY_REPLY_LIST = "myNoticeReplyList";
	/** 信息共享跳转h5页面地址 */
	String NOTIFICATION_WORK_SHARE_URL = "http://" + BASE_HTTPS_URL +"/pc_secureproxy/resource/page/notice_detail.html?noticeId=";
	/**绑定*/
	String PERSONAL_BINDING_URL = "personal/binding";
	/** 系统消息*/
	String SYSTEM_MESSAGE = "sysMsg";
	/** 班级消息*/
	String CLASS_MESSAGE = "classMsgList";
	/** 作业消息*/
	String WORK_MESSAGE = "classWorkList";
	/** 学校消息*/
	String SCHOOL_MESSAGE = "schoolMsgList";
	/** 系统消息明细*/
	String SYSTEM_MESSAGE_DETAIL = "sysMsgDetails";
	/**反馈信息*/
	String FEEDBACK = "feedback";
	/**信息反馈列表*/
	String FEEDBACK_LIST = "feedbackList";
	/** 帮助中心*/
	String HELP_CENTER_URL = BASE_HTTPS_URL + "/scms/resources/helpdoc/index_web.html";
	/** 忘记密码首页*/
	String FORGET_PASSWORD = "parent/passwordReset";
	/** 校园公告明细*/
	String SCHOOL_MESSAGE_DETAIL = "schoolMsg";
	/** 班级公告明细*/
	String CLASS_MESSAGE_DETAIL = "classMsg";
	/** 家长注册*/
	String REGISTER_PARENT = "parent/addParentUser";
	/** 作业明细*/
	String WORK_MESSAGE_DETAIL = "classWorkDetails";
	/** 作业消息反馈*/
	String MESSAGE_WORK_REPLY = "smsback";
	/** 地区*/
	String AREA_LIST = "addressList";
	/** 学校*/
	String AREA_SCHOOL_LIST = "schoolList";
	/** 成绩单*/
	String CURRENT_GRADE = "examinationList";
	/** 申请列表*/
	String APPLY_LIST = "predictionList";
	/** 发送验证码地址 */
	String CODE_AUTH = "parent/getVerifyCode";
	/** 申请*/
	String APPLY_SUBMIT = "prediction";
	/** 申请明细*/
	String APPLY_DETAIL = "getRegistName";
	/** 切换当前子女*/
	String CHOOSE_CHILDREN = "parent/studentSelect";
	/**教师通讯录*/
	String CLASS_CONTACTS = "classContact";
	/** 课程表*/
	String CLASS_SCHEDULE = "getClassinfoLesson";
	/** 查询通过科目的成绩列表数据 */
	String SUBJECTSCORE = "subjectScore";
	/** 查询当前考试所有考试科目的成绩，以及各科目考试分数制和总分数 */
	String CURRENT_EXAM_SCORE = "subjectScores";
}

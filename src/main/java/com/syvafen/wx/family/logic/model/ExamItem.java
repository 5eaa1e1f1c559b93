package com.syvafen.wx.family.logic.model;

/**
 * 	考试成绩
 */

public class ExamItem {
    public String examinationId; //考试成绩的ID
    public String examinationName; //考试名称
    public String semester; //学期
    /**
     * Only numeric field here; it defaults to 0 when never set.
     */
    public int schoolYear;//学年
    public String schoolId; //学校的id
    public String startTime;//考试开始的时间
    public String endTime;//考试的结束时间
}

package com.syvafen.wx.family.logic.model;

/**
 * 考试的具体成绩
 */

public class ExamScoreItem {
    public String subjectName;//考试的科目的姓名
    public String score;//考试的分数
    public String teacherComments;//老师给出的评语
    public String scoreLevel;//评级 数字
    /**
     * These flags are the strings "0" or "1", so compare with equals rather than parsing.
     */
    public String isAverage; //是否是平均水平 0：否 1：是
    public String isHighest;// 是否是最高分 0：否 1：是
    public String isLowest;//是否是最低分 0：否 1：是
    public String average;//平均分
    public String highestScore; //最高分
    public String lowestScore;//最低分
}

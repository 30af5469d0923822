/*
 * Holds one achievement, how many players have reached it, and the current role's progress, as
 * plain public fields; the class does no parsing of its own.
 */
package cn.m4399.operate.api;

/**
 * 成就详情：成就本身、全服达成统计和当前角色的进度
 */
public class AchievementDetail {
    public String id;
    public String name;
    public boolean isHide;
    public int totalStepCounted;
    public RarityStatistics rarityStatistics;
    /**
     * 角色还没有该成就的记录时为 null
     */
    public PersonalAchieve personalAchieve;

    /**
     * 稀有度：达成人数与总人数
     */
    public static class RarityStatistics {
        public int countAll;
        public int countCompleted;
    }

    /**
     * 角色的进度；achieveTime 为 "0" 表示还未达成
     */
    public static class PersonalAchieve {
        public String achieveTime;
        public String currentSteps;
    }
}

/*
 * Holds one card application's priority, names, AID and raw content. It sorts by priority and
 * prints itself using the first non-empty name.
 */
package com.symevan.emv;

public class AppBean implements Comparable<AppBean> {

    /**
     * 应用优先级(比较时只取低4位)
     */
    private int priority;

    /**
     * 应用首选名称
     */
    private String appPreName;

    /**
     * 应用显示名称
     */
    private String appLabel;

    /**
     * App的 AID
     */
    private String AID;

    /**
     * APP的内容
     */
    public String content;

    /**
     * Sorts ascending by the low nibble, so 0x12 (2) comes before 0x0F (15), and 0x11 ties with
     * 0x01.
     */
    public int compareTo(AppBean ab) {
        Integer a1 = (priority) & 0x0F;
        Integer a2 = (ab.priority) & 0x0F;
        return a1.compareTo(a2);

    }


    /**
     * Tries appPreName, then appLabel, then AID, skipping any that is null or empty. If all three
     * are missing, content is returned as is, which may be null.
     */
    public String toString() {

        if (null == appPreName || "".equals(appPreName)) {

            if (null == appLabel || "".equals(appLabel)) {

                if (null == AID || "".equals(AID)) {

                    //说明只获取到最原始的应用数据

                    return content;

                } else {

                    return "AID: " + AID;
                }

            } else {

                return "appLabel: " + appLabel;
            }

        } else {

            return "appPreName: " + appPreName;
        }

    }

}

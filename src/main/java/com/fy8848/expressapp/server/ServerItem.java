/*
 * Tracks one server address with the total and count of its send times. That gives the average
 * used when picking a server, stored as "total,count" text.
 */
package com.fy8848.expressapp.server;

/**
 * 一个服务器的地址及其发送记录（累计用时和次数）
 */
public class ServerItem {
    /**
     * 发送失败按 10000 毫秒计
     */
    public static final int FAIL_TIME = 10000;
    protected String FsAddress = "";
    protected long FiTotal = 0;
    protected long FiCount = 0;

    public ServerItem(String sAddress) {
        FsAddress = sAddress;
    }

    public String getAddress() {
        return FsAddress;
    }

    /**
     * 平均回复时间（毫秒），没有记录时为 0
     */
    public double getTime() {
        return FiCount == 0 ? 0 : (double) FiTotal / FiCount;
    }

    /**
     * 发送失败后按失败计（10000 毫秒），直到 ServerSet 重置；成功的发送取平均
     */
    public void addTime(long iTime) {
        // Example: 200 and 400 give an average of 300. A failure then resets the sums to 10000
        // over one send, and later times are ignored while the average stays at 10000.
        if (getTime() >= FAIL_TIME)
            return;
        if (iTime >= FAIL_TIME)
            reset();
        FiTotal += iTime;
        FiCount++;
    }

    public void reset() {
        FiTotal = 0;
        FiCount = 0;
    }

    public String getStr() {
        return FiTotal + "," + FiCount;
    }

    public void setTime(String sTotal, String sCount) {
        try {
            // If either number is malformed, both counters are reset to zero.
            FiTotal = Long.parseLong(sTotal);
            FiCount = Long.parseLong(sCount);
        } catch (NumberFormatException E) {
            reset();
        }
    }
}

// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.imsdk;

/** Only the appId matters here: there is no log to configure. */
public class TIMSdkConfig {
    private final int appId;

    public TIMSdkConfig(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }

    public TIMSdkConfig setLogLevel(int logLevel) {
        return this;
    }

    public TIMSdkConfig enableLogPrint(boolean logPrint) {
        return this;
    }
}

// Stand-in for the MoEngage core SDK's account model: the workspace id.
package com.moengage.core.model;

public class AccountMeta {
    private final String appId;

    public AccountMeta(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}

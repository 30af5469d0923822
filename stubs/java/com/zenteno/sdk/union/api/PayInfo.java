/*
 * Stand-in for the host union SDK's pay request (see bridge.AbsSDKPlugin): what the game asks its plug-in to
 * charge, with the union server's pay data (a JSON string).
 */
package com.zenteno.sdk.union.api;

public class PayInfo {
    private String serverPayData;
    private String productName;
    private String productId;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private String roleLevel;

    public PayInfo setServerPayData(String serverPayData) {
        this.serverPayData = serverPayData;
        return this;
    }

    public PayInfo setProduct(String productId, String productName) {
        this.productId = productId;
        this.productName = productName;
        return this;
    }

    public PayInfo setRole(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        return this;
    }

    public String getServerPayData() {
        return serverPayData;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductId() {
        return productId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }
}

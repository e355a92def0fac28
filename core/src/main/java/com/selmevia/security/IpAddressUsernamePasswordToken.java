package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A username/password token that also carries the client's IP address, so a realm can resolve
 * the credential of an IP range (webadmin LoginController, the editor's login).
 */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

    private static final long serialVersionUID = 1L;

    private String ipAddress;

    public IpAddressUsernamePasswordToken(String username, String password) {
        super(username, password);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public void clear() {
        super.clear();
        this.ipAddress = null;
    }
}

/*
 * Logs a user in through the current Shiro subject with a token that carries the username,
 * password and client IP, then fetches the matching credentials info from the security manager and
 * returns its authenticable. Any failure is printed to the console and yields null.
 */
package com.selmevia.orion.editor.test;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.dao.DataAccessException;

public class LoginShiroTester {

    /**
     * Returns null on every caught failure, so callers cannot tell an unknown account from a wrong
     * password.
     */
    public Authenticable authenticate(String ipAddress, String username, String password) throws DataAccessException {
       Authenticable authenticable = null;
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
           // Set before login so the IP travels with the token into authentication.
           token.setIpAddress(ipAddress);
        try {
                Subject subject = SecurityUtils.getSubject();
                subject.login(token);
        	System.out.println("authenticated = " + subject.isAuthenticated());
        
	        // A security manager of any other type throws ClassCastException here, which the last
	        // catch turns into a null result.
	        LunaWebSecurityManager securityManager1 = (LunaWebSecurityManager) SecurityUtils.getSecurityManager(); 
		    CredentialsAuthenticationInfo authc = securityManager1.getCredentialsAuthenticationInfo(token);
		    authenticable = authc.getAauthenticable();
		    System.out.println("authenticable = " + authenticable);
        
        } catch ( UnknownAccountException uae ) {
            System.out.println(uae.getMessage());
        }catch ( IncorrectCredentialsException ice ) {
        	ice.printStackTrace();
        	System.out.println(ice.getMessage());
        } catch (Exception e)
        {
        	e.printStackTrace();
        	System.out.println(e.getMessage());
        }
        
        return authenticable;
    }

}

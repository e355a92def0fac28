package com.selmevia.orion.editor.security;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;

/** The factory of the editor's Shiro filter (bean "shiroFilter" of SecurityConfig). */
public class LunaShiroFilterFactoryBean extends ShiroFilterFactoryBean {
}

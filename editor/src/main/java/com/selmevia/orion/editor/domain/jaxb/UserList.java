/*
 * Holds the list of users from a library user lookup, bound by JAXB through its one field.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.insight.core.domain.User;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The users webadmin's /getlibraryusers answers ({"usersSummary": [...]}). */
@XmlRootElement(name = "userList")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserList {

    /**
     * The field name must match the answer's key, because field access names the element after the
     * field. The list is empty until set.
     */
    private List<User> usersSummary = new ArrayList<User>();

    public UserList() {
    }

    public List<User> getUsersSummary() {
        return usersSummary;
    }

    public void setUsersSummary(List<User> usersSummary) {
        this.usersSummary = usersSummary;
    }
}

package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.User;

import java.util.List;

import org.hibernate.ScrollableResults;

/**
 * Data access for User rows, read as lists, single users or a scrollable cursor.
 */
public interface UserDAO extends GenericDAO<User, Long> {

    List<User> getUserList(Integer firstResult, Integer maxResult, Integer[] userIds, boolean 
    		isAscendingOrder);

    User getUser(Integer userId);
    
    User getUser(String username);

    /**
     * Batch update of <code>User</code> objects that are iterated upon and 
     * assigned the supplied properties.
     * @param users
     * @param newUserProps
     */
    void batchUpdateUsers(ScrollableResults users, User newUserProps);
    void batchDeleteUsers(Integer[] ids);
    
    /**
     * Returns the ScrollableResults type that batchUpdateUsers takes as its input.
     */
    ScrollableResults getScrollableUserList(Integer firstResult, Integer maxResult, Integer[] userIds, 
    		boolean isAscendingOrder);

}

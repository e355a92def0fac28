/*
 * Declares user lookups by id or username, full or paged listing taking an id array, super-admin
 * listing, add, delete, and bulk edit or delete by ids.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.User;

import java.util.List;

public interface UserService {
	public User getUser(Integer id);
	public User getUser(String username);
	public List<User> listUsers();
	public List<User> listUsers(Integer offset, Integer resultSize, Integer[] userIds);
	public List<User> getSuperAdmins();
	public void addUser(User user);
	public void deleteUser(User user);
	public void batchEditUsers(User updatedUserProps);
	public void batchDeleteUsers(Integer[] ids);
}

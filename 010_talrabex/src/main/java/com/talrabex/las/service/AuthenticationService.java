package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.security.Login;

public interface AuthenticationService {

    /**
     * Creates a session Id for a valid login.
     * It throws a LASException when it can not login the user.
     * It returns a session Id if it logs in successfully.
     * It stores the session Id.
     * @param login
     * @return a session Id for a valid login
     * @throws com.talrabex.las.LASException
     */
    public String validate(Login login) throws LASException;

    /**
     * Returns the login stored for the session id if it was issued to the same user address;
     * otherwise throws LASException.
     */
    public Login validate(String sessionId, String userAddress) throws LASException;

    /**
     * It always creates a new login.
     * If it can not log in, it throws a LASException.
     * @param login
     * @param schedulerInformation
     * @return a new login
     * @throws com.talrabex.las.LASException
     */
    public Login validateScheduleChangeAccess(Login login,
                                              SchedulerInformation schedulerInformation) throws LASException;

    public void setSessionManager(SessionManager sessionManager);

    public SessionManager getSessionManager();

}

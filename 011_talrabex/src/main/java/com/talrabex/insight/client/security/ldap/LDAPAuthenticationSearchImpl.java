package com.talrabex.insight.client.security.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

/**
 * Insight Client LDAP authentication
 */
public class LDAPAuthenticationSearchImpl implements LDAPAuthenticationSearch
{
	/**
	 * Default LDAP user attribute "insightUser"
	 */
	protected String ldapUserAttribute = "insightUser";

	/**
	 * LDAP URL, host, port, etc.
	 */
	protected String ldapURL  = null;
	/**
	 * LDAP baseDN
	 */
	protected String baseDN   = null;
	/**
	 * Use SSL or not
	 */
	protected Boolean loginSSL               = null;

	/**
	 * ldapSecurityPrincipal
	 *         format
	 *         uid={0},ou=...
	 *         {0} is login
	 */
	protected String ldapSecurityPrincipal = null;

	/**
	 * ldapSecurityPrincipalAttributes format.
	 *  search filter for which user I am connecting as(else it would fail the last bind with that users credentials)
	 *         uid={0},dc=...
	 *         {0} is login attribute
	 */
	protected String ldapSecurityPrincipalAttributes = null;

	/**
	 * Client can specify the path to their trust store file.
	 */
	protected String trustStorePath = null;

	/**
	 * Principal formats tried one after another, e.g. uid={0},ou=...
	 */
	protected List ldapSecurityPrincipalList  = null;



	/**
	 * Search filters and their search attributes, kept as parallel lists.
	 * See addFilter(..)
	 */
	protected List ldapSearchFilters  = null;
	protected List ldapAttributes = null;


	/** Contains the parsable domain component pattern.
	*/
	protected Pattern domianNamePattern = null;

	/**
	 * Active Directory
	 */
	protected boolean activeDirectory = false;

	/**
	 * Constructor
	 */
	public LDAPAuthenticationSearchImpl ()
	{
		//Pattern that can parse the domain name, DC, dc, O, o, O =,o = ,O=.  o=..
		//e.g., dc=example,dc=com gives example.com
		domianNamePattern = Pattern.compile("\\s*(DC|O|dc|o)\\s*=\\s*([a-zA-Z0-9\\-.]+)");
	}

	/**
	 * return ldapSecurityPrincipalList
	 * @return list of principal names
	 */
	@Override
	public List getLdapSecurityPrincipalList () {return ldapSecurityPrincipalList;}
	/**
	 * @param ldapSecurityPrincipalList - to set
	 */
	@Override
	public void setLdapSecurityPrincipalList (List ldapSecurityPrincipalList)
	{
		this.ldapSecurityPrincipalList = ldapSecurityPrincipalList;
	}

	/**
	 * @param ldapSearchFilters - ArrayList of the ldapSearchFilter configuration
	 */
	@Override
	public void setLdapSearchFilters (List ldapSearchFilters)
	{
		this.ldapSearchFilters = ldapSearchFilters;
	}
	/**
	 *  @return List of ldapSearchFilters - set of LDAP filters used during search
	 */
	@Override
	public List getLdapSearchFilters () {return ldapSearchFilters;}
	/**
	 * @param ldapAttributes  - list of the search attributes, one per search filter
	 */
	@Override
	public void setLdapSearchAttributes (List ldapAttributes) {this.ldapAttributes = ldapAttributes;}
	@Override
	public List getLdapSearchAttributes () {return ldapAttributes;}


	/**
	 * @param ldapUserAttribute (set) - LDAP user field name(attribute name), e.g. "uid", "employeeNumber"
	 */
	@Override
	public void setLdapUserAttribute (String ldapUserAttribute) { this.ldapUserAttribute = ldapUserAttribute; }
	/**
	 * @return ldapUserAttribute
	 */
	@Override
	public String getLdapUserAttribute () {return ldapUserAttribute;}
	/**
	 * @return value LDAP address (URL + port)
	 */
	@Override
	public String getLdapURL   () {return ldapURL; }
	/**  @param ldapURL LDAP URL + port(LDAP host address) */
	@Override
	public void setLdapURL     (String ldapURL) { this.ldapURL = ldapURL; }
	/**
	 * @return baseDN
	 */
	@Override
	public String getBaseDN () {return baseDN;}
	/**
	 * @return loginSSL - use SSL
	 */
	@Override
	public Boolean  getLoginSSL () {return loginSSL;}
	/**
	 * @param loginSSL (set) - use SSL
	 */
	@Override
	public void setLoginSSL (Boolean loginSSL) {this.loginSSL = loginSSL;}


	/**
	 * @param baseDN (set) - set baseDN
	 */
	@Override
	public void setBaseDN (String baseDN) {this.baseDN = baseDN;}

	/**
	 * @return ldapSecurityPrincipal
	 * format.              uid={0}
	 */
	public String getLdapSecurityPrincipal () {return ldapSecurityPrincipal;}
	/**
	 * @param ldapSecurityPrincipal (set) - e.g. uid={0},dc=...
	 */
	public void setLdapSecurityPrincipal (String ldapSecurityPrincipal)
	{
		this.ldapSecurityPrincipal = ldapSecurityPrincipal;
	}

	public String getLdapSecurityPrincipalAttributes ()
	{
		return ldapSecurityPrincipalAttributes;
	}
	public void setLdapSecurityPrincipalAttributes (String ldapSecurityPrincipalAttributes)
	{
		this.ldapSecurityPrincipalAttributes = ldapSecurityPrincipalAttributes;
	}

	/**
	 * Client can specify the path to their trust store file.
	 */
	@Override
	public void setTrustStorePath (String path)  {this.trustStorePath = path;}
	/**
	 * Client can specify the path to their trust store file.
	 * @return String - trustStorePath
	 */
	@Override
	public String getTrustStorePath () {return  trustStorePath; }

	/**
	 * Adds a search filter together with its search attribute.
	 * @param ldapSearchFilter
	 * @param ldapSearchAttribute
	 */
	public boolean addFilter (String ldapSearchFilter, String ldapSearchAttribute)
	{
		//Put pairs of the search filters in the list.
		if (ldapSearchFilters == null) ldapSearchFilters = new ArrayList();
		debugOut("addFilter(..): ldapSearchFilter = " + ldapSearchFilter +
						 ", ldapSearchAttribute = " + ldapSearchAttribute);
		boolean ret = ldapSearchFilters.add (ldapSearchFilter);
		if (ret)
		{
			if (ldapAttributes == null) ldapAttributes = new ArrayList ();
				ret = ldapAttributes.add (ldapSearchAttribute);
		}
		return ret;
	}

	/**
	 * Adds the SearchAttributes for one search to the list.
	 * @param  list - list for SearchAttributes: it has one SearchAttributes for each search
	 * @return boolean - add SearchAttributes failed or not.
	 */
	protected boolean addSearchAttributes (List list, String prevSearchName, String prevSearchAttributeName, String prevSearchAttribute)
	{

		return addSearchAttributes (list, new SearchAttributes(ldapUserAttribute, prevSearchName, prevSearchAttributeName, prevSearchAttribute));
	}

	/**
	 * Adds one SearchAttributes for each filter / attribute pair.
	* @param list<SearchAttributes>
	* @param prevSearchName
   */
	protected void addFilters (List list, String prevSearchName, List ldapSearchFilters, List ldapSearchAttributes)
	{
		if (ldapSearchFilters == null || ldapSearchAttributes == null) return; //No further search.

		if (ldapSearchFilters.size() > ldapSearchAttributes.size())
		{
			debugOut ("Error: LDAP Filters / attributes inconsistent", 3);
			return;
		}

		for (int i=0; i< ldapSearchFilters.size(); i++)
		{
			Object ldapSearchFilter    = ldapSearchFilters.get(i);
			Object ldapSearchAttribute = ldapSearchAttributes.get(i);

			if (ldapSearchFilter == null || ldapSearchAttribute == null) continue;

			addSearchAttributes (list, prevSearchName, (String) ldapSearchFilter, (String) ldapSearchAttribute);
		}
	}



  public boolean addSearchAttributes (List list, SearchAttributes searchAttributes)
	{
		return list.add(searchAttributes);
	}

	@Override
	public void setActiveDirectory (boolean activeDirectory)
	{
		this.activeDirectory = activeDirectory;
	}
	@Override
	public boolean getActiveDirectory() {return activeDirectory;}

	/**
	 * Get the second last SearchAttributes from the list (the first one if there are fewer than two).
	  *@param  list<SearchAttributes>
	  *@return SearchAttributes
	 */
	protected SearchAttributes getLastSearchAttributes (List list)
	{
		SearchAttributes searchAttrs = null;

		//Slide by 1 to get the previous search.
		int indexLast = list.size()-2;
		if (indexLast < 0) indexLast = 0;

		debugOut ("getLastSearchAttributes(..) index = " + indexLast);

		Object obj = null;
		if (list != null) obj = list.get (indexLast);
		debugOut ("getLastSearchAttributes(..): obj = " + obj);
		if (obj != null) searchAttrs = (SearchAttributes) obj;

		return searchAttrs;
	}

	protected List getSearchAttributesList (List list)
	{
		return list;
	}

	/**
	 * Runs the searches in order; each search takes its arguments from the previous one.
	 * @param  list              - list for the search conditin: it has one SearchAttributes for each search
	 * @param  env    - Hastable environment for InitialDirContext
	 */
	protected void precedingSearches (List list, Hashtable env) throws Exception
	{
		debugOut("precedingSearches(..)");

		InitialDirContext context = null;
		try
		{
			context = (InitialDirContext) new InitialDirContext (env);

			SearchControls constraintsSC = new SearchControls();
			constraintsSC.setSearchScope (SearchControls.SUBTREE_SCOPE);

			for (int i = 0; i < list.size() ; i++)
			{
				SearchAttributes searchAttrs = (SearchAttributes) list.get (i);
				if (searchAttrs.getSearchFilter() == null) continue;

				//Find the previous reference name
				Object[] args = null;
				if (i == 0)
					args = searchAttrs.values (searchAttrs.getSearchAttributes());
				else
				{
					SearchAttributes ancestorSearchAttrs =  (SearchAttributes) list.get (i-1);
					args = ancestorSearchAttrs.values (searchAttrs.getSearchAttributes());
				}

				debugOut ("precedingSearches(..): LdapSearchFilter_ " + i + " = " + searchAttrs.getSearchFilter());

				NamingEnumeration answer = null;
				answer = context.search (baseDN, searchAttrs.getSearchFilter()  , args, constraintsSC);
				searchAttrs.populateAttributeValues(answer, baseDN);

			} //for

		} finally
		{
			if (context != null) context.close();
		}
		
	}

	/**
	 * @param  list - search condition, list of the SearchAttributes
	 * @param  env  - environment for login, Hastable
	 * @param  activeDirectory - active directory or not
	 */
	protected void searchWithCredential (List list, Hashtable env, boolean activeDirectory) throws Exception
	{
		debugOut("searchWithCredential(..): Security Settings: \n" +
		"ldapUserAttribute = " + ldapUserAttribute + ", ldapURL = " + ldapURL + ", loginSSL = " + loginSSL + ", baseDN = " + baseDN +
		", ldapSecurityPrincipal = " + ldapSecurityPrincipal +
		", ldapSecurityPrincipalAttributes = " + ldapSecurityPrincipalAttributes);

		if (ldapSecurityPrincipal == null || ldapSecurityPrincipalAttributes == null)
		{
			debugOut ("searchWithCredential(..): ldapSecurityPrincipal or ldapSecurityPrincipalAttributes not specified in the config.");
			if (activeDirectory) return; //already bound with the user's credentials
			throw new AuthenticationException ("ldapSecurityPrincipal or ldapSecurityPrincipalAttributes not specified");
		}

		InitialDirContext context = null;
		
		//Get the prncipal
		SearchAttributes ancestorSearchAttrs =  getLastSearchAttributes (list);
		
		try
		{
			String principal = MessageFormat.format(ldapSecurityPrincipal, ancestorSearchAttrs.values (ldapSecurityPrincipalAttributes));
			debugOut ("searchWithCredential(..): bound with principal = " + principal);

			if (!activeDirectory) //if active directory authentication, already done with login.
				env.put(Context.SECURITY_PRINCIPAL, principal);
			context = (InitialDirContext) new InitialDirContext (env);
			debugOut ("searchWithCredential(..): login sueccessful");
		} catch (AuthenticationException e)
		{
			debugOut ("Checks the ldapAuthenticationSearch properties of the configuration.", 3);
			throw e;
		}finally
		{
			if (context != null) context.close();
		}
	}

	/**
	 * By "Principal"
	 * @param  env   - Haltable environment for the InitialDirContext
	 * @param  format - principal format, {0} is the login ID
	 * @param  loginID    - login ID, e.g. userName
	 * @param  loginFullName - receives the principal on success
	 * @return              - boolean, definitely authemticated or not.
	 */
	protected boolean loginWithPrincipal (Hashtable env, String format, String loginID, StringBuffer loginFullName)
	{
		boolean ret = false;

		InitialDirContext context = null;
		String ldapSecurityPrincipal = MessageFormat.format(format, Rdn.escapeValue(loginID));

		try
		{
			debugOut("searchWithCredential(..): bound with principal = " + ldapSecurityPrincipal);
			env.put(Context.SECURITY_PRINCIPAL, ldapSecurityPrincipal);
			context = (InitialDirContext) new InitialDirContext (env);
			if (loginFullName != null) loginFullName.append (ldapSecurityPrincipal);
			ret = true;
			debugOut("loginWithPrincipal(..): login sueccessful");
		} catch (Exception e)
		{
			debugOut("loginWithPrincipal(..): could not login with: " + ldapSecurityPrincipal, 3);
		}finally
		{
			try
			{
				if  (context != null) context.close();
			} catch (Exception ex) {}
		}
		return ret;
	}

	/**
	 * @param loginID -
	 * @param password -
	 * @param loginFullName - StringBuffer
	 * @return  boolean
	 */
	protected boolean loginWithPrincipalList (String loginID, String password, StringBuffer loginFullName)
	{
		boolean ret = false;
		Hashtable env = new Hashtable();
		initEnvForLogin (loginID, password, false, env);

		for (int i=0; i< ldapSecurityPrincipalList.size(); i++)
		{
			Object formatHolder = ldapSecurityPrincipalList.get (i);
			if (formatHolder == null) continue;
			ret = loginWithPrincipal(env,  formatHolder.toString(), loginID, loginFullName);
			if (ret) break;
		}

		return ret;
	}

	protected void checkTrustStorePath()
	{
		if (trustStorePath != null && trustStorePath.length() > 0)
			System.setProperty ("javax.net.ssl.trustStore",  trustStorePath);
	}

	protected void populateSearchConditions (List list, String loginID)
	{
		if (ldapSearchFilters != null && ldapSearchFilters.size() > 0)
			addFilters (list, loginID, ldapSearchFilters, ldapAttributes);

		//Default: at least, add one in case the above fails. {ldapUserAttribute=loginID}
		if (list.size() == 0) addSearchAttributes(list, new SearchAttributes(ldapUserAttribute, loginID));
	}

	/**
	 * @param loginID	  -	user name
	 * @param password    -	user password
	 * @param loginFullName - receives the principal when logged in with the principal list
	 */
	@Override
	public boolean authenticate (String loginID, String password, StringBuffer loginFullName)
	{
		boolean ret 			= false;
		boolean isLoggedWithAd = false;

		checkTrustStorePath();

		if (loginID == null || loginID.length() == 0 || password == null || password.length() == 0) return false;

		//Active Directory is given the priority.
		if(activeDirectory)
			isLoggedWithAd = loginActiveDirectory(loginID, password);

		if(isLoggedWithAd)
		{
			if ((ldapSearchFilters == null || ldapSearchFilters.size() == 0))
					ret = true;
			else
					ret = loginWithSearch (loginID, password, isLoggedWithAd);
		}else
		{
			///LoginWith one "principal" list
			if (ldapSecurityPrincipalList != null && ldapSecurityPrincipalList.size() > 0)
			{
				ret = loginWithPrincipalList (loginID, password, loginFullName);

			}else if (ldapSearchFilters != null && ldapSearchFilters.size() != 0)
			{
				ret = loginWithSearch (loginID, password, isLoggedWithAd);
			}else
			{
				ret = false;
			}
		}

		return ret;
	}

	public static void debugOut(String msg)
	{
		System.out.println (msg);
	}
	public static void debugOut(String msg, int flag)
	{
		System.out.println(msg);
	}

	/**
	 * Set up the environment for establishing connection.
	 * @param loginID
	 * @param password
	 * @param activeDirectory
	 * @param env
	 */
	protected void initEnvForLogin (String loginID, String password, boolean activeDirectory, Hashtable env)
	{
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		if (Boolean.TRUE.equals(loginSSL)) env.put(Context.SECURITY_PROTOCOL, "ssl");

		env.put(Context.PROVIDER_URL, ldapURL);
		if(activeDirectory) prepareActiveDirectoryEnv(env, loginID, password);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.REFERRAL, "follow");
	}

	protected boolean loginWithSearch (String loginID, String password, boolean isLoggedWithAd)
	{
		debugOut ("loginWithSearch");
		boolean ret = false;
		Hashtable env = new Hashtable();
		ArrayList list = new ArrayList();

		populateSearchConditions (list, loginID);
		initEnvForLogin (loginID, password, isLoggedWithAd, env);

		try
		{
			precedingSearches (list, env);
			searchWithCredential(list, env, isLoggedWithAd);
			ret = true;
		} catch (Exception e)
		{
			System.out.println("LDAPAuthenticationSearchImpl: authenticate(..): Error: message = " + e.getMessage());
			e.printStackTrace();
		}

		return ret;
	}

	protected void prepareActiveDirectoryEnv(Hashtable env, String loginID, String password)
	{
		createDomainName();
		env.put (Context.SECURITY_PRINCIPAL, loginID + '@'+ domainNameForActiveDirectory);
	}

	protected void createDomainName ()
	{
		synchronized (this)
		{
			if (domainNameForActiveDirectory == null)
			{
				if (baseDN == null)  System.out.println ("Error: baseDN is not specified.");
				Matcher matcher = domianNamePattern.matcher (baseDN);
				while (matcher.find())
				{
					if (matcher.group(1) != null && matcher.group(2) != null)
					{
						if (domainNameForActiveDirectory != null && domainNameForActiveDirectory.length() > 0) domainNameForActiveDirectory += '.' + matcher.group(2).trim();
						else domainNameForActiveDirectory = matcher.group(2).trim();
					}else System.out.println ("Error: incorrect baseDN = " + baseDN);
				}
			}
		}
		LDAPAuthenticationSearchImpl.debugOut ("Domain name: " + domainNameForActiveDirectory);
	}

	protected String domainNameForActiveDirectory = null;

	protected boolean loginActiveDirectory (String loginID, String password)
	{
		boolean ret 						= false;
		Hashtable env = new Hashtable ();

		initEnvForLogin(loginID, password, true,  env);
		DirContext context = null;

		try
		{
			context = new InitialDirContext (env);
			activeDirectory = true;
			ret     = true;
			LDAPAuthenticationSearchImpl.debugOut ("loginActiveDirectory(..): authenticated with Active Directory");
		} catch (NamingException e)
		{
			LDAPAuthenticationSearchImpl.debugOut ("Could not bind to Active Directory for user:  " + loginID);
			e.printStackTrace();
		} catch (Exception ex)
		{
			LDAPAuthenticationSearchImpl.debugOut ("Could not authenticate with Active Directory for user:  " + loginID);
			ex.printStackTrace();
		}finally
		{
			try {context.close();} catch (Exception ex) {ex.printStackTrace();}
		}
		return ret;
	}
}

/*
 * Migrates user shares from an Insight user database into LUNA. Each share owner becomes a LUNA
 * user, and each share and share folder becomes a LUNA folder. Each .grp image-group file found
 * under a directory tree becomes a media group, and its images are mapped into that group. main
 * checks both databases, opens the two static connections the helpers use and fills the two static
 * folder maps before it walks the group files, so readGroupFiles and processImageGroupFiles only
 * work after those steps. addUsers, addUserShareFolders and MediaGroupExport.addMediaGroups take
 * the highest ID in the table they just wrote as the new row's ID.
 */
package com.talrabex.UserShareExport;

import com.talrabex.MediaGroupExport.MediaGroupExport;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageGroupFile;
import com.talrabex.insight.server.ImageInGroup;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.backend.DatabaseConnector;
import com.talrabex.insight.server.backend.DatabaseConnectorGenerator;
import com.talrabex.insight.server.io.InsightPkgSetterInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>Title: UserShareExport</p>
 * <p>Description: Process to read share definitions from an existing User database and transform
 * them into MediaGroups in a LUNA database.
 */
public class UserShareExport
{
	//####################################################################################
	//	Logging Constants
	//####################################################################################
	public static final String COMPONENT_CODE	= "USE";
	/**
	 * Properties file loaded by main; it supplies both connect strings, the optional default
	 * media-group password and the root directory of the group files.
	 */
	public static final String PROPS_FILE		= "InsightUserServer.dat";

	//####################################################################################
	//	Constants
	//####################################################################################
	public static final int USER_ID 			= -1;	// No UserID for Insight records
	public static final int FOLDER_ID			= 0;	// No Folder
	public static final int PUBLICLY_VIEWABLE 	= 1; 	// TRUE
	/**
	 * Not final: main replaces it with MediaGroupDefaultPassword when that property is present and
	 * not blank, and every media group made from a group file gets this password.
	 */
	public static String GROUP_PASSWORD = "insight";	// Default password

	/**
	 * Keyed by FOLDERID from USERSHAREFOLDERS, valued by the LUNA folder ID that
	 * addUserShareFolders returned. main fills it, and readGroupFiles reads it when a .grp file's
	 * parent directory name is a number.
	 */
	public static Map<Integer, Integer> OFIDTOLFID = new HashMap<Integer, Integer>();
	/**
	 * Keyed by share name, valued by the LUNA folder made for the first row seen with that name.
	 * readGroupFiles reads it when a .grp file's directory name is not a number.
	 */
	public static Map<String, Integer> OSNAMETOLFID = new HashMap<String, Integer>();
    protected DatabaseConnectorGenerator DB_CONNECTOR_GENERATOR = null;

    // We will operate all the time with these two connections.  Declare them as globals
	protected static DatabaseConnector DB_CONNECTOR_LUNA = null;
	/**
	 * Set by main, read through DB_CONNECTOR_LUNA by processImageGroupFiles, and closed together
	 * with it in main's finally block.
	 */
	protected static DatabaseConnector DB_CONNECTOR = null;

//####################################################################################
//	Logging Methods
//####################################################################################

	/**
	 * Prints the debug message through the Debug class' debugOut method.
	 * Debug messages are set at a debug level of 3 by default.
	 * @param debugMessage The debug message to print
	 */
	public static void debugOut(String debugMessage)
	{
		debugOut(debugMessage, 3);
	}

	/**
	 * Prints the debug message through the Debug class' debugOut method
	 * with the specified debug level.
	 * @param debugMessage The debug message to print
	 */
	public static void debugOut(String debugMessage, int debugLevel)
	{
		// Each message carries the "USE: " prefix so this component's output can be told apart in
		// the shared Debug log.
		Debug.debugOut(COMPONENT_CODE + ": " + debugMessage, debugLevel);
	}

//####################################################################################
//	Common Methods
//####################################################################################

	/**
	 * Adds single quotes to a string input for a proper SQL clause
	 *
	 * @param value  string value to be quoted so as to be valid SQL text
	 * @return String value enclosed in quotes.
	 */
	public static String addQuote(String value)
	{
		String q = "'";
		// Double embedded quotes so the value stays a single SQL literal
		if(value != null){
			value = value.replace(q, q + q);
		}
		// For example, O'Brien becomes 'O''Brien'. A null value yields the quoted text 'null', not
		// SQL NULL, which is why the callers below only quote non-null values.
		return q + value + q;
	}
//
//  addUsers
//
//  Add a single user and password info into the LUNA USERS table and get back
//  a unique ID for that user.
//
	protected static int addUsers(int credentialsId, String username, String password, String firstName,
			String lastName, String email, DatabaseConnector db)
	{
        // Stays -1 when the insert or the ID lookup throws, or when the lookup returns no row.
        int userId = -1;

        // Null fields stay unquoted, so string concatenation writes the bare word null and the
        // column gets SQL NULL; addQuote would have stored the text 'null' instead.
        if(username != null){
            username = addQuote(username);
        }

        if(password != null){
            password = addQuote(password);
        }

        if(firstName != null){
            firstName = addQuote(firstName);
        }

        if(lastName != null){
            lastName = addQuote(lastName);
        }

        if(email != null){
            email = addQuote(email);
        }

        try
        {
            db.setQuery("INSERT INTO " +
                    "USERS (" +
                    "CREDENTIALSID" + ", " +
                    "USERNAME" + ", " +
                    "PASSWORD" + ", " +
                    "FIRSTNAME" + ", " +
                    "LASTNAME" + ", " +
                    "EMAIL) " +
                    "VALUES ("+
                    credentialsId + ", " +
                    username + ", " +
                    password + ", " +
                    firstName + ", " +
                    lastName + ", " +
                    email + ");");
            db.runUpdateQuery();

            // The new user's ID is taken as the largest ID in USERS, so this assumes the insert
            // just run produced the largest ID.
            db.setQuery("SELECT MAX(ID) AS MAXUSERID FROM USERS;");
            db.runQuerySafe();
            if(db.more()){
                userId = db.getIntegerField("MAXUSERID");
            }
            db.close();
        }
        catch (Exception e) {
            System.err.println("Exception in " + "addUsers():\n" + InsightUtilities.getStackTrace(e));
        }
        return userId;
	}


    /**
     * Inserts one LUNA folder under parentId for userId and returns its ID, or -1 on failure. A
     * parentId of 0 places the folder at top level, as main does for each share.
     */
    protected static int addUserShareFolders(Integer parentId, Integer userId, String folderName, DatabaseConnector db) {
        int folderId = -1;

        try {
            db.setQuery("INSERT INTO " +
                    "FOLDERS (" +
                    "PARENTFOLDERID" + ", " +
                    "USERID" + ", " +
                    "FOLDERNAME) " +
                    "VALUES ("+
                    parentId + ", " +
                    userId + ", " +
                    addQuote(folderName) + ");");
            db.runUpdateQuery();

            db.setQuery("SELECT MAX(ID) AS MAXFOLDERID FROM FOLDERS;");
            db.runQuerySafe();
            if(db.more()) {
                folderId = db.getIntegerField("MAXFOLDERID");
            }
            db.close();
        }
        catch (Exception e) {
            System.err.println("Exception in " + "addUserShareFolders():\n" +
                    InsightUtilities.getStackTrace(e));
        }
        return folderId;
    }

    /**
     * Looks up the owning user ID of LUNA folder lfid, so new folders and media groups inherit the
     * owner of their parent. It returns -1 when the lookup throws.
     */
    protected static int getFolderUserID(int lfid, DatabaseConnector db) {
        try {
            int homeLfId = -1;
            // The query is only set and run for a positive folder ID.
            if(lfid > 0) {
                db.setQuery("SELECT USERID FROM FOLDERS WHERE ID = " + lfid);
                System.out.println("SELECT USERID FROM FOLDERS WHERE ID = " + lfid);
                db.runQuerySafe();
            }
            if(db.more()) {
                homeLfId = db.getIntegerField("USERID");
            }
            db.close();
            return homeLfId;
        }
        catch (Exception e) {
            System.err.println("Exception in " + "getFolderUserID():\n" + InsightUtilities.getStackTrace(e));
            return -1;
        }
    }

    /**
     * Walks the tree depth-first, recursing into every directory and passing each file ending in
     * .grp to processImageGroupFiles. The LUNA parent folder comes from the name of the directory
     * holding the file.
     */
    public static void readGroupFiles(File path) {
        if(path.isDirectory()) {
            String[] files = path.list();
            for(int i = 0; i < files.length; i++) {
                File f = new File(path, files[i]);
                readGroupFiles(f);
            }
        }
        else if(path.isFile() && path.getName().endsWith(".grp")) {
            try {
                // A numeric directory name is taken as a source folder ID. If OFIDTOLFID has no
                // entry for it, unboxing the null throws NullPointerException, which the last
                // catch reports.
                int ofid = Integer.parseInt(path.getParentFile().getName());
                int newLfid = OFIDTOLFID.get(ofid);
                processImageGroupFiles(path.getAbsolutePath(), newLfid);
            }
            catch(NumberFormatException nfe) {
                // A non-numeric directory name is taken as a share name with spaces written as
                // hyphens. For example, "My-Share" becomes "My Share" before the OSNAMETOLFID
                // lookup.
                String collectionName = path.getParentFile().getName();

                collectionName = collectionName.replace("-", " ");
                collectionName = collectionName.trim();

                try {
                    int newLfid = OSNAMETOLFID.get(collectionName);
                    processImageGroupFiles(path.getAbsolutePath(), newLfid);
                }
                catch(Exception e) {
                    System.err.println("Exception in " + "readGroupFiles():\n" + InsightUtilities.getStackTrace(e));
                }
            }
            catch(Exception e) {
                System.err.println("Exception in " + "readGroupFiles():\n" + InsightUtilities.getStackTrace(e));
            }
		}
	}

	/**
	 * Reads one serialized ImageGroupFile, creates a media group for it in folder parentLFID, and
	 * maps each of its images into that group in list order. A file that does not exist is skipped
	 * without a message.
	 */
	protected static void processImageGroupFiles(String filename, int parentLFID) {
        String instId		= null;
        String colId		= null;
        String vcid 		= null;
        String creator		= null;
        String creatorPass	= null;
        String mediaId		= null;
        String imageGroupName	= null;
        // The instance only serves to reach MediaGroupExport's static insert methods.
        MediaGroupExport mediaGroup = new MediaGroupExport();

        // Media groups created from group files get an empty description.
        String description = "";

		File file = new File(filename);
        if(file.exists()) {
            FileInputStream fin = null;
            try {
                ObjectInputStream in;
                fin = new FileInputStream(file);
                in = new InsightPkgSetterInputStream(fin);

                // Requires the file to hold a serialized ImageGroupFile; any other content makes
                // the cast or readObject throw, and the catch below reports the file name.
                ImageGroupFile imageGroupFile = (ImageGroupFile) in.readObject();
                imageGroupName = imageGroupFile.getGroupName();
                List imagesInGroup = imageGroupFile.getImagesInGroup();

                // Create the media group in the owner's folder
                int mediaGroupId = mediaGroup.addMediaGroups(
                                                    getFolderUserID(parentLFID, DB_CONNECTOR_LUNA),
                                                    parentLFID,
                                                    imageGroupName,
                                                    GROUP_PASSWORD,
                                                    description,
                                                    PUBLICLY_VIEWABLE,
                                                    imageGroupName,
                                                    DB_CONNECTOR_LUNA);

                System.out.println(COMPONENT_CODE + ": Importing " + imagesInGroup.size() + " items into '"
                                                                                        + imageGroupName + "'");
                // The loop index becomes the media sequence, so the first image gets 0, the next
                // 1, and so on.
                for(int i = 0; i < imagesInGroup.size(); i++){
                    ImageInGroup image = (ImageInGroup) imagesInGroup.get(i);
                    instId 	 = image.getInstitutionID();
                    colId 	 = image.getCollectionID();
					vcid 	 = image.getVCID();
                    long imageId = image.getImageID();
                    long objId 	 = image.getObjectID();
                    creator = imageGroupFile.getCreatorName();
                    creatorPass = imageGroupFile.getCreatorPassword();
                    // Each media ID joins five parts with hyphens. For example, institution A,
                    // collection B, VCID C, object 7 and image 12 give A-B-C-7-12.
                    mediaId = instId + "-" + colId + "-" + vcid + "-" + objId + "-" + imageId;

                    mediaGroup.addMediaGroupMediaMapping(mediaGroupId, mediaId, i, DB_CONNECTOR_LUNA);
                }
            }
            catch (Exception e) {
                System.err.println("Exception in " + "processImageGroupFiles()" +
                            " while processing: " + filename +  "\n" + InsightUtilities.getStackTrace(e));
            }
            finally {
                // Only the underlying file stream is closed, and any error from closing it is
                // dropped.
                if(fin != null) {
                    try {
                        fin.close();
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }
	}
	
    /**
     * Runs the whole migration: load properties, check both databases, create users and top-level
     * share folders, nest the share folders, then import the group files. The order matters
     * because each step reads the maps the earlier steps fill.
     */
    public static void main(String[] args)
    {
		// Before we do anything, locate the Insight properties files
		Properties props = InsightUtilities.loadProperties(PROPS_FILE);

		// Get the SQL connection string for the Insight and LUNA databases
		String insightDatabaseConnectString = props.getProperty("UserDatabaseConnect");
		String lunaDatabaseConnectString = props.getProperty("LUNADatabaseConnect");

		// Get MediaGroup defaults if they exist; otherwise use our default
        String mediaDefaultPass = props.getProperty("MediaGroupDefaultPassword");
        String rootImageDir = props.getProperty("ImageGroupFileDir");

        // A blank or missing property keeps the built-in default password.
        if(mediaDefaultPass != null && mediaDefaultPass.trim().length() > 0) {
            GROUP_PASSWORD = mediaDefaultPass;
        }

        if(rootImageDir == null || rootImageDir.trim().length() == 0) {
            // Without the property, the group files are looked for in a directory of this name,
            // relative to the working directory.
            rootImageDir = "Image-Group-Files";
        }
        DatabaseConnector db = null;
        DatabaseConnector dbLunaConfig = null;

        DatabaseConnectorGenerator connGen = DatabaseConnectorGenerator.getCustomGenerator(props);

        //  Verify database connectivity by running a simple query which
        //  checks the version number of the database...

        try {
        	// Get a connection to the Insight database via the DatabaseConnector abstract
            db = connGen.getConnector(insightDatabaseConnectString);

            // Connectivity checks only print failures; a failed check does not stop the migration
            // below.
            db.setQuery("select version from UMVERSION");
            db.runQuerySafe();

            while(db.more()){
                String insightVersion = db.getStringField("version");
                System.out.println("Insight version: " + insightVersion);
                db.next();
            }
        }
        catch(Exception e){
            System.err.println("Couldn't Connect to Insight database\n" + e.getMessage());
        }
        catch(Error e){
            System.err.println("Couldn't Connect to Insight database\n" + e.getMessage());
        }
        finally {
            if(db != null) {
                db.close();
            }
        }

        try {
			dbLunaConfig = connGen.getConnector(lunaDatabaseConnectString);

		    dbLunaConfig.setQuery("select attribute from APPLICATIONCONFIGURATION");
	        dbLunaConfig.runQuerySafe();

	        while(dbLunaConfig.more())
	        {
	            String lunaConfiguration = dbLunaConfig.getStringField("attribute");
	            System.out.println("LUNA configuration attribute: " + lunaConfiguration);

    			dbLunaConfig.next();
		    }
        }
        catch(Exception e)
        {
            System.err.println("Couldn't Connect to LUNA database\n" + e.getMessage());
        }
        catch(Error e)
        {
            System.err.println("Couldn't Connect to LUNA database\n" + e.getMessage());
        }
		finally
		{
			if(dbLunaConfig != null)
				dbLunaConfig.close();
		}
//
//      Process the User and Share information into MediaGroups in LUNA
//
		try {
			// Get a connection to the Insight database via the DatabaseConnector abstract
			// Get a connection to the LUNA database via the DatabaseConnector abstract
            DB_CONNECTOR = connGen.getConnector(insightDatabaseConnectString);
            DB_CONNECTOR_LUNA = connGen.getConnector(lunaDatabaseConnectString);
			// db is the same connector as DB_CONNECTOR, so the finally blocks of main close it
			// through DB_CONNECTOR.
			db = DB_CONNECTOR;

//          Init important maps for our Share/User info
            Map<Integer, Integer> folderIdMap = new HashMap<Integer, Integer>();
            Map<Integer, Integer> userIdMap = new HashMap<Integer, Integer>();

//
//			Read user info from the UserList table to LUNA User Table
//			
			db.setQuery(
                        "SELECT SHAREID, SHARENAME, OWNERID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL " +
                        "FROM USERSHARES " +
			            "LEFT JOIN USERLIST " +
			            "ON USERSHARES.OWNERID = USERLIST.USERID;"
                    );
			// One row per share. The LEFT JOIN brings in the owner's account fields, which are
			// null when USERLIST has no matching row.
			db.runQuerySafe();

        	while(db.more()) {
			    String username = db.getStringField("USERNAME");
			    String password = db.getStringField("PASSWORD");
			    String firstname = db.getStringField("FIRSTNAME");
			    String lastname = db.getStringField("LASTNAME");
			    String email = db.getStringField("EMAIL");
			    int userId = db.getIntegerField("OWNERID");
                int lunaUserId = -1;

//              Discover and process any new Users via a user map

                if(!userIdMap.containsKey(userId)) {
                    // An owner seen for the first time is inserted once, with credentials ID -1.
                    // Later shares of the same owner reuse the mapped LUNA user.
                    int newUserId = addUsers(lunaUserId, username, password, firstname, lastname, email, DB_CONNECTOR_LUNA);
                    userIdMap.put(userId, newUserId);
                }

//              Discover and process any new User Shares via a folder map

                int shareId = db.getIntegerField("SHAREID");
                String shareName = db.getStringField("SHARENAME");

                // Unboxing throws if the user map holds a null. addUsers returns a primitive int,
                // so each stored value is an int and is -1 when addUsers failed.
                int tmpUserId = userIdMap.get(userId);

                // A top-level folder is inserted for every row, even when a share ID or name
                // repeats. The two maps below keep only the first folder for each key.
                int folderId = addUserShareFolders(0, tmpUserId, shareName, DB_CONNECTOR_LUNA);

                if(!folderIdMap.containsKey(shareId)){
                    folderIdMap.put(shareId, folderId);
                }
                if(!OSNAMETOLFID.containsKey(shareName)) {
                    OSNAMETOLFID.put(shareName, folderId);
                }
                db.next();
			}
            db.setQuery(
                        "SELECT SHAREID, FOLDERID, PARENTFOLDERID, FOLDERNAME, OWNERID, PRIVATE " +
			            "FROM USERSHAREFOLDERS;"
                    );
			db.runQuerySafe();

            Map<Integer, Integer> shareOwnerMap = new HashMap<Integer, Integer>();

        	while(db.more())
			{
			    int ownerFolderId = db.getIntegerField("FOLDERID");
			    int shareId = db.getIntegerField("SHAREID");
			    String folderName = db.getStringField("FOLDERNAME");
                int parentFolderId = db.getIntegerField("PARENTFOLDERID");
                // A parent folder that was already migrated is used directly. Otherwise the folder
                // goes under its share's top folder. For example, if parent 5 was mapped earlier
                // to 40, the new folder goes under 40; a parent first seen later still lands under
                // the share folder, because rows are read in query order.
                int parentId = OFIDTOLFID.containsKey(parentFolderId) ?
                        OFIDTOLFID.get(parentFolderId) : folderIdMap.get(shareId);  // map parent IDs

                // The new folder takes the owner user ID of its LUNA parent.
                int homeLFolder = getFolderUserID(parentId, DB_CONNECTOR_LUNA);

                int folderId = addUserShareFolders(parentId, homeLFolder, folderName, DB_CONNECTOR_LUNA);

                // Later rows and readGroupFiles find this folder by its source FOLDERID, and a
                // repeated FOLDERID replaces the earlier entry.
                OFIDTOLFID.put(ownerFolderId, folderId);
                shareOwnerMap.put(homeLFolder,folderId);
				db.next();
			}

//
//      Finally read the grp files and put the images into their MediaGroups
//		
            readGroupFiles(new File(rootImageDir));
		}
		catch(Exception e)
		{
            System.err.println("Exception in " + "UserShareExport():\n" + InsightUtilities.getStackTrace(e));
            // Any failure in the migration ends main after the finally block closes both
            // connections.
            return;
		}
        finally {
            if(DB_CONNECTOR != null) {
                DB_CONNECTOR.close();
            }
            if(DB_CONNECTOR_LUNA != null) {
                DB_CONNECTOR_LUNA.close();
            }
        }
	}

}

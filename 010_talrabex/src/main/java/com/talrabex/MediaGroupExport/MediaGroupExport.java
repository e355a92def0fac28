package com.talrabex.MediaGroupExport;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.backend.DatabaseConnector;
import com.talrabex.insight.server.backend.DatabaseConnectorGenerator;
import com.talrabex.insight.server.backend.JdbcConnectorError;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <p>Title: MediaGroupExport </p>
 * <p>Description: This script is used to merge Insight Public Access records into the
 * LUNA database.</p>
 *
 */
public class MediaGroupExport
{
	//####################################################################################
	//	Logging Constants
	//####################################################################################
	public static final String	COMPONENT_CODE		= "MGE";
	public static final String	PROPS_FILE 			= "InsightServer.dat";

	//####################################################################################
	//	Constants
	//####################################################################################
	public static final int		USER_ID 			= -1;	// No UserID for Insight records
	public static final int		FOLDER_ID			= 0;	// No Folder
	public static final int     PUBLICLY_VIEWABLE 	= 1; 	// TRUE
	public static final String	GROUP_PASSWORD		= null;	// Blank

    protected DatabaseConnectorGenerator DB_CONNECTOR_GENERATOR = null;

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
		Debug.debugOut(COMPONENT_CODE + ": " + debugMessage, debugLevel);
	}

//####################################################################################
//	Common Methods
//####################################################################################

	/**
	 * Adds single quotes to a string input
	 *
	 * @para String value - string value to be quoted to be valid SQL
	 * @return String value quoted
	 */
	public static String addQuote(String value)
	{
		String q = "'";
		// Double embedded quotes so the value stays a single SQL literal
		if(value != null){
			value = value.replace(q, q + q);
		}
		return q + value + q;
	}

//####################################################################################
//	Media Group Methods
//####################################################################################

	/**
	 * Add a new media group to the LUNA database.
	 *
	 * @param userID owning user ID (-1 for no specific user)
	 * @param folderID parent folder ID (0 for no folder)
	 * @param keywords display name of the group
	 * @param password Media Group password (can be null)
	 * @param description a descriptive blurb
	 * @param publiclyViewable flag for a viewable group
	 * @param name group name
	 * @param db DatabaseConnector
	 * @return mediaGroupID
	 */
	public static int addMediaGroups(Integer userID,
									Integer folderID,
									String keywords,
									String password,
									String description,
									Integer publiclyViewable,
									String name,
									DatabaseConnector db)
	{
		int mediaGroupID = -1;

		try
		{
			if(keywords != null){
				keywords = MediaGroupExport.addQuote(keywords);
			}
			if(password != null){
				password = MediaGroupExport.addQuote(password);
			}
			if(description != null){
				description = MediaGroupExport.addQuote(description);
			}
			if(name != null){
				name = MediaGroupExport.addQuote(name);
			}

			System.out.println(COMPONENT_CODE + ": Creating " + keywords);
			db.setQuery("INSERT INTO " +
						"MEDIAGROUPS (" +
							"USERID" + ", " +
							"FOLDERID" + ", " +
							"DISPLAYNAME" + ", " +
							"PASSWORD" + ", " +
							"DESCRIPTION" + ", " +
							"PUBLICLYVIEWABLE" + ", " +
							"NAME" + ")" +
						"VALUES ("+
								userID + ", " +
								folderID + ", " +
								keywords + ", " +
								password + ", " +
								description + ", " +
								publiclyViewable + ", " +
								name + ");");
			db.runUpdateQuery();

			db.setQuery("SELECT MAX(ID) AS MAXFOLDERID FROM MEDIAGROUPS;");
			db.runQuerySafe();
			if(db.more()){
				mediaGroupID = db.getIntegerField("MAXFOLDERID");
			}
			db.close();
		}
		catch (Exception e)
		{
			System.err.println("Exception in " + "addMediaGroups():\n" + InsightUtilities.getStackTrace(e));
		}
		catch(JdbcConnectorError jce)
		{
			System.err.println("Caught JdbcConnectorError:\n" + InsightUtilities.getStackTrace(jce));
		}
		return mediaGroupID;
	}

	/**
	 * Adds a Media Group - Media mapping entry for a given group.
	 *
	 * @param mediaGroupID - LUNA MediaGroup assigned PK
	 * @param seqNo - group sequence number/order position
	 * @param mediaID - LUNA media ID
	 * @param db DatabaseConnector
	 */
	public static void addMediaGroupMediaMapping(		Integer mediaGroupID,
														String mediaID,
														Integer seqNo,
														DatabaseConnector db)
	{
		try
		{
			if(mediaID != null){
				mediaID = addQuote(mediaID);
			}
			db.setQuery("INSERT INTO MEDIAGROUPMEDIAMAP (" +
						"MEDIAGROUPID, " +
						"MEDIAID, " +
						"MEDIASEQUENCE) " +
						"VALUES (" +
						mediaGroupID + ", "	+
						mediaID	+ ", "	+
						seqNo +	");");
			db.runUpdateQuery();
			db.close();
	    }
		catch (JdbcConnectorError jce)
		{
				System.err.println("Caught JdbcConnectorError:\n" + InsightUtilities.getStackTrace(jce));
		}
		catch (Exception e)
		{
			 System.err.println("Exception in " + "addMediaGroupMediaMapping():\n" +
				InsightUtilities.getStackTrace(e));
		}
	}

    /*
     *	Method to create a Media-ID for a single image in a group
     *      Pattern:    MediaID = collectionName + '-' + objectId + '-' + imageId
     *                  (null unless collectionName is set and both IDs are positive)
     */
	protected static String createMediaID(String collectionName, Integer objectId, Integer imageId)
	{
        String mediaID = null;

        try{
            if(collectionName != null && objectId > 0 && imageId > 0){
                mediaID = collectionName + '-' +
                                       objectId + '-' +
                                       imageId;
            }

        } catch(Exception e){
            System.err.println("Exception in createMediaID():\n" +
                               InsightUtilities.getStackTrace(e));
        }
        return mediaID;
    }

    public static void main(String[] args)
    {
    	// Before we do anything, locate the Insight properties files

		Properties	props = InsightUtilities.loadProperties(PROPS_FILE);

		// Get the SQL connection string for the Insight and LUNA databases

		String insightDBConnectString = props.getProperty("DatabaseConnect");
		String lunaDBConnectString = props.getProperty("LUNADatabaseConnect");

        DatabaseConnector db = null;
        DatabaseConnector dbLuna = null;
        DatabaseConnector dbLunaConfig = null;
        DatabaseConnector dbConfig = null;

 		DatabaseConnectorGenerator connGen = DatabaseConnectorGenerator.getCustomGenerator(props);

//
//  Verify database connectivity
//
        try
		{
			dbConfig = connGen.getConnector(insightDBConnectString);

		    dbConfig.setQuery("select version from IRVERSION");
	        dbConfig.runQuerySafe();

	        while(dbConfig.more())
	        {
	            String insightVersion = dbConfig.getStringField("version");
	            System.out.println("Insight version: " + insightVersion);

    			dbConfig.next();
		    }
        }
        catch(Exception e)
        {
            System.err.println("Couldn't Connect to Insight database\n" + e.getMessage());
        }
        catch(Error e)
        {
            System.err.println("Couldn't Connect to Insight database\n" + e.getMessage());
        }
		finally
		{
			if(dbConfig != null)
				dbConfig.close();
		}

        try
		{
			dbLunaConfig = connGen.getConnector(lunaDBConnectString);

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

        try
        {
        	// Get a connection to the Insight database via the DatabaseConnector abstract
        	// Get a connection to the LUNA database via the DatabaseConnector abstract
            db = connGen.getConnector(insightDBConnectString);
            dbLuna = connGen.getConnector(lunaDBConnectString);

//
//			UNIQUECOLLECTIONID to Collection Name map
//
			db.setQuery("SELECT INSTITUTIONID, COLLECTIONID, UNIQUECOLLECTIONID FROM IRCOLLECTIONCONFIGURATIONINFO WHERE VCID = 'NA'");
			db.runQuerySafe();

            Map<Integer, String> collectionNames = new HashMap<Integer, String>();

			while(db.more())
			{
				int uniqueCollectionID = db.getIntegerField("UNIQUECOLLECTIONID");
                String institutionName = db.getStringField("INSTITUTIONID");
                int collectionId = db.getIntegerField("COLLECTIONID");

                if(!collectionNames.containsKey(uniqueCollectionID)){
                    collectionNames.put(uniqueCollectionID,institutionName + "-" + collectionId + "-" + uniqueCollectionID);
                }
				db.next();
			}

//			Establish the Media-Groups in LUNA

			db.setQuery("SELECT UNIQUECOLLECTIONID, " +
                         "GROUPID, " +
                         "NAME, " +
                         "GROUPTYPE " +
						 "FROM IRGROUPS " +
						 "WHERE GROUPTYPE = 2;");
			db.runQuerySafe();

//          Init the Media-Group ID map

            Map<Integer, Integer> mediaGroupMap = new HashMap<Integer, Integer>();
            Integer mediaGroupID = -1;

            Integer userID = -1;

//			Add the Media-Group records to LUNA

        	while(db.more())
			{
                String groupName = db.getStringField("NAME");

//              Add the Media-Group to LUNA

                mediaGroupMap.put(db.getIntegerField("GROUPID"),
                	      			addMediaGroups(	USER_ID,
	                						FOLDER_ID,
	                						groupName,
	                						"",
	                						"",
	                						PUBLICLY_VIEWABLE,
	                						groupName,
	                						dbLuna));
				db.next();
			}

//
//  Determine how many images are going to go into the Media-Groups
//
			db.setQuery(
					"SELECT IRGROUPS.GROUPID, " +
                            	"IRGROUPS.NAME, " +
                            	"IROBJECTIMAGEMAP.OBJECTID, " +
					            "IROBJECTIMAGEMAP.IMAGEID, " +
                            	"IRGROUPS.UNIQUECOLLECTIONID " +
					        "FROM IRGROUPS " +
					        "LEFT JOIN IRGROUPIMAGEMAP " +
					        "ON IRGROUPS.GROUPID = IRGROUPIMAGEMAP.GROUPID " +
					        "LEFT JOIN IROBJECTIMAGEMAP " +
					        "ON IRGROUPIMAGEMAP.IMAGEID = IROBJECTIMAGEMAP.IMAGEID " +
					        "WHERE GROUPTYPE = 2;"
					);
			db.runQuerySafe();

			if(db.more()){
				System.out.println('\n' + COMPONENT_CODE + ": Adding " + db.getRowCount() + " images to media groups...");
			}

            Integer imageID = null;
            Integer objectID = null;
            Integer collectionId = -1;
            Integer imageCount = -1;
			Map<Integer, Integer> groupCounts = new HashMap<Integer, Integer>();
			Integer groupID  = -1;

//
//          Now we are ready to map IDs and add images to Media-Groups in LUNA
//
            db.setQuery( "SELECT IRGROUPS.GROUPID, " +
                            "IRGROUPS.NAME, " +
                            "IROBJECTIMAGEMAP.OBJECTID, " +
						    "IROBJECTIMAGEMAP.IMAGEID, " +
                            "IRGROUPS.UNIQUECOLLECTIONID " +
					    	"FROM IRGROUPS " +
					    	"LEFT JOIN IRGROUPIMAGEMAP " +
					    	"ON IRGROUPS.GROUPID = IRGROUPIMAGEMAP.GROUPID " +
					    	"LEFT JOIN IROBJECTIMAGEMAP " +
					    	"ON IRGROUPIMAGEMAP.IMAGEID = IROBJECTIMAGEMAP.IMAGEID " +
					    	"WHERE GROUPTYPE = 2 " + "ORDER BY IRGROUPS.GROUPID;"
			        );
			db.runQuerySafe();

			int idCount = 0;
			int groupCount = 0;
			int tmpGroupID = -1;
			String curGroupName = null;

			while(db.more())
			{
//				Init items

                groupID = db.getIntegerField("GROUPID");
                String collectionName = collectionNames.get(db.getIntegerField("UNIQUECOLLECTIONID"));
                imageID = db.getIntegerField("IMAGEID");
                objectID = db.getIntegerField("OBJECTID");

//              Discover any new Groups

                if(!groupCounts.containsKey(groupID)){
                        groupCounts.put(groupID,0);
                }
                String mediaID = createMediaID(collectionName, objectID, imageID);
			    imageCount  = groupCounts.get(groupID);
		        mediaGroupID = mediaGroupMap.get(groupID);

//              Give informative messages.
// 	        	Check for Group change and report the count for the previous group

        		if(tmpGroupID == -1){
        			tmpGroupID = groupID;
        			curGroupName = db.getStringField("NAME");
        		}
        		else if(tmpGroupID != groupID.intValue()){
        		    System.out.println(COMPONENT_CODE + ": Added " + idCount + " images to " + curGroupName);
    			    idCount = 0;
    			    tmpGroupID = groupID;
    			    curGroupName = db.getStringField("NAME");
        		}

//              Add Media-Group mapping to LUNA

                if(mediaID != null && mediaGroupID != null && mediaGroupID.intValue() != -1){
			        addMediaGroupMediaMapping(mediaGroupID, mediaID, imageCount, dbLuna);
    		        idCount++;
                }
//              Housekeeping and next
			    imageCount++;
                groupCounts.put(groupID, imageCount);
			    db.next();
			}
        }
		catch(Exception e)
		{
			System.err.println("Couldn't Connect to database" + e.getMessage());
			return;
		}
		finally
		{
			if(db != null)
				db.close();
			if(dbLuna != null)
				dbLuna.close();
		}
    } //  --------------------- END MAIN -------------------------------------------------
} //  --------------------- END MEDIAGROUPEXPORT CLASS -------------------------------------

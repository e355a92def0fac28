package com.talrabex.insight.server;

import java.io.Serializable;

/**
 *  The &lt;InsightVersion&gt; class keeps track of which version of
 *  Insight we have running at the moment in one central location.
 *
 * <p><b>Note:</b> Just reference the {@link #version()} and {@link #releaseName()} methods of this
 * class wherever the version name is needed.
 *
 * <p><b>Note:</b> To update the version, edit the {@link #MAJOR_VERSION MAJOR_VERSION},
 * {@link #MINOR_VERSION MINOR_VERSION}, {@link #MICRO_VERSION MICRO_VERSION} and
 * {@link #BUILD_DATE BUILD_DATE} variables directly.
 */
public class InsightVersion implements Serializable
{
   /**
    * Identifies the serialized form of InsightVersion; changing it makes instances written under
    * the old value fail to deserialize with an InvalidClassException.
    */
   static final long serialVersionUID = 1755502720524099668L;
    /**
     *  The major version number.
     */
    public static final int MAJOR_VERSION = 6;


    /**
     *  The minor version number.
     */
    public static final int MINOR_VERSION = 0;


    /**
     *  The micro version number.
     */
    public static final int MICRO_VERSION = 0;


    /**
     *  The build date (in a String format).
     */
    public static final String BUILD_DATE = "17April2007";

    /**
     * The last version that still requires a proxy server APPLET zip file update.
     * Versions below this one are checked by {@link #requiresZipUpdate(int, int, int)}.
     */
    public static final int LAST_MAJOR_VERSION_ZIP_UPDATE = 3;
    /**
     * Together with the major and micro constants this marks version 3.10(07); requiresZipUpdate
     * is true only for versions strictly below it, so 3.10(07) itself needs no update.
     */
    public static final int LAST_MINOR_VERSION_ZIP_UPDATE = 10;
    public static final int LAST_MICRO_VERSION_ZIP_UPDATE = 7;

    /**
     *  Comparison operation: equal to.
     */
    public static final int EQUALTO = 1;


    /**
     *  Comparison operation: greater than or equal to.
     */
    public static final int GREATER_THAN_EQUALTO = 7;


    /**
     *  Comparison operation: less than or equal to.
     */
    public static final int LESS_THAN_EQUALTO = 8;



    //*************************************************************************
    // STATIC METHODS
    //*************************************************************************

    /**
     *  Produces the release name for this version of Insight.
     *
     *  @return     The release name.
     */
    public static String releaseName ()
    {
        // Yields "v", the padded version, a space and BUILD_DATE; with the constants above the
        // version part is "6.00(00)". intern() makes every call return the same String instance
        // for equal text.
        return (new StringBuffer()).append("v").append(version()).
            append(" ").append(BUILD_DATE).toString().intern();
    }


    /**
     *  Produces the version name for the current version of Insight.
     *
     *  @return     The version number.
     */
    public static String version ()
    {
        return version(MAJOR_VERSION, MINOR_VERSION, MICRO_VERSION);
    }


    /**
     *  Produces the version name for the passed in version of Insight.
     *
     *  @param  major      The major version number.
     *  @param  minor      The minor version number.
     *  @param  micro      The micro version number.
     *
     *  @return     The version number.
     */
    public static String version (int major, int minor, int micro)
    {
        // 10 is only the initial capacity; the buffer grows when major or micro have more digits.
        StringBuffer version = new StringBuffer(10);

        // Padding goes to two digits only: version(4, 9, 3) gives "4.09(03)" and minor 10 gives
        // "4.10". A minor of 100 or more is appended as is, and a negative minor also takes this
        // branch.
        if (minor < 10)
        {
            // pad a single-digit minor version with a leading 0, so that
            // e.g. 4.09 sorts before 4.10

            version.append(major);
            version.append(".0");
            version.append(minor);
        }
        else
        {
            version.append(major);
            version.append('.');
            version.append(minor);
        }

        // Micro is wrapped in parentheses, so version(6, 0, 12) gives "6.00(12)" and version(6, 0,
        // 7) gives "6.00(07)".
        if (micro < 10)
        {
            // pad a single-digit micro version with a leading 0, so that
            // e.g. (06) sorts before (10)

            version.append("(0");
            version.append(micro);
            version.append(')');
        }
        else
        {
            version.append('(');
            version.append(micro);
            version.append(')');
        }


        return version.toString();
    }

    /**
     * Verifies whether a proxy server with the given version still needs a
     * zip file update, i.e. whether its version is below the
     * LAST_*_VERSION_ZIP_UPDATE version.
     *
     * @param majorVersion - InsightVersion.getMajorVersion() of Proxy Server
     * @param minorVersion
     * @param microVersion
     *
     * @return boolean
     */
    public static boolean requiresZipUpdate(int majorVersion, int minorVersion, int microVersion)
    {
        // The three branches compare major, then minor, then micro against 3.10(07). 2.x.x, 3.9.x
        // and 3.10.6 return true; 3.10.7, 3.11.0 and 4.0.0 return false.
        boolean requiresUpdate = false;

        if(majorVersion < LAST_MAJOR_VERSION_ZIP_UPDATE)
        {
            requiresUpdate = true;

        }
        else if (majorVersion == LAST_MAJOR_VERSION_ZIP_UPDATE &&
            minorVersion < LAST_MINOR_VERSION_ZIP_UPDATE)
        {
          requiresUpdate = true;
        }
        else if(majorVersion == LAST_MAJOR_VERSION_ZIP_UPDATE &&
            minorVersion == LAST_MINOR_VERSION_ZIP_UPDATE &&
            microVersion < LAST_MICRO_VERSION_ZIP_UPDATE)
        {
          requiresUpdate = true;
        }

        return requiresUpdate;
    }

    /**
     * Checks if the InsightVersion is between 2 other InsightVersions.
     *
     * @param version the InsightVersion to compare
     * @param lowerVersion the lower boundry
     * @param higherVersion the higher boundary
     * @return boolean true if it is between the two versions.
     */
    public static boolean isBetweenVersions(InsightVersion version,
        InsightVersion lowerVersion, InsightVersion higherVersion)
    {
        // Both bounds are inclusive. A null in any argument yields false, because compareVersions
        // returns false for null.
        return (compareVersions(version, lowerVersion, GREATER_THAN_EQUALTO) &&
            compareVersions(version, higherVersion, LESS_THAN_EQUALTO));
    }

    /**
     *<p>Compares the passed in InsightVersion against the current version of
     * this server and returns the result.</p>
     * <p>
     * For Example: if this server is 6.0.0;
     * compareVersion(6.1.0, GREATER_THAN_EQUALTO) will return true. </p>
     * <p>compareVersion(5.0.0, GREATER_THAN_EQUALTO) will return false. </p>
     *<p>compareVersion(6.0.0, LESS_THAN_EQUALTO) will return true. </p>
     *
     * @param version the version to compare
     * @param compare the comparison operation to perform
     * @return boolean of the comparison
     */
    public static boolean compareVersion(InsightVersion version, int compare)
    {
        // The passed version is the left operand and the class constants the right one, so
        // GREATER_THAN_EQUALTO asks whether the passed version is at least this build's number.
        // Only the passed object's three numbers are used, never its build date.
        if(version != null)
        {
            return compareVersions(version.getMajorVersion(),
                version.getMinorVersion(),
                version.getMicroVersion(),
                MAJOR_VERSION, MINOR_VERSION, MICRO_VERSION,
                compare);
        }

        return false;
    }

    /**
     *
     * Compares the first passed in InsightVersion against the second passed in
     * InsightVersion and returns the result.
     * <p>
     * For Example: version1(6.1.0), version2(5.0.0),
     * compareVersions(version1, version2, GREATER_THAN_EQUALTO) will return
     * true.
     * <p>
     * compareVersions(version1, version2, LESS_THAN_EQUALTO) will return false.
     *
     * @param version1 the version to compare
     * @param version2 the version to compare
     * @param compare the comparison operation to perform
     * @return boolean of the comparison
     */
    public static boolean compareVersions(InsightVersion version1,
        InsightVersion version2, int compare)
    {
        // Null on either side gives false for every operation, including EQUALTO with both null.
        if(version1 == null || version2 == null)
        {
            return false;
        }

        return compareVersions(version1.getMajorVersion(),
            version1.getMinorVersion(),
            version1.getMicroVersion(),
            version2.getMajorVersion(),
            version2.getMinorVersion(),
            version2.getMicroVersion(),
            compare);
    }

    /**
     *
     * <p>Compares the version1 passed in in against the version2 passed in and
     * returns the result.</p>
     * <p>
     * For Example: version1(6, 1, 0), version2(5, 0, 0),
     * compareVersions(version1, version2, GREATER_THAN_EQUALTO) will return
     * true.</p>
     * <p>
     * compareVersions(version1, version2, LESS_THAN_EQUALTO) will return
     * false.</p>
     *
     * @param majorVersion1 the major version of the first insight Version
     * @param minorVersion1 the minor version of the first insight Version
     * @param microVersion1 the microversoin of the first insight Version
     * @param majorVersion2 the major version of the second insight Version
     * @param minorVersion2 the minor version of the second insight Version
     * @param microVersion2 the microversoin of the second insight Version
     * @param compare the comparison operation to perform.
     *
     * @return boolean of of the comparison
     */
    public static boolean compareVersions(int majorVersion1,
        int minorVersion1,
        int microVersion1,
        int majorVersion2,
        int minorVersion2,
        int microVersion2,
        int compare)
    {
        // Element order is significance order: major is checked before minor, and minor before
        // micro.
        int[] version1 = {majorVersion1, minorVersion1, microVersion1};
        int[] version2 = {majorVersion2, minorVersion2, microVersion2};

        // An operation code other than EQUALTO, GREATER_THAN_EQUALTO or LESS_THAN_EQUALTO leaves
        // this false.
        boolean success = false;

        if(compare == GREATER_THAN_EQUALTO)
        {
            // Starts true so that fully equal versions pass the inclusive test. The first
            // differing element decides: 6.1.0 against 5.9.9 stops at major and stays true.
            success = true;

            for(int i=0; i < version1.length; i++)
            {
                // if element of version1 is less than the corresponding element
                // in version2, then version1 is not greater than or equal
                // to version 2
                if(version1[i] < version2[i])
                {
                    success = false;
                    break;
                }
                // if one of the significant elements of version 1 is greater
                // than the corresponding element of version 2, then version one
                // is greater than version 2 and we can stop checking
                else if(version1[i] > version2[i])
                {
                    break;
                }
            }
        }
        else if(compare == LESS_THAN_EQUALTO)
        {
            // Mirrors the scheme above: 5.9.9 against 6.0.0 stops at major with true, while 6.0.1
            // against 6.0.0 reaches micro and becomes false.
            success = true;

            for(int i=0; i < version1.length; i++)
            {
                // if any element of version1 is greater than the corresponding
                // element in version 2, the version 1 not less than version 2
                if(version1[i] > version2[i])
                {
                    success = false;
                    break;
                }
                // if one of the significant elements of version 2 is greater
                // than the corresponding element of version 1, then version one
                // is less than version 2 and we can stop checking
                else if(version1[i] < version2[i])
                {
                    break;
                }
            }
        }
        else if(compare == EQUALTO)
        {
            success = true;

            for(int i=0; i < version1.length; i++)
            {
                // if any element of version1 is greater than or less than the corresponding
                // element in version 2, the version 1 is not equal to version 2
                if(version1[i] != version2[i])
                {
                    success = false;
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Defaults to the current constants. Only the three-int constructor overrides them, so
     * InsightVersion() and InsightVersion(String) always carry this build's number.
     */
    protected int majorVersion = MAJOR_VERSION;

    protected int minorVersion = MINOR_VERSION;

    protected int microVersion = MICRO_VERSION;

    /**
     * Stays "" when an object is built through the three-int constructor; InsightVersion() sets it
     * to BUILD_DATE.
     */
    protected String buildDate = "";

    //*************************************************************************
    // CONSTRUCTORS
    //*************************************************************************

    /**
     *  Constructs the class.
     */
    public InsightVersion()
    {
        this(BUILD_DATE);
    }

    /**
     * Constructs the class
     */
    public InsightVersion(String buildDate)
    {
        this.buildDate = buildDate;
    }

    /**
     * Constructs the class
     *
     * @param majorVersion  - the major version to store
     * @param minorVersion  - the minor version to store
     * @param microVersion  - the microversion to store.
     */
    public InsightVersion(int majorVersion, int minorVersion, int microVersion)
    {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.microVersion = microVersion;
    }

    /**
     * @return  int - the majorversion
     */
    public int getMajorVersion()
    {
        return majorVersion;
    }

    /**
     * @return int - the minor version
     */
    public int getMinorVersion()
    {
        return minorVersion;
    }

    /**
     * @return int - the microversion
     */
    public int getMicroVersion()
    {
        return microVersion;
    }

    /**
     *
     * @return String the build date for this version.
     */
    public String getBuildDate()
    {
        return buildDate;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // Formats this instance's fields rather than the class constants and leaves out the build
        // date; new InsightVersion(3, 10, 7) prints "3.10(07)".
        return version(getMajorVersion(), getMinorVersion(), getMicroVersion());
    }

    //*************************************************************************
    // MAIN
    //*************************************************************************

    /**
     *  Main.  Prints out the release name.
     *
     *  @param  args    Command-line arguments.
     */
    public static void main (String[] args)
    {
        System.out.println(releaseName());
    }
}

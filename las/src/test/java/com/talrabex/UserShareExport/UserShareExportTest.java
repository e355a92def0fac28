package com.talrabex.UserShareExport;

import static com.talrabex.MediaGroupExport.MediaGroupExportTest.begin;
import static com.talrabex.MediaGroupExport.MediaGroupExportTest.end;
import static com.talrabex.MediaGroupExport.MediaGroupExportTest.rows;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * UserShareExport copies the sample legacy users and shares (tools/legacy-sample.sql) into USERS
 * and FOLDERS, then the sample .grp files (test InsightUserServer.dat) into media groups.
 */
public class UserShareExportTest {

  @Before
  public void sample() throws Exception {
    begin();
  }

  @After
  public void cleanUp() throws Exception {
    end();
  }

  @Test
  public void usersSharesAndGroupFilesAreCopied() throws Exception {
    UserShareExport.main(new String[0]);
    assertEquals("[sample.ann|ann-pw|Ann|Archer|ann@example.org, sample.bob|bob-pw|Bob|Baker|bob@example.org]",
        rows("SELECT USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL FROM USERS WHERE USERNAME IN ('sample.ann','sample.bob') ORDER BY USERNAME").toString());
    // shares are top folders of their owner; share folders hang below their share
    assertEquals("[Ann Share|-|sample.ann, Ann Sub|Ann Share|sample.ann, Ann Travel|-|sample.ann, Bob Share|-|sample.bob, Bob Sub|Bob Share|sample.bob]",
        rows("SELECT F.FOLDERNAME, COALESCE(P.FOLDERNAME, '-'), U.USERNAME FROM FOLDERS F JOIN USERS U ON U.ID = F.USERID"
            + " LEFT JOIN FOLDERS P ON P.ID = F.PARENTFOLDERID WHERE U.USERNAME IN ('sample.ann','sample.bob') ORDER BY F.FOLDERNAME").toString());
    // a .grp file under a legacy folder id, and one under a share name, each become a group in that folder
    assertEquals("[Ann Trip|Ann Sub|sample.ann|insight|sampleinst-1-VC1-9101-90011|0, Ann Trip|Ann Sub|sample.ann|insight|sampleinst-1-VC1-9102-90012|1,"
        + " Bob Favourites|Bob Share|sample.bob|insight|sampleinst-2-NA-9201-90021|0]",
        rows("SELECT G.NAME, F.FOLDERNAME, U.USERNAME, G.PASSWORD, M.MEDIAID, M.MEDIASEQUENCE FROM MEDIAGROUPS G"
            + " JOIN FOLDERS F ON F.ID = G.FOLDERID JOIN USERS U ON U.ID = G.USERID JOIN MEDIAGROUPMEDIAMAP M ON M.MEDIAGROUPID = G.ID"
            + " WHERE G.NAME IN ('Ann Trip','Bob Favourites') ORDER BY G.NAME, M.MEDIASEQUENCE").toString());
  }
}

/*
 * Checks that QuartzDataMapper stores an array in a JobDataMap under its key and that
 * constructFieldArray rebuilds it in order, giving null for a key never stored.
 */
package com.talrabex.las.util.quartz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.quartz.JobDataMap;

public class QuartzDataMapperTest {

  @Test
  public void fieldsStoredByIndexComeBackInOrderAndNoneGivesNull() {
    JobDataMap map = new JobDataMap();
    QuartzDataMapper.populateArrayField(map, "who", new String[] {"creator", "contributor"});
    assertArrayEquals(new String[] {"creator", "contributor"}, QuartzDataMapper.constructFieldArray(map, "who"));
    assertNull(QuartzDataMapper.constructFieldArray(map, "when"));
  }
}

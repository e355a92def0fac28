package com.talrabex.las.util.quartz;

import java.util.ArrayList;
import java.util.List;

import org.quartz.JobDataMap;

public class QuartzDataMapper {
  
  /**
   * Populates an array of fields into the job data map,
   * each stored under the key fieldType_index.
   */
  public static void populateArrayField(JobDataMap dataMap, String fieldType, String[] fieldNames) {
    if (fieldType != null && fieldNames != null && fieldNames.length > 0) {
      for(int i = 0; i < fieldNames.length; i++) {
        dataMap.put(fieldType + "_" + i, fieldNames[i]);
      }
    }
  }

  /**
   * Reads back the fields stored by populateArrayField, stopping at
   * the first missing index; returns null when there are none.
   */
  public static String[] constructFieldArray(JobDataMap dataMap, String fieldType) {
    String[] fieldArray = null;
    List<String> fieldList = new ArrayList<String>();
    int i = 0;
    for (String fieldName = null; (fieldName = dataMap.getString(fieldType + "_" + i)) != null; i++) {
      fieldList.add(fieldName);
    }
    if (fieldList.size() > 0) {
      fieldArray = fieldList.toArray(new String[fieldList.size()]);
    }
    return fieldArray;
  }
  
  
}

/*
 * Holds a task's time fields as string arrays of values, plus a weekly flag that picks days of the
 * week over days of the month. The cron expression built from them is stored back through
 * setCronExpression, as LASQuartzCronService does.
 */
package com.talrabex.las.command;

/**
 * The time fields of a scheduled task, from which its cron expression is built.
 */
public interface Schedule {
    public String getCronExpression();
    public void setCronExpression(String theCronExpression);
    public void setHours(String[] theHours);
    public String[] getHours();
    public void setMinutes(String[] theMinutes);
    public String[] getMinutes();
    public void setSeconds(String[] theSeconds);
    public String[] getSeconds();
    public void setWeekly(boolean weekly);
    public boolean isWeekly();
    public void setDayOfWeek(String[] theDayOfWeek);
    public String[] getDayOfWeek();
    public void setDayOfMonth(String[] theDayOfMonth);
    public String[] getDayOfMonth();
    public void setMonth(String[] theMonth);
    public String[] getMonth();
}

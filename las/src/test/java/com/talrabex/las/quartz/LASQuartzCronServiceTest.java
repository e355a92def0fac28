/*
 * Checks that LASQuartzCronService.populateCronExpression refuses bad time fields, each with its
 * own error code. refusal returns either the cron expression that was built or the code of the
 * thrown LASException, so one string comparison covers both outcomes.
 */
package com.talrabex.las.quartz;

import static org.junit.Assert.assertEquals;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;

import org.junit.Test;

/** The time fields the cron service refuses, each with its own error code. */
public class LASQuartzCronServiceTest {

    static String refusal(boolean weekly, String[] hours, String[] dayOfWeek, String[] dayOfMonth, String[] month) {
        SchedulerInformation si = new SchedulerInformation();
        si.setWeekly(weekly);
        si.setHours(hours);
        si.setDayOfWeek(dayOfWeek);
        si.setDayOfMonth(dayOfMonth);
        si.setMonth(month);
        try {
            new LASQuartzCronService().populateCronExpression(si);
            return si.getCronExpression();
        } catch (LASException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void badTimeFieldsAreRefused() {
        String[] one = {"1"};
        // Weekly needs a day of week; monthly (weekly false) needs both a month and a day of
        // month, and each missing one has its own code.
        assertEquals("error.day-of-week-requierd-for-weekly", refusal(true, one, null, null, null));
        assertEquals("error.month-requierd-for-monthly", refusal(false, one, null, one, null));
        assertEquals("error.day-of-month-required-for-monthly", refusal(false, one, null, null, one));
        // The hour 24 and the day of week 0 are refused as out of bound, and a month given as a
        // name such as "May" is refused as invalid.
        assertEquals("error.hours-out-of-bound", refusal(true, new String[] {"24"}, one, null, null));
        assertEquals("error.day-of-week-out-of-bound", refusal(true, one, new String[] {"0"}, null, null));
        assertEquals("error.invalid-value-for-month", refusal(false, one, null, one, new String[] {"May"}));
    }
}

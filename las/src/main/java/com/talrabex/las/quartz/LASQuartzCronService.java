package com.talrabex.las.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.command.Schedule;
import com.talrabex.las.service.CronService;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.web.control.ScheduleValidator;

/**
 * Builds a Quartz cron expression "seconds minutes hours day-of-month month day-of-week": weekly
 * on the chosen days of the week, else monthly on the chosen days of the chosen months
 * (ScheduleValidator.LAST_DAY_OF_MONTH gives "L"). Unset seconds, minutes or hours are 0.
 */
public class LASQuartzCronService implements CronService {

	public void populateCronExpression(Schedule schedule) throws LASException {
		String seconds = join(schedule.getSeconds(), 0, 59, "seconds");
		String minutes = join(schedule.getMinutes(), 0, 59, "minutes");
		String hours = join(schedule.getHours(), 0, 23, "hours");
		String dayOfMonth;
		String month;
		String dayOfWeek;
		if (schedule.isWeekly()) {
			if (isEmpty(schedule.getDayOfWeek())) {
				ExceptionUtil.throwLASException("error.day-of-week-requierd-for-weekly");
			}
			dayOfWeek = join(schedule.getDayOfWeek(), 1, 7, "day-of-week");
			dayOfMonth = "?";
			month = "*";
		} else {
			if (isEmpty(schedule.getMonth())) {
				ExceptionUtil.throwLASException("error.month-requierd-for-monthly");
			}
			if (isEmpty(schedule.getDayOfMonth())) {
				ExceptionUtil.throwLASException("error.day-of-month-required-for-monthly");
			}
			month = join(schedule.getMonth(), 1, 12, "month");
			dayOfMonth = join(schedule.getDayOfMonth(), 1, 31, "day-of-month");
			dayOfWeek = "?";
		}
		schedule.setCronExpression(seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek);
	}

	protected static boolean isEmpty(String[] values) {
		if (values != null) {
			for (String v : values) {
				if (v != null && v.trim().length() > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The values joined by commas, each checked against min..max; none gives "0". Only a day of
	 * the month may also be ScheduleValidator.LAST_DAY_OF_MONTH.
	 */
	protected static String join(String[] values, int min, int max, String name) throws LASException {
		if (isEmpty(values)) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (v == null || v.trim().length() == 0) {
				continue;
			}
			int i = 0;
			try {
				i = Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				ExceptionUtil.throwLASException("error.invalid-value-for-" + name, v);
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			if ("day-of-month".equals(name) && i == ScheduleValidator.LAST_DAY_OF_MONTH) {
				sb.append('L');
				continue;
			}
			if (i < min || i > max) {
				ExceptionUtil.throwLASException("error." + name + "-out-of-bound", v);
			}
			sb.append(i);
		}
		return sb.toString();
	}
}

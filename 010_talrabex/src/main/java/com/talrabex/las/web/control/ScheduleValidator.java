/*
 * Checks a bound SchedulerInformation before it is scheduled. validate rejects blank institution,
 * collection, VC, theme, user group and access level values. It also runs validateArrayField on
 * each of the six field selections (who, what, where, when, title, summary) against that
 * selection's configured minimum and maximum count. The min/max pairs are injected through setters
 * and default to zero. validateFieldsMinMaxConfig checks them on the first array check, and a bad
 * pair stops validation with a RuntimeException rather than a form error.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.service.CronService;
import com.talrabex.las.util.ExceptionUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class ScheduleValidator implements Validator
{
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Set only after every min/max pair passes, so a bad configuration is rechecked and rethrown
	 * on each validation rather than remembered.
	 */
	protected boolean fieldsMinMaxValidated = false;

	public static final int LAST_DAY_OF_MONTH = -1;

	protected CronService cronService = null;
	/**
	 * All twelve limits default to 0. Left at that, validateArrayField accepts a selection only
	 * when it is a non-null empty array, since null fails the minimum test and any entry exceeds a
	 * maximum of 0.
	 */
	protected int summaryMax = 0;
	protected int summaryMin = 0;
	protected int titleMax = 0;
	protected int titleMin = 0;
	protected int whatMax = 0;
	protected int whatMin = 0;
	protected int whenMax = 0;
	protected int whenMin = 0;
	protected int whereMax = 0;
	protected int whereMin = 0;
	protected int whoMax = 0;
	protected int whoMin = 0;

	/**
	 * @see org.springframework.validation.Validator#supports(java.lang.Class)
	 */
	public boolean supports(Class clazz)
	{
		// Only the exact SchedulerInformation class is supported; a subclass fails this equals
		// test.
		return clazz.equals(SchedulerInformation.class);
	}

	/**
	 * @see org.springframework.validation.Validator#validate(java.lang.Object,
	 *      org.springframework.validation.Errors)
	 */
	public void validate(Object command, Errors errors)
	{
		logger.debug("validate(..)");

		// Validate necessary fields
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "institutionId",
		    "required.institutionId", ExceptionUtil.getMessage("error.institution-id-required"));

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "collectionId", "required.collectionId",
		    ExceptionUtil.getMessage("error.collection-required"));

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "vcId", "required.vcId",
		    ExceptionUtil.getMessage("error.vc-id-required"));

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "theme", "required.theme",
		    ExceptionUtil.getMessage("error.theme-required"));

		// Each selection below is checked independently, so several selections can be rejected in
		// one pass.
		SchedulerInformation sInfo = (SchedulerInformation) command;

		// Validate field selections
		// Who fields
		validateArrayField(errors, "whoFields", "Who Fields", sInfo.getWhoFields(),
		    "required.whoFields", whoMin, whoMax);

		// What fields
		validateArrayField(errors, "whatFields", "What Fields", sInfo.getWhatFields(),
		    "required.whatFields", whatMin, whatMax);

		// Where fields
		validateArrayField(errors, "whereFields", "Where Fields", sInfo.getWhereFields(),
		    "required.whereFields", whereMin, whereMax);

		// When fields
		validateArrayField(errors, "whenFields", "When Fields", sInfo.getWhenFields(),
		    "required.whenFields", whenMin, whenMax);

		// Title fields
		validateArrayField(errors, "titleFields", "Title Fields", sInfo.getTitleFields(),
		    "required.titleFields", titleMin, titleMax);

		// Summary fields
		validateArrayField(errors, "summaryFields", "Summary Fields", sInfo.getSummaryFields(),
		    "required.summaryFields", summaryMin, summaryMax);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "userGroup", "required.userGroup",
		    ExceptionUtil.getMessage("error.user-group-required"));

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "accessLevel", "required.accessLevel",
		    ExceptionUtil.getMessage("error.access-level-requied"));
	}

	/**
	 * Records at most one error for the field. A null array, or one shorter than minLength, gets
	 * error.field-min-selection with arguments {minLength, fieldLabel}; otherwise one longer than
	 * maxLength gets error.field-max-selection with {maxLength, fieldLabel}. For example, with
	 * whoMin 1 and whoMax 3, four who entries produce the max message with "3" and "Who Fields",
	 * and no entries produce the min message with "1". The configuration check runs first, so
	 * inconsistent limits surface before any form error is recorded.
	 */
	protected void validateArrayField(Errors errors, String field, String fieldLabel,
	    String[] fieldEntries,
	    String errorCode, int minLength, int maxLength)
	{
		if (!fieldsMinMaxValidated)
		{
			validateFieldsMinMaxConfig();
		}

		if (fieldEntries == null || fieldEntries.length < minLength)
		{
			errors.rejectValue(
			    field,
			    errorCode,
			    new Object[]
			    {
			        Integer.toString(minLength), fieldLabel
			    },
			    ExceptionUtil.getMessage("error.field-min-selection"));
		}
		else if (fieldEntries.length > maxLength)
		{
			errors.rejectValue(
			    field,
			    errorCode,
			    new Object[]
			    {
			        Integer.toString(maxLength), fieldLabel
			    },
			    ExceptionUtil.getMessage("error.field-max-selection"));
		}
	}

	/**
	 * A pair passes only when 0 <= min <= max. Pairs are checked in the order summary, title,
	 * what, where, when, who, and the method throws on the first failure with that field named in
	 * the message. For example, titleMin 2 with titleMax 1 fails as titleFields even if later
	 * pairs are also bad.
	 */
	protected void validateFieldsMinMaxConfig()
	{
		// Validate the min/max configuration
		if (summaryMin > summaryMax || summaryMin < 0)
		{
			throw new RuntimeException(ExceptionUtil
			    .getMessage("error.config-min-max-field-lengths")
			    + " summaryFields");
		}

		if (titleMin > titleMax || titleMin < 0)
		{
			throw new RuntimeException(ExceptionUtil
			    .getMessage("error.config-min-max-field-lengths")
			    + " titleFields");
		}

		if (whatMin > whatMax || whatMin < 0)
		{
			throw new RuntimeException(ExceptionUtil
			    .getMessage("error.config-min-max-field-lengths")
			    + " whatFields");
		}

		if (whereMin > whereMax || whereMin < 0)
		{
			throw new RuntimeException(ExceptionUtil
			    .getMessage("error.config-min-max-field-lengths")
			    + " whereFields");
		}

		if (whenMin > whenMax || whenMin < 0)
		{
			throw new RuntimeException(ExceptionUtil
			    .getMessage("error.config-min-max-field-lengths")
			    + " whenFields");
		}

		if (whoMin > whoMax || whoMin < 0)
		{
			throw new RuntimeException(ExceptionUtil
			    .getMessage("error.config-min-max-field-lengths")
			    + " whoFields");
		}

		fieldsMinMaxValidated = true;
	}

	/**
	 * @param theSummaryMax
	 *            the summaryMax to set
	 */
	public void setSummaryMax(int theSummaryMax)
	{
		// The limits can be changed through these setters at any time, but
		// validateFieldsMinMaxConfig does not run again once it has passed.
		summaryMax = theSummaryMax;
	}

	/**
	 * @return the summaryMax
	 */
	public int getSummaryMax()
	{
		return summaryMax;
	}

	/**
	 * @param theSummaryMin
	 *            the summaryMin to set
	 */
	public void setSummaryMin(int theSummaryMin)
	{
		summaryMin = theSummaryMin;
	}

	/**
	 * @return the summaryMin
	 */
	public int getSummaryMin()
	{
		return summaryMin;
	}

	/**
	 * @param theTitleMax
	 *            the titleMax to set
	 */
	public void setTitleMax(int theTitleMax)
	{
		titleMax = theTitleMax;
	}

	/**
	 * @return the titleMax
	 */
	public int getTitleMax()
	{
		return titleMax;
	}

	/**
	 * @param theTitleMin
	 *            the titleMin to set
	 */
	public void setTitleMin(int theTitleMin)
	{
		titleMin = theTitleMin;
	}

	/**
	 * @return the titleMin
	 */
	public int getTitleMin()
	{
		return titleMin;
	}

	/**
	 * @param theWhatMax
	 *            the whatMax to set
	 */
	public void setWhatMax(int theWhatMax)
	{
		whatMax = theWhatMax;
	}

	/**
	 * @return the whatMax
	 */
	public int getWhatMax()
	{
		return whatMax;
	}

	/**
	 * @param theWhatMin
	 *            the whatMin to set
	 */
	public void setWhatMin(int theWhatMin)
	{
		whatMin = theWhatMin;
	}

	/**
	 * @return the whatMin
	 */
	public int getWhatMin()
	{
		return whatMin;
	}

	/**
	 * @param theWhenMax
	 *            the whenMax to set
	 */
	public void setWhenMax(int theWhenMax)
	{
		whenMax = theWhenMax;
	}

	/**
	 * @return the whenMax
	 */
	public int getWhenMax()
	{
		return whenMax;
	}

	/**
	 * @param theWhenMin
	 *            the whenMin to set
	 */
	public void setWhenMin(int theWhenMin)
	{
		whenMin = theWhenMin;
	}

	/**
	 * @return the whenMin
	 */
	public int getWhenMin()
	{
		return whenMin;
	}

	/**
	 * @param theWhereMax
	 *            the whereMax to set
	 */
	public void setWhereMax(int theWhereMax)
	{
		whereMax = theWhereMax;
	}

	/**
	 * @return the whereMax
	 */
	public int getWhereMax()
	{
		return whereMax;
	}

	/**
	 * @param theWhereMin
	 *            the whereMin to set
	 */
	public void setWhereMin(int theWhereMin)
	{
		whereMin = theWhereMin;
	}

	/**
	 * @return the whereMin
	 */
	public int getWhereMin()
	{
		return whereMin;
	}

	/**
	 * @param theWhoMax
	 *            the whoMax to set
	 */
	public void setWhoMax(int theWhoMax)
	{
		whoMax = theWhoMax;
	}

	/**
	 * @return the whoMax
	 */
	public int getWhoMax()
	{
		return whoMax;
	}

	/**
	 * @param theWhoMin
	 *            the whoMin to set
	 */
	public void setWhoMin(int theWhoMin)
	{
		whoMin = theWhoMin;
	}

	/**
	 * @return the whoMin
	 */
	public int getWhoMin()
	{
		return whoMin;
	}
}

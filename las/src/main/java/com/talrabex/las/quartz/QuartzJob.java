package com.talrabex.las.quartz;

import org.quartz.Job;

/** A job that the LAS Quartz scheduler runs. */
public interface QuartzJob extends Job {
}

/*
 * Ties the resource-discovery task type to the shared job base: each createTask call gives a new
 * ResourceDiscovery, and getClassName names that class.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.ResourceDiscovery;

/** Runs "resource-discovery" tasks: crawls an IIIF change-discovery stream. */
public class ResourceDiscoveryJob extends AbstractIiifQuartzJob {

	@Override
	public IiifTask createTask() {
		return new ResourceDiscovery();
	}

	@Override
	public String getClassName() {
		return "ResourceDiscovery";
	}
}

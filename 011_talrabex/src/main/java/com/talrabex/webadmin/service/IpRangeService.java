/*
 * Contract for adding, editing, deleting, fetching by Integer id and listing IP ranges, unpaged or
 * by offset and result size.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.IpRange;

import java.util.List;

public interface IpRangeService {

	public abstract void editIpRange(IpRange ipRange);

	public abstract List<IpRange> listIpRanges();

	public abstract List<IpRange> listIpRanges(Integer offset, Integer resultSize);

	public abstract IpRange getIpRange(Integer id);

	public abstract void addIpRange(IpRange ipRange);

	public abstract void deleteIpRange(IpRange ipRange);

}

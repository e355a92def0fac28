/*
 * Reads IIIF task rows through Hibernate, either as plain pages or as a filtered, sorted list.
 * Both queries select AbstractIiifTask, so rows of any mapped subclass come back. Both run on
 * DBUtil's current session and neither opens a transaction.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.ResourceDiscovery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.QueryException;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class HibernateIiifTaskDAO extends HibernateDAO<IiifTask, Long> implements IiifTaskDAO {
	protected final Log logger = LogFactory.getLog(getClass());

	public HibernateIiifTaskDAO() {
		super(IiifTask.class);
	}

	/**
	 * startIndex is the zero-based offset and fetchSize is also the page length, so 20 and 10 give
	 * at most rows 21 to 30. No order is set, so the database decides which rows land on a page.
	 */
	public List<IiifTask> findAll(int startIndex, int fetchSize) {
		Session session = DBUtil.getCurrentSession();
		CriteriaBuilder cb = session.getCriteriaBuilder();
		CriteriaQuery<IiifTask> criteria = cb.createQuery(IiifTask.class);
		criteria.select(criteria.from(AbstractIiifTask.class));

		Query<IiifTask> query = session.createQuery(criteria);
		query.setFirstResult(startIndex);
		query.setFetchSize(fetchSize);
		query.setMaxResults(fetchSize);

		return query.list();
	}

	public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult, Long taskId,
	        String taskName, String uri, boolean isOnlyActive, String sortProperty, boolean isAscendingOrder)
	        throws IiifException {

		logger.debug("getScheduledTaskList(...)");
		Session session = DBUtil.getCurrentSession();

		if (sortProperty == null) {
			sortProperty = "id";
		}

		// Check invalid sort property
		Set<String> sortProperties = new HashSet<String>();
		// The allowed names are the mapped attributes of the base task and both subclasses, so a
		// field found only on a subclass passes too.
		for (Class<?> taskClass : new Class[] { AbstractIiifTask.class, IiifCollectionImport.class,
		        ResourceDiscovery.class }) {
			for (Attribute<?, ?> attribute : session.getSessionFactory().getMetamodel().entity(taskClass)
			        .getAttributes()) {
				sortProperties.add(attribute.getName());
			}
		}
		// The sort name is concatenated straight into the HQL text, so only names found in the
		// metamodel get that far.
		if (!sortProperties.contains(sortProperty)) {
			throw new QueryException("could not resolve property: " + sortProperty + " of: "
			        + IiifTask.class.getName());
		}

		// The always-true 1 = 1 lets each optional filter below begin with and.
		String hql = "from AbstractIiifTask t where 1 = 1";

		if (taskId != null) {
			hql += " and t.id = :taskId";
		}

		if (taskName != null) {
			hql += " and t.name = :taskName";
		}
		if (uri != null) {
			hql += " and t.uri = :uri";
		}

		if (isOnlyActive) {
			hql += " and t.status <> :deleted";
		}
		// Example: taskName "a", a null sortProperty and descending order give from
		// AbstractIiifTask t where 1 = 1 and t.name = :taskName order by t.id desc.
		hql += " order by t." + sortProperty + (isAscendingOrder ? " asc" : " desc");

		Query<IiifTask> query = session.createQuery(hql, IiifTask.class);

		// Each value is bound under the same check that added its clause. The two sets of checks
		// must match, or Hibernate rejects the query.
		if (taskId != null) {
			query.setParameter("taskId", taskId);
		}

		if (taskName != null) {
			query.setParameter("taskName", taskName);
		}

		if (uri != null) {
			query.setParameter("uri", uri);
		}

		if (isOnlyActive) {
			query.setParameter("deleted", "deleted");
		}

		// A null bound stays unset, so passing both as null returns every match.
		if (firstResult != null) {
			query.setFirstResult(firstResult);
		}

		if (maxResult != null) {
			query.setMaxResults(maxResult);
		}

		return query.list();
	}

}

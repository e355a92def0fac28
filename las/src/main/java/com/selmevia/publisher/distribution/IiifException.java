package com.selmevia.publisher.distribution;

/**
 * A failure of an IIIF task or of its bookkeeping. Unchecked: the query service calls the task
 * DAO, which declares it, inside a block that catches only HibernateException.
 */
public class IiifException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IiifException(String message) {
		super(message);
	}

	public IiifException(Throwable cause) {
		super(cause);
	}

	public IiifException(String message, Throwable cause) {
		super(message, cause);
	}
}

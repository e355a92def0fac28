/*
 * Declares a subclass of SolrObject that adds no members of its own.
 */
package com.selmevia.publisher.domain;

import com.selmevia.publisher.common.domain.SolrObject;

public class Commit extends SolrObject{


}

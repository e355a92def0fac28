package com.selmevia.publisher.common.domain;

import javax.xml.bind.annotation.XmlRootElement;

/** The body of a commit of the exported media records (LunaMediaCollectionExporter.commit). */
@XmlRootElement(name = "commitRequest")
public class CommitRequest {
}

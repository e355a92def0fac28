package com.selmevia.publisher.common.domain;

import javax.xml.bind.annotation.XmlRootElement;

/** Asks the library to commit the media records it was sent (LunaMediaCollectionExporter.commit). */
@XmlRootElement(name = "commitRequest")
public class CommitRequest {
}

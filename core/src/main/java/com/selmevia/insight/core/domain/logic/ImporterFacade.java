package com.selmevia.insight.core.domain.logic;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Media;

import java.util.List;

/** Imports media, with their collection and its fields, into the media database. */
public interface ImporterFacade {
	public ActionResponse saveMedia(List<Media> media);
}

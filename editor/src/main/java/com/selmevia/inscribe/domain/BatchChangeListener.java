package com.selmevia.inscribe.domain;

import java.util.List;

import com.selmevia.insight.core.domain.User;

/** Told when a media batch has changed (e.g. new media added). */
public interface BatchChangeListener {

    void onBatchChanged(MediaBatch batch, User user, List<String> sortFields, boolean isSuperAdmin);
}

package com.selmevia.inscribe.util;

import java.util.Comparator;
import java.util.List;

import com.selmevia.inscribe.domain.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** Sorts collections by name, ignoring case; collections without a name come last. */
    public static void sortCollectionByName(List<Collection> collections) {
        collections.sort(Comparator.comparing(Collection::getCollectionName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
    }
}

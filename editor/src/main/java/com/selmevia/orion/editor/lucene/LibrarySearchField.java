package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The library's own search parameters ("q_library_<name>=<value>" in a query, "q_library_<name>:<value>"
 * once the query is split into clauses) and the index fields of a record they stand for.
 */
public enum LibrarySearchField {
    batch(SearchDAO.INTERNAL._RECORD_BATCHID),
    status(SearchDAO.INTERNAL._STATUS),
    commit(SearchDAO.INTERNAL._COMMIT),
    createdBy(SearchDAO.INTERNAL._RECORD_CREATED_BY),
    modifiedBy(SearchDAO.INTERNAL._RECORD_MODIFIED_BY);

    public static final String PREFIX = "q_library_";

    private final SearchDAO.INTERNAL internalField;

    LibrarySearchField(SearchDAO.INTERNAL internalField) {
        this.internalField = internalField;
    }

    private static LibrarySearchField of(String clause) {
        String c = clause == null ? "" : clause.trim();
        if (!c.startsWith(PREFIX) || c.indexOf(':') < 0) return null;
        try {
            return valueOf(c.substring(PREFIX.length(), c.indexOf(':')));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isValidSearchField(String clause) {
        return of(clause) != null;
    }

    /** The clause on the index field ("ln_STATUS:draft AND "), its operator kept; null for no value. */
    public static String getInternalSearchClause(String clause) {
        LibrarySearchField f = of(clause);
        if (f == null) return null;
        String rest = clause.substring(clause.indexOf(':') + 1);
        if (rest.trim().isEmpty()) return null;
        return f.internalField.toString() + ":" + rest;
    }

    /** Drops the empty clauses and the library clauses that repeat an earlier one's field. */
    public static void cleanRedundantSearchTerms(List<String> clauses) {
        Set<LibrarySearchField> seen = new HashSet<LibrarySearchField>();
        for (Iterator<String> it = clauses.iterator(); it.hasNext();) {
            String c = it.next();
            LibrarySearchField f = of(c);
            if (c == null || c.trim().isEmpty() || (f != null && !seen.add(f))) {
                it.remove();
            }
        }
    }
}

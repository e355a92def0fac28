package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A restriction run over the media a query finds in one collection (`restriction_action`):
 * the restriction option to apply, the users still permitted, and its status
 * (0 = waiting, 1 = done, 2 = failed).
 */
public class RestrictionAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String query;
    private String collectionId;
    private long userId;
    private int status;
    private String searchType;
    private int pageSize;
    private int offset;
    private String option;
    private List<String> permittedUserList = new ArrayList<String>();
    private String modificationName;
    private String description;

    public RestrictionAction() {
    }

    public RestrictionAction(String query, String collectionId, long userId) {
        this.query = query;
        this.collectionId = collectionId;
        this.userId = userId;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getSearchType() { return searchType; }
    public void setSearchType(String searchType) { this.searchType = searchType; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }
    public String getOption() { return option; }
    public void setOption(String option) { this.option = option; }
    public List<String> getPermittedUserList() { return permittedUserList; }
    public void setPermittedUserList(List<String> permittedUserList) { this.permittedUserList = permittedUserList; }
    public String getModificationName() { return modificationName; }
    public void setModificationName(String modificationName) { this.modificationName = modificationName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}

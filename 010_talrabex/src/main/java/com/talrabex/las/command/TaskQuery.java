/*
 * Carries the criteria for looking up tasks: paging start and size, an optional task id or name,
 * an active-only flag, and a sort property with its direction. The boxed and String fields stay
 * null until set. onlyActive and ascendingOrder start as true, so an untouched query asks for
 * active tasks in ascending order.
 */
package com.talrabex.las.command;

public class TaskQuery {

    /**
     * Boxed Integers, so null marks a paging bound as unset, unlike zero.
     */
    protected Integer firstResult = null;
    protected Integer maxResult = null;
    protected Long taskId = null;
    protected String taskName = null;
    /**
     * Defaults to true, so inactive tasks are included only after setOnlyActive(false).
     */
    protected boolean onlyActive = true;
    protected String sortProperty = null;
    protected boolean ascendingOrder = true;


    public TaskQuery() {
    }

    public void setFirstResult(Integer first) {
        firstResult = first;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public void setMaxResult(Integer max) {
        maxResult = max;
    }

    public Integer getMaxResult() {
        return maxResult;
    }

    public void setTaskId(Long id) {
        taskId = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setOnlyActive(boolean onlyActive) {
        this.onlyActive = onlyActive;
    }

    public boolean isOnlyActive() {
        return onlyActive;
    }

    public void setSortProperty(String sortProperty) {
        this.sortProperty = sortProperty;
    }

    public String getSortProperty() {
        return sortProperty;
    }

    public void setAscendingOrder(boolean ascendingOrder) {
        this.ascendingOrder = ascendingOrder;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    public void setTaskName(String name) {
        taskName = name;
    }

    public String getTaskName() {
        return taskName;
    }
}

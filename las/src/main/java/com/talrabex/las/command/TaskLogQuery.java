package com.talrabex.las.command;

/**
 * Query options for task logs, in the shape of TaskQuery: a null bound is unset; by default the
 * logs come in ascending order with no sort property.
 */
public class TaskLogQuery {
    protected Integer firstResult = null;
    protected Integer maxResult = null;
    protected Long taskLogId = null;
    protected Long taskId = null;
    protected String sortProperty = null;
    protected boolean ascendingOrder = true;

    public TaskLogQuery() {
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

    public void setTaskLogId(Long id) {
        taskLogId = id;
    }

    public Long getTaskLogId() {
        return taskLogId;
    }

    public void setTaskId(Long id) {
        taskId = id;
    }

    public Long getTaskId() {
        return taskId;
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
}

package com.selmevia.orion.editor.jobs;

import com.selmevia.orion.editor.controllers.ControllerHelper;
import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Replaces a value in a field of the records that a query finds (the find-and-replace form:
 * ff the field, fv the value to find, rv its replacement, q the query; without q the records
 * whose field holds the value).
 */
public class FindAndReplaceTask extends GenericTask {

    private String findField;
    private String findValue;
    private String repValue;
    private String query;

    public void populateFromRequest(HttpServletRequest request) {
        findField = request.getParameter(ControllerHelper.params.FINDFIELD.toString());
        findValue = request.getParameter(ControllerHelper.params.FINDVAL.toString());
        repValue = request.getParameter(ControllerHelper.params.REPVAL.toString());
        query = request.getParameter(ControllerHelper.params.QUERY.toString());
        if (StringUtils.isBlank(query) && StringUtils.isNotBlank(findField) && StringUtils.isNotBlank(findValue)) {
            query = findField + ":\"" + findValue.replace("\"", "\\\"") + "\"";
        }
    }

    /** A field, a value to find and a replacement (which may be empty) are given. */
    public boolean isValid() {
        return StringUtils.isNotBlank(findField) && StringUtils.isNotEmpty(findValue) && repValue != null;
    }

    @Override
    public void execute(LogObject log) throws Exception {
        inscribe.findAndReplace(schema, type, entityName, query, findField, findValue, repValue,
                Editor.replaceMode.VALUE, user, log);
    }
}

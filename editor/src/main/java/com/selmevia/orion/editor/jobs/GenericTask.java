package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

/**
 * A job the editor runs in the background for a user on a collection (find and replace, data
 * import); ControllerHelper.populateTask fills it from the request.
 */
public abstract class GenericTask {

    protected LunaCollectionId lunaCollectionId;
    protected User user;
    protected Template.entityType type;
    protected Schema schema;
    protected Editor inscribe;
    protected String entityName;

    /** Does the work, writing its progress to the log. */
    public abstract void execute(LogObject log) throws Exception;

    public LunaCollectionId getLunaCollectionId() { return lunaCollectionId; }
    public void setLunaCollectionId(LunaCollectionId lunaCollectionId) { this.lunaCollectionId = lunaCollectionId; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Template.entityType getType() { return type; }
    public void setType(Template.entityType type) { this.type = type; }
    public Schema getSchema() { return schema; }
    public void setSchema(Schema schema) { this.schema = schema; }
    public Editor getInscribe() { return inscribe; }
    public void setInscribe(Editor inscribe) { this.inscribe = inscribe; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}

/*
 * Spring MVC controller that lists, creates, copies, edits and deletes templates and offers
 * collection templates, guarded by Shiro permission checks on the current subject. Page handlers
 * return the configured view or a redirect. The JSON endpoints read templates through the Editor
 * and write the XML documents when its repository is a FileRepository. Editing turns the client's
 * JSON back into template XML, keeps the original creator and creation date, and rejects duplicate
 * entity or field names before writing. The Editor and view are injected through setters, and
 * setInscribe also builds the ControllerHelper, so the Editor must be set before the helper
 * exists.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.util.XmlUtil;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SchemaEditor {

    /**
     * Source of template names, templates, collections and the repository; injected by
     * setInscribe.
     */
    protected Editor inscribe;

    /**
     * View name shared by every page handler, taken from the schemaEditor.view property.
     */
    protected String view;
    /**
     * Built from inscribe in setInscribe and null until then.
     */
    protected ControllerHelper controllerHelper = null;

    private static final Logger log = Logger.getLogger(SchemaEditor.class);

    @RequestMapping(value = "/template/templates", method = RequestMethod.GET)
    protected ModelAndView handleTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView m = new ModelAndView(view);

        Set<String> templateList = inscribe.listTemplateNames();

        // With no templates at all the user is sent to the list-all page, before any permission
        // check.
        if (templateList.isEmpty()) {
            return new ModelAndView("redirect:" + "/e/template/all");
        } else {

            final Subject subject = SecurityUtils.getSubject();

            if (!subject.isPermitted(PermissionManager.getLunaTemplateManager())) {
                return new ModelAndView("redirect:" + request.getScheme() + "://" + request.getServerName()
                        + ((request.getServerPort() == 80) ? "" : ":" + request.getServerPort()));
            }

            // Picks the first non-empty name in the set's iteration order; if every name is empty,
            // the redirect ends in "/e/template/" with no name.
            Iterator<String> it = templateList.iterator();
            String firstTemplate = "";

            while (it.hasNext()) {
                firstTemplate = it.next();
                if (!firstTemplate.isEmpty()) {
                    break;
                } else {
                    firstTemplate = "";
                }
            }

            return new ModelAndView("redirect:" + "/e/template/" + firstTemplate);
        }
    }

    @RequestMapping(value = "/template/{templateName}", method = RequestMethod.GET)
    protected ModelAndView handleTemplate(@PathVariable("templateName") String templateName,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        final Subject subject = SecurityUtils.getSubject();

        // This check redirects to the server root over http, whatever the request's scheme.
        if (!subject.isPermitted(PermissionManager.getLunaTemplateManager())) {
            return new ModelAndView("redirect:http://" + request.getServerName()
                    + ((request.getServerPort() == 80) ? "" : ":" + request.getServerPort()));
        }

        ModelAndView m = new ModelAndView(view);
        // The page gets the selected name and all template names, from which it builds its list.
        m.addObject("templateName", templateName);
        m.addObject("templates", inscribe.listTemplateNames());
        return m;
    }

    @RequestMapping(value = "/template/collectiontemplate/{lcid}", method = RequestMethod.GET)
    protected ModelAndView getCollectionTemplate(@PathVariable("lcid") String lcid, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ModelAndView m = new ModelAndView(view);

        List<String> collectionTemplateNames = new ArrayList<String>();
        List<Collection> collectionCache = inscribe.getCollectionCache();

        List<Collection> collectionList = null;
        final Subject subject = SecurityUtils.getSubject();

        // collectionList stays null when the cache is null or empty, and is then put into the
        // model as null.
        if (collectionCache != null && !collectionCache.isEmpty()) {
            Iterator<Collection> iter = collectionCache.iterator();
            collectionList = new ArrayList<Collection>();
            while (iter.hasNext()) {
                Collection col = iter.next();
                // The collection with id DEFAULT~0~0 is never offered, and other collections
                // appear only when the subject may edit them. Each kept collection is fetched
                // again by id rather than taken from the cache.
                if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
                    if (subject.isPermitted("edit:collection:" + col.getCollectionIdString())) {
                        collectionTemplateNames.add(col.getCollectionIdString());
                        collectionList.add(inscribe.getCollectionById(col.getCollectionIdString()));
                    }
                }
            }
        }
        m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);
        // Marks the page as showing collection templates, with the path's lcid as the selected
        // one.
        m.addObject("isCollectionTemplate", "true");
        m.addObject("templateName", lcid);
        m.addObject("templates", collectionTemplateNames);
        return m;
    }

    @RequestMapping(value = "/template/new/creation", method = RequestMethod.POST)
    protected ModelAndView addTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

        final Subject subject = SecurityUtils.getSubject();
        final Object username = subject.getPrincipal();

        // Without create:template the user is sent back to the templates page and nothing is
        // created.
        if (!subject.isPermitted("create:template")) {
            ModelAndView m = new ModelAndView("redirect:" + request.getServletPath() + "/template/templates");
            return m;
        }

        FileRepository fr = null;
        String templateName = request.getParameter("templateName");
        // The name is sanitized before the existence check and before it is used for writing and
        // in redirects.
        templateName = UrlUtils.sanitize(templateName);
        String sourceTemplateName = request.getParameter("sourceTemplateName");
        String templateDescription = request.getParameter("templateDescription");

        // check if the template name already exists!
        if (inscribe.getTemplate(templateName) != null) {
            // An existing name is not overwritten. The user goes back to the source template if
            // one was given, otherwise to the existing template.
            ModelAndView m = new ModelAndView("redirect:" + request.getServletPath() + "/template/"
                    + ((sourceTemplateName == null) ? templateName : sourceTemplateName));
            return m;
        }

        // Templates are written only when the repository is a FileRepository; with any other
        // repository nothing is created, but the redirect to the new name still happens.
        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            // Copy path: the source document is cloned so that setting the new description does
            // not change the source, then it is written under the new name. An unknown source
            // redirects to the templates page.
            if (sourceTemplateName != null && StringUtils.isNotBlank(sourceTemplateName)) {
                sourceTemplateName = UrlUtils.sanitize(sourceTemplateName);
                Template t = fr.getTemplate(sourceTemplateName);
                if (t == null)
                    return new ModelAndView("redirect:" + request.getServletPath() + "/template/templates");

                Document sourceTemplateDoc = (Document) t.getDocument().clone();
                CollectionTools.setTemplateDescription(sourceTemplateDoc, templateDescription);
                fr.writeTemplate(templateName, sourceTemplateDoc);
            } else {
                // Fresh path: a default template is loaded under the name with the description and
                // the current principal's name.
                Template t = fr.getTemplate(templateName);
                if (t != null)
                    return new ModelAndView("redirect:" + request.getServletPath() + "/template/" + templateName);
                // create a new default template
                fr.loadTemplate(templateName, templateDescription, username.toString());
            }
        }

        return new ModelAndView("redirect:" + request.getServletPath() + "/template/" + templateName);
    }

    @RequestMapping(value = "/template/delete", method = RequestMethod.POST)
    protected ModelAndView deleteTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

        FileRepository fr = null;
        String templateName = request.getParameter("templateName");
        // The delete name is sanitized before the lookup and the delete use it.
        templateName = UrlUtils.sanitize(templateName);

        final Subject subject = SecurityUtils.getSubject();

        // Checked before anything is deleted; without delete:template the user returns to the
        // templates page.
        if (!subject.isPermitted("delete:template")) {
            ModelAndView m = new ModelAndView("redirect:" + request.getServletPath() + "/template/templates");
            return m;
        }

        java.util.Collection<String> templateNames = inscribe.listTemplateNames();
        List<String> templateList = new ArrayList<String>(templateNames);
        String nextTemplate = "";
        // nextTemplate ends as the last name in iteration order that differs from the deleted one.
        // For example, deleting b from a set iterated as [a, b, c] gives c; with no other template
        // it stays empty.
        for (String tn : templateList) {
            if (!StringUtils.equals(templateName, tn)) {
                nextTemplate = tn;
            }
        }

        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            Template t;
            t = fr.getTemplate(templateName);
            // A missing template is not an error: the redirect goes to nextTemplate either way.
            if (t == null)
                return new ModelAndView("redirect:" + request.getServletPath() + "/template/" + nextTemplate);
            else
                fr.deleteTemplate(templateName);
        }

        return new ModelAndView("redirect:" + request.getServletPath() + "/template/" + nextTemplate);
    }

    @RequestMapping(value = "/template/json/{templateName}", method = RequestMethod.POST)
    protected @ResponseBody String editTemplate(@PathVariable("templateName") String templateName,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        final Subject subject = SecurityUtils.getSubject();
        final Object username = subject.getPrincipal();

        // Without edit:template the response is 403 and carries the stored template's JSON
        // unchanged.
        if (!subject.isPermitted("edit:template")) {
            response.setStatus(403);
            Template t = inscribe.getTemplate(templateName);
            return t.toJSON();
        }

        // Later lookups and the write all use the sanitized name.
        templateName = UrlUtils.sanitize(templateName);

        String data = request.getParameter("value");
        // The "value" parameter holds the template's entities as JSON.
        JSON json = JSONSerializer.toJSON(data);

        // convert the json to xml
        XMLSerializer xmlSerializer = new XMLSerializer();
        // Root "entities", element name "_e" for array items and type hints off, so the XML
        // carries no type attributes. The "_e" elements are renamed to "entity" further down.
        xmlSerializer.setRootName("entities");
        xmlSerializer.setElementName("_e");
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);
        String xml = xmlSerializer.write(json);
        Document updatedXml = DocumentHelper.parseText(xml);
        // The entities node is cloned out of the parsed document so it can be placed into a fresh
        // full template document.
        Node updatedEntities = (Node) updatedXml.selectSingleNode("//descendant-or-self::entities").clone();

        BaseXMLDoc.prettyPrintXML(updatedXml);

        // need to get the orig schemaCreatedDate and schemaCreator stuff before
        // you create the new doc
        Template oldTmpl = inscribe.getTemplate(templateName);
        // An unknown template gives 404 with an empty body, and nothing is written.
        if (oldTmpl == null) {
            response.setStatus(404);
            return null;
        }
        // Creator and creation date are read from the stored template before the new document
        // replaces it, so an edit keeps them while the modifier becomes the current principal.
        String savedCreator = CollectionTools.getCreator(oldTmpl.getDocument());
        String savedCreatedDate = CollectionTools.getCreatedDate(oldTmpl.getDocument());

        Document newTmplDoc = CollectionTools.getFullTemplateDoc((Element) updatedEntities);

        CollectionTools.setSchemaCreator(newTmplDoc, savedCreator);
        CollectionTools.setSchemaModBy(newTmplDoc, username.toString());
        CollectionTools.setSchemaCreatedDate(newTmplDoc, savedCreatedDate);

        BaseXMLDoc.prettyPrintXML(newTmplDoc);

        // Normalizes the entities element, then renames every "_e" to "entity", then orders the
        // elements; the name lists below are read from this result.
        XmlUtil.normalize((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        XmlUtil.renameElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"), "_e", "entity");
        XmlUtil.orderElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        
        List<String> entityList = XmlUtil.getEntityList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        List<String> fieldList = XmlUtil.getFieldList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        // Sets drop duplicates, so a set smaller than its list means some name appears twice, e.g.
        // entities [a, b, a] give a set of 2 against a list of 3.
        Set<String> entitySet = new HashSet<String>(entityList);
        Set<String> fieldSet = new HashSet<String>(fieldList);
                
        // Duplicate entity names, and then duplicate field names, are rejected with status 304 and
        // the stored template's JSON, leaving the file untouched.
        if (entitySet.size() < entityList.size()) {
        	response.setStatus(304);
            Template t = inscribe.getTemplate(templateName);
            return t.toJSON();
        }
        
        if (fieldSet.size() < fieldList.size()) {
        	response.setStatus(304);
            Template t = inscribe.getTemplate(templateName);
            return t.toJSON();
        }
               
        BaseXMLDoc.prettyPrintXML(newTmplDoc);

        FileRepository fr = null;

        // The returned JSON is read back from the Editor after the write.
        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            fr.writeTemplate(templateName, newTmplDoc);
        }

        Template t = inscribe.getTemplate(templateName);
        return t.toJSON();
    }

    @RequestMapping(value = "/template/all", method = RequestMethod.GET)
    protected ModelAndView handleListAllTemplates(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ModelAndView m = new ModelAndView(view);
        m.addObject("templates", inscribe.listTemplateNames());
        return m;
    }

    @RequestMapping(value = "/template/json/{templateName}", method = RequestMethod.GET)
    protected @ResponseBody String getTemplate(@PathVariable("templateName") String templateName,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        Template t = inscribe.getTemplate(templateName);
        // Unknown names give 404 with an empty body.
        if (t == null) {
            response.setStatus(404);
            return null;
        }
        return t.toJSON();
    }

    @RequestMapping(value = "/template/json/existing/{templateName}", method = RequestMethod.GET)
    protected @ResponseBody JSONObject templateExists(@PathVariable("templateName") String templateName,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        Template t = inscribe.getTemplate(templateName);

        // Checks run in this order: a blank name gives 400, an existing template gives 302,
        // otherwise the name must start with a non-digit. For example, "t1" gives 200 with no
        // body, while "1t" gives 406.
        if (templateName == null || templateName.isEmpty()) {
            response.setStatus(400);
            JSONObject ret = new JSONObject();
            ret.accumulate("error",
                    WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_NAME_BLANK, request));
            return ret;
        } else if (t != null) {
            response.setStatus(302);
            JSONObject ret = new JSONObject();
            ret.accumulate("error",
                    WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_EXISTS, request));
            return ret;
        } else {
            if (templateName.matches("\\D" + "(.)*")) {
                response.setStatus(200);
                return null;
            } else {
                response.setStatus(406);
                JSONObject ret = new JSONObject();
                ret.accumulate("error",
                        WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_NAME_NUMERIC, request));
                return ret;
            }
        }
    }

    /**
     * Injected as the bean named inscribe; also rebuilds controllerHelper around the new Editor.
     */
    @javax.annotation.Resource(name = "inscribe")
    public void setInscribe(Editor editor) {
        inscribe = editor;
        controllerHelper = new ControllerHelper(this.inscribe);
    }

    /**
     * Filled from the schemaEditor.view placeholder and used as the view name of every page
     * handler.
     */
    @org.springframework.beans.factory.annotation.Value("${schemaEditor.view}")
    public void setView(String view) {
        this.view = view;
    }
}

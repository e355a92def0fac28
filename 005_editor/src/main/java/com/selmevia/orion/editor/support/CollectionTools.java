package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;



/**
 * Static helpers that build and read collection-schema and template XML, hash text, files and
 * documents, format UTC dates and pick free collection ids.
 */
public class CollectionTools
{
    /**
     * Collection ids are three parts joined by this separator, institution~collection~unique;
     * getNextAvailableLunaCollectionId builds the same form with a literal "~".
     */
    public final static String TRIPLET_SEPARATOR = "~";
    /**
     * These names match the element names that the getters and setSchema methods look up by XPath.
     */
    public static final String CREATED_DATE = "createdDate";
    public static final String CREATOR = "creator";
    public static final String LAST_MOD_DATE = "lastModDate";
    public static final String LAST_MOD_BY = "lastModBy";
    public static final String VERSION = "version";

    public static final String CREATED_DATE_DISPLAY = "Created Date";
    public static final String CREATOR_DISPLAY = "Creator";
    public static final String LAST_MOD_DATE_DISPLAY = "Last Modified Date";
    public static final String LAST_MOD_BY_DISPLAY = "Last Modified By";
    public static final String VERSION_DISPLAY = "Version";

    /**
     * The prefix test ignores case and checks only the type text, not the dash, so any id
     * beginning with the type text is returned unchanged. Otherwise the result is type text + "-"
     * + id, e.g. 42 becomes T-42.
     */
    public static String constructId(Template.entityType type, String id)
    {
        if (id.toUpperCase().startsWith(type.toString().toUpperCase())) return id;
        return type.toString() + "-" + id;
    }

    /**
     * Returns null if either part is null or empty, so callers never get a dangling dash.
     */
    public static String constructLunaMediaId(String recordId, String mediaId)
    {
        if (StringUtils.isEmpty(recordId) || StringUtils.isEmpty(mediaId)) return null;
        return Template.entityType.InscribeMedia.toString() + "-" + recordId + "-" + mediaId;
    }

    /**
     * Remove any entityType prefixes from id
     * @param type
     * @param id
     * @return
     */
    public static String stripType(Template.entityType type, String id)
    {
        // The test ignores case but replace() is case-sensitive and removes every occurrence of
        // type + "-", not only the leading one.
        if (id.toUpperCase().startsWith(type.toString().toUpperCase()))
        {
            return id.replace(type.toString() + "-", "");
        }
        return id;
    }

    /**
     * Replaces the description of the first entity under entities. A null document or an empty
     * description leaves the document as it is.
     */
    @SuppressWarnings("unchecked")
    public static void setTemplateDescription(Document d, String description)
    {
        //require basic structure
        if (d == null || StringUtils.isEmpty(description)) return;

        //delete old description
        Element entity = (Element)d.selectSingleNode("//descendant-or-self::entities/entity");
        List<Element> elements = (List)entity.elements();
        Element desc = (Element)entity.selectSingleNode("//descendant-or-self::description");
        if (desc != null)
        {
            entity.remove(desc);
        }

        //insert new description
        Element newDesc = new DefaultElement("description");
        // Text is XML-escaped before storing, the same way createNewTemplate stores display_name
        // and description.
        newDesc.setText(description == null ? "" : StringEscapeUtils.escapeXml(description));
        entity = (Element)d.selectSingleNode("//descendant-or-self::entities/entity");
        elements = (List)entity.elements();
        // elements() is the element's live child list, so this inserts in place. Index 1 puts
        // description second, after display_name in a template from createNewTemplate. The entity
        // needs at least one child element or this throws IndexOutOfBoundsException.
        elements.add(1, newDesc);
    }

    /**
     * With a null saved date, the current UTC time is written instead.
     */
    @SuppressWarnings("unchecked")
    public static void setSchemaCreatedDate(Document d, String savedCreatedDate)
    {
        //require basic structure
        if (d == null) return;

        //delete old date
        Element createdDate = (Element)d.selectSingleNode("//descendant-or-self::createdDate");
        if (createdDate != null)
        {
            // The old node is detached before inserting, so the insert index counts the children
            // without it.
            createdDate.detach();
        }

        //insert new date
        Element root = d.getRootElement();
        List<Element> elements = (List)root.elements();
        createdDate = new DefaultElement("createdDate");
        createdDate.setText((savedCreatedDate == null ? formatDate() : savedCreatedDate));
        // Index 2 is the createdDate slot in createNewTemplate's order: version, creator,
        // createdDate, lastModBy, lastModDate. The root needs at least two child elements.
        elements.add(2, createdDate);
    }

    @SuppressWarnings("unchecked")
    public static void setSchemaCreator(Document d, String username)
    {
        //require basic structure
        if (d == null || StringUtils.isEmpty(username)) return;

        Element creator = (Element)d.selectSingleNode("//descendant-or-self::creator");
        if (creator != null)
        {
            creator.detach();
        }

        Element root = d.getRootElement();
        List<Element> elements = (List)root.elements();
        creator = new DefaultElement("creator");
        creator.setText(username.toString());
        // Index 1 is the creator slot after version in createNewTemplate's layout. The root needs
        // at least one child element.
        elements.add(1, creator);
    }

    @SuppressWarnings("unchecked")
    public static void setSchemaModBy(Document d, String username)
    {
        //require basic structure
        if (d == null || StringUtils.isEmpty(username)) return;

        Element creator = (Element)d.selectSingleNode("//descendant-or-self::lastModBy");
        if (creator != null)
        {
            creator.detach();
        }

        Element root = d.getRootElement();
        List<Element> elements = (List)root.elements();
        creator = new DefaultElement("lastModBy");
        creator.setText(username.toString());
        // Index 3 is the lastModBy slot in createNewTemplate's layout. The root needs at least
        // three child elements.
        elements.add(3, creator);
    }

    /**
     * Child order is id, createdDate, lastModDate, version, collectionInfo, entities. The two
     * dates come from separate clock reads, so they can differ by a second.
     */
    public static Document createNewSchema(LunaCollectionId lunaCollectionId) {

        DocumentFactory documentFactory = new DocumentFactory();
        Namespace ns = documentFactory.createNamespace("p", "http://www.vendor.example/xsd");
        Element root = documentFactory.createElement( QName.get("collection", ns));

        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
                "http://www.vendor.example/xsd http://www.vendor.example/xsd/catalog-template-1.0.xsd");

        // create id element in root with value as lunaCollectionId
        // and append to root
        root.addElement("id").setText(lunaCollectionId.toString());

        // create createdDate element and set value as
        // current date and time in UTC
        // and append to the root
        root.addElement("createdDate").setText(formatDate());

        // create lastModDate element and set value as
        // current date and time in UTC
        // and append to the root
        root.addElement("lastModDate").setText(formatDate());

        // create version element with 1
        // and append to root
        root.addElement("version").setText("1");

        // create collectionInfo element in root
        // with inside makeup of id, collectionID, institutionID, etc
        // and append to root
        Element collectionInfo = DocumentHelper.createElement("collectionInfo");
        collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
        collectionInfo.addElement("collectionId").setText(lunaCollectionId.getCollectionId());
        collectionInfo.addElement("institutionId").setText(lunaCollectionId.getInstitutionId());
        root.add(collectionInfo);

        root.addElement("entities");

        // UTF-8 is declared for later serialization of the document.
        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");



        return d;
    }


    /**
     * Builds an HTML fragment with one bold label and value per non-blank metadata item, in the
     * order creator, created date, modified by, modified date, version.
     */
    public static String getXmlInfo(Document d)
    {
        String toReturn = "<div style='text-align:left;'>";

        //Creator
        if (StringUtils.isNotBlank(getCreator(d)))
        {
            toReturn += "<b>" + CREATOR_DISPLAY + ":</b><br/>" + StringEscapeUtils.escapeHtml(getCreator(d));
        }

        //Created Date
        if (StringUtils.isNotBlank(getCreatedDate(d)))
        {
            // toReturn already holds the opening div, so this test is always true and a line break
            // always comes before this block.
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>" + CREATED_DATE_DISPLAY + ":</b><br/>" + getCreatedDate(d);
        }

        //last Mod By
        if (StringUtils.isNotBlank(getLastModBy(d)))
        {
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>" + LAST_MOD_BY_DISPLAY + ":</b><br/>" + StringEscapeUtils.escapeHtml(getLastModBy(d));
        }

        //last Mod date
        if (StringUtils.isNotBlank(getLastModDate(d)))
        {
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>" + LAST_MOD_DATE_DISPLAY + ":</b><br/>" + getLastModDate(d);
        }

        //Version
        if (StringUtils.isNotBlank(getVersion(d)))
        {
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>" + VERSION_DISPLAY + ":</b><br/>" + getVersion(d);
        }

        toReturn += "</div>";
        return toReturn;
    }

    /**
     * These getters return the text of the first element with that name anywhere in the document,
     * or "" when none exists. A null document throws.
     */
    public static String getCreatedDate(Document d)
    {
        Element e = (Element)d.selectSingleNode("//descendant-or-self::createdDate");
        return (e == null ? "" : e.getText());
    }

    public static String getCreator(Document d)
    {
        Element e = (Element)d.selectSingleNode("//descendant-or-self::creator");
        return (e == null ? "" : e.getText());
    }

    public static String getLastModDate(Document d)
    {
        Element e = (Element)d.selectSingleNode("//descendant-or-self::lastModDate");
        return (e == null ? "" : e.getText());
    }

    public static String getLastModBy(Document d)
    {
        Element e = (Element)d.selectSingleNode("//descendant-or-self::lastModBy");
        return (e == null ? "" : e.getText());
    }

    public static String getVersion(Document d)
    {
        Element e = (Element)d.selectSingleNode("//descendant-or-self::version");
        return (e == null ? "" : e.getText());
    }

    /**
     * Child order is version, creator, createdDate, lastModBy, lastModDate, entities; the
     * setSchema methods insert at indexes matching this order.
     */
    public static Document createNewTemplate(String templateName, String templateDescription, String username)
    {
        DocumentFactory documentFactory = new DocumentFactory();
        Namespace ns = documentFactory.createNamespace("p", "http://www.vendor.example/xsd");
        Element root = documentFactory.createElement( QName.get("template", ns));

        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
                "http://www.vendor.example/xsd http://www.vendor.example/xsd/catalog-template-1.0.xsd");

        // create version element with 1
        // and append to root
        root.addElement("version").setText("1");

        // create useful element in root
        // with inside makeup of creator and date
        // and append to root
        root.addElement("creator").setText(username);
        root.addElement("createdDate").setText(formatDate());
        root.addElement("lastModBy").setText(username);
        root.addElement("lastModDate").setText(formatDate());

        /////first entity and its containing elements&attributes//////////////////////////////
        //generate entities element to go in template
        Element entities = DocumentHelper.createElement("entities");
        //generate entity element to go in entities
        Element entity = DocumentHelper.createElement("entity");

        entity.addAttribute("eType", Template.entityType.Record.toString());
        // The name attribute holds the cleaned name, while display_name keeps the original text,
        // XML-escaped.
        entity.addAttribute("name", Template.cleanName(templateName));
        entity.addElement("display_name").setText(StringEscapeUtils.escapeXml(templateName));
        entity.addElement("is_primary").setText("true");
        entity.addElement("description").setText(templateDescription == null ? "" : StringEscapeUtils.escapeXml(templateDescription));

        //Default filename field for every new template
        Element field = DocumentHelper.createElement("field");
        field.addAttribute("fType", Template.fieldType.STRING.toString());
        field.addAttribute("name", "filename");
        field.addAttribute("order", "1");
        field.addElement("display").setText("true");
        field.addElement("display_name").setText("Filename");
        field.addElement("is_required").setText("false");
        field.addElement("searchable").setText("true");
        field.addElement("sortable").setText("true");
        field.addElement("text_box_type").setText(Template.textBoxType.SINGLE.toString());
        //add to entity
        entity.add(field);
        //add to entities
        entities.add(entity);
        //add to root
        root.add(entities);

        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");

        return d;
    }

    /**
     * Wraps the given entities in a fresh template root with version 1 and new UTC dates, but no
     * creator or lastModBy. dom4j rejects adding a node that already has a parent, so entities
     * must be detached first.
     */
    public static Document getFullTemplateDoc(Element entities)
    {
        DocumentFactory documentFactory = new DocumentFactory();
        Namespace ns = documentFactory.createNamespace("p", "http://www.vendor.example/xsd");
        Element root = documentFactory.createElement( QName.get("template", ns));
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
                "http://www.vendor.example/xsd http://www.vendor.example/xsd/catalog-template-1.0.xsd");

        // create version element with 1
        // and append to root
        root.addElement("version").setText("1");

        // create createdDate element and set value as
        // current date and time in UTC
        // and append to the root
        root.addElement("createdDate").setText(formatDate());

        // create lastModDate element and set value as
        // current date and time in UTC
        // and append to the root
        root.addElement("lastModDate").setText(formatDate());

        root.add(entities);

        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");

        return d;
    }

    public static void compareRecords(Document oldRec, Document newRec)
    {
        throw new UnsupportedOperationException("Not yet implemented");

    }

    /**
     * Returns an approximate distance between two strings: the average of their
     * lengths minus the number of characters found to match in sequence.
     * @param s1
     *            the first string to compare
     * @param s2
     *            the second string to compare
     * @param maxOffset
     *            specifies how far the algorithm will search to find the next matching character
     * @return the distance between the two strings
     */
    public float Distance(String s1, String s2, int maxOffset)
    {
        // Both empty gives 0; one empty gives the other's length.
        if (StringUtils.isEmpty(s1)) return StringUtils.isEmpty(s2) ? 0.0f : s2.length();
        if (StringUtils.isEmpty(s2)) return s1.length();

        int offset1 = 0;
        int offset2 = 0;

        int lcs = 0;
        int c = 0;
        // Walks both strings by a shared index c plus per-side offsets. On a mismatch it looks up
        // to maxOffset characters ahead in either string for a match and shifts that side. The
        // loop stops when either side runs out.
        while ((c + offset1 < s1.length()) && (c + offset2 < s2.length()))
        {
            if (s1.charAt(c + offset1) != s2.charAt(c + offset2))
            {
                offset1 = 0;
                offset2 = 0;
                for (int i = 0; i < maxOffset; i++)
                {
                    if ((c + i < s1.length()) && (s1.charAt(c + i) == s2.charAt(c)))
                    {
                        offset1 = i;
                        break;
                    }
                    if ((c + i < s2.length()) && (s1.charAt(c) == s2.charAt(c + i)))
                    {
                        offset2 = i;
                        break;
                    }
                }
            }
            else
            {
                lcs++;
            }
            c++;
        }
        // The lengths are averaged with integer division before the subtraction, e.g. "abc" vs
        // "abcd" gives 7/2 = 3, minus 3 matches = 0.
        return (s1.length() + s2.length()) / 2 - lcs;
    }

    /**
     * given a String return a String encrypted by the MD
     * algorithm
     *
     * @param plaintext
     * @return
     */
    public static String encrypt(String plaintext) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

        }
        try {
            md.update(plaintext.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {

        }
        byte raw[] = md.digest();

        String hash = java.util.Base64.getEncoder().encodeToString(raw);
        return hash;
    }

    /**
     * given a Element return a String encrypted by the MD
     * algorithm
     *
     * @param el
     * @return
     * @throws IOException
     */
    public static String encrypt(Element el) throws IOException {
        // Works on a clone so the caller's element keeps its id. Only the element's own id
        // attribute is dropped, not ids on descendants. The hash covers the serialized text, so
        // any change in serialization changes it.
        Element el_ = (Element) el.clone();
        if (el_.attributeValue("id") != null)
            el_.attribute("id").detach();
        return encrypt(BaseXMLDoc.prettyPrintXML(DocumentHelper.createDocument(el_)));
    }

    /**
     * given a Document return a String encrypted by the MD
     * algorithm. Any itemID and meta will be removed before
     * encrpytion. This also includes the <itemID> value inside an
     * entity element.
     *
     * @param d
     * @return
     * @throws IOException
     *
     */
    public static String encrypt(Document d) throws IOException {
        // cleanDoc runs on a clone, so the caller's document is not stripped. The root must have
        // an entityList child.
        Document d_ = cleanDoc((Document) d.clone());

        Document dnew = null;
        // if entityList does not have content then return an blank document
        Element entityList = d_.getRootElement().element("entityList");
        if (!entityList.elements().isEmpty()) {
            // get the first entity and create a doc and call prettyPrint on it
            Element e = d_.getRootElement().element("entityList").elements().get(0);
            e.detach();
            dnew = DocumentHelper.createDocument(e);
        } else {
            dnew = DocumentHelper.createDocument();
        }

        return encrypt(BaseXMLDoc.prettyPrintXML(dnew));
    }

    /**
     * given a File return a String encrypted by the MD
     * algorithm
     *
     * @param mfile
     * @return
     * @throws IOException
     */
    public static String encrypt(File mfile) throws IOException {
        // Reads in 8 KB chunks, so memory use does not grow with file size. Returns null if
        // reading fails or MD5 is unavailable, after printing the stack trace. The stream is
        // closed in finally, and a close failure propagates as IOException.
        InputStream is = null;
        String hash = null;
        byte[] buffer = new byte[8192];
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            int read;
            try {
                is = new FileInputStream(mfile);
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
                byte raw[] = digest.digest();
                hash = java.util.Base64.getEncoder().encodeToString(raw);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (java.security.NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return hash;
    }

    /**
     * given a StringBuffer return a String encrypted by the MD
     * algorithm
     *
     * @param plaintext
     * @return
     */
    public static String encrypt(StringBuffer plaintext) {
        return encrypt(plaintext.toString());
    }

    /**
     * Mutates and returns the same document, so callers pass a clone. Each removal has its own
     * try, so a missing meta, itemID or entity only skips that step. Only the first entity's id
     * attribute is removed.
     */
    public static Document cleanDoc(Document d) {
        try {
            d.getRootElement().element("meta").detach();
        } catch (Exception e) {
        };
        try {
            d.getRootElement().element("itemID").detach();
        } catch (Exception e) {
        }
        ;
        try {
            d.getRootElement().element("entityList")
                    .element("entity").attribute("id").detach();
        } catch (Exception e) {
        }
        ;
        return d;
    }

    /**
     * given two XML documents, compare them and return true if there is a difference
     * else return false.
     * @param oldRec
     * @param newRec
     * */
    public static boolean recordsDifferent(Document oldRec, Document newRec)
    {
        // Clones so the callers' documents keep their meta, itemID and entity id. The comparison
        // is on the trimmed serialized text, so any textual difference counts.
        oldRec = cleanDoc((Document) oldRec.clone());
        newRec = cleanDoc((Document) newRec.clone());

        String o = BaseXMLDoc.printXML(oldRec).trim();
        String n = BaseXMLDoc.printXML(newRec).trim();

        if (n.equals(o))
            return false;
        else
            return true;
    }

    /** private logger */
    private static final Logger logger = Logger.getLogger(CollectionTools.class);

    /**
     * function to validate a schema
     *
     * @param schema
     * @param lunaCollectionId
     * @throws Exception
     * @return false if the collection information is missing or its collectionId or
     *         institutionId matches the given id, true otherwise
     */
    public static boolean validateSchema(org.dom4j.Document schema, LunaCollectionId lunaCollectionId) throws Exception
    {
        try
        {
            // A match on either collectionId or institutionId returns false. A missing
            // collectionInfo or child element ends in the catch, which also returns false.
            if (
                    ((schema.getRootElement().element("collectionInfo")
                            .elementText("collectionId")
                            .equals(String.valueOf(lunaCollectionId.getCollectionId()))) ||

                            (schema.getRootElement().element("collectionInfo")
                                    .elementText("institutionId")
                                    .equals(lunaCollectionId.getInstitutionId()))) )
            {
                    return false;
            }
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * function to see if a template countains a matching template name for the collection
     *
     * @param template
     * @param templateName
     * @throws Exception
     * @return true if the template name matches, false otherwise
     */
    public static boolean validateTemplate(org.dom4j.Document template, String templateName) throws Exception
    {
        try
        {
            // Expects a template_name element under the root that contains another template_name.
            // Anything missing ends in the catch and returns false.
            if ( (template.getRootElement().element("template_name")
                    .elementText("template_name").equals(templateName) ) )
            {
                    return true;
            }
            return false;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * this function takes in a record and tests to make sure that it is a valid
     * record according to the schema bounds, type, etc.
     *
     * @param schema
     * @param record
     * @throws Exception
     * @return true
     */
    public static boolean validateRecord(BaseXMLDoc schema, BaseXMLDoc record) throws Exception
    {
       return validateRecord(schema.getDocument(), record.getDocument());
    }

    /**
     * this function takes in a record and tests to make sure that it is a valid
     * record according to the schema bounds, type, etc.
     *
     * @param schema
     * @param record
     * @throws Exception
     * @return true
     */
    public static boolean validateRecord(org.dom4j.Document schema, org.dom4j.Document record) throws Exception
    {
        return true;
    }

    /**
     * This function formats any date as a Luna formatted string
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     * @param date
     * @return Luna formatted string from date
     *
     */
    public static String formatDate(Date date) {
        // A new formatter on each call, because SimpleDateFormat must not be shared between
        // threads. The 'Z' is literal, so the UTC zone must be set for it to hold; epoch 0 gives
        // 1970-01-01T00:00:00Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(tz);
        return formatter.format(date);
    }

    /**
     * This function gets and formats the current date as a Luna formatted string
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     * @return Luna formatted string of current date and time
     *
     */
    public static String formatDate() {
        return formatDate(new Date());
    }

    /**
     * This function formats a date given as milliseconds as a Luna formatted string
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     * @param date
     * @return Luna formatted string from date
     *
     */
    public static String formatDate(String date) {
        try
        {
            // The argument is epoch milliseconds, e.g. "1000" gives 1970-01-01T00:00:01Z. Null or
            // unparsable input falls back to epoch 0 instead of failing.
            return formatDate(new Date(Long.parseLong(date)));
        } catch (Exception e)
        {
            return formatDate(new Date(0));
        }
    }

    /**
     * Returns A unique LunaCollectiondId for the given institutionID
     * @param institutionId
     * @param collectionRepositoryPath
     * @return
     */
    public static LunaCollectionId getNextAvailableLunaCollectionId(String institutionId, Map<LunaCollectionId, String> collectionRepositoryPath) {
        if(StringUtils.isBlank(institutionId)) {
            return null;
        }

        // Both counters start at 1 and step together, so the candidates are inst~1~1, inst~2~2, up
        // to inst~1000~1000. After 1000 taken ids this returns null.
        int uniqueCollectionId = 1; // default is 1
        int collectionId = 1;
        int threshold = 1000;
        Hashtable<String, Collection> allCollections = CollectionService.getAllCollections();
        do {
            // A candidate is free only if no known collection has that key and no repository
            // directory exists for it.
            if(!allCollections.containsKey(institutionId+"~"+collectionId+"~"+uniqueCollectionId)
                        && !isCollectionDirectoryExists(new LunaCollectionId(institutionId+"~"+collectionId+"~"+uniqueCollectionId), collectionRepositoryPath)) {
                return new LunaCollectionId(institutionId+"~"+collectionId+"~"+uniqueCollectionId);
            }
            uniqueCollectionId++; // default incrementer is uniqueCollectionId
        } while(++collectionId <= threshold);

        return null;
    }

    /**
     * if the collection path exists for given lunaCollectionId
     * @param lunaCollectionId
     * @param collectionRepositoryPath
     * @return
     */
    private static boolean isCollectionDirectoryExists(LunaCollectionId lunaCollectionId, Map<LunaCollectionId, String> collectionRepositoryPath) {
        // An id without its own path uses the default entry's path cut before the DEFAULT~0~0
        // marker, with the id appended. For example, /repo/DEFAULT~0~0 gives /repo/ followed by
        // the id.
        String collPath = collectionRepositoryPath.get(lunaCollectionId);

        if(collPath==null) {
            collPath = collectionRepositoryPath.get(Collection.DEFAULT_LCID);
            collPath = StringUtils.substring(collPath, 0, StringUtils.indexOf(collPath,"DEFAULT~0~0"));

            // derive the directory from the default repository path
            collPath = collPath+lunaCollectionId.toString();
        }

        File repo = new File(collPath);
        return repo.exists();
    }

    /** The media id at the end of a composite id ("collection-media", "collection~record~media"). */
    public static String getMediaId(String id)
    {
        if (StringUtils.isEmpty(id)) return id;
        int cut = Math.max(id.lastIndexOf('-'), id.lastIndexOf('~'));
        return cut < 0 ? id : id.substring(cut + 1);
    }

    /** The index id of a media of a collection (as a record's media: InscribeMedia.constructId), or null. */
    public static String constructLunaMediaId(LunaCollectionId lunaCollectionId, String recordId, String mediaId)
    {
        try {
            return com.selmevia.orion.editor.domain.InscribeMedia.constructId(lunaCollectionId, recordId, mediaId);
        } catch (Exception e) {
            return null;
        }
    }
}

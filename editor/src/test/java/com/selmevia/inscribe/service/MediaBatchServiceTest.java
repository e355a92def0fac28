/*
 * Round-trip tests against the editor database. Before each test a fresh collection is stored
 * through CollectionService, with a random id, thumbnail fields, an OAI field map and one SPS
 * entry. After each test it is removed together with every media, resolution, batch, batch element
 * and lps row made under that id. The tests cover reading back a collection's settings, saving a
 * batch whose elements include a processed media and a supplementary file, keeping each batch
 * inside its own collection, and parsing LunaCollectionId's three-part form.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.Sps;

/** Collections, batches and media stored in the editor database (MariaDB) and read back. */
public class MediaBatchServiceTest {

    /**
     * nextInt(99999) gives 0..99998, so the id lies in 900000..999998. The same number serves as
     * institution suffix, collection id and unique collection id, which lets cleanup find every
     * row of this run by it.
     */
    private final int unique = 900000 + new Random().nextInt(99999);
    private final LunaCollectionId lcid = new LunaCollectionId("TEST" + unique + "~" + unique + "~" + unique);
    private Collection collection;

    @Before
    public void createCollection() throws Exception {
        collection = new Collection(lcid, "Maps " + unique, "/data/repo");
        collection.setThumbFields(Arrays.asList("title", "date"));
        collection.getOaiFieldMap().put("dc:title", new java.util.ArrayList<String>(Arrays.asList("title")));
        collection.getSpsMap().put(Sps.constructSpsKey("JPEG", 1, 2), new Sps("JPEG", 1, 2, "http://media.test/size2"));
        CollectionService.createNewCollection(collection);
    }

    @After
    public void cleanUp() throws Exception {
        // Rows are deleted children first: resolutions before their media, elements before their
        // batches, and the collection last of all.
        InscribeDatabase.update("DELETE FROM media_resolution WHERE media_id IN (SELECT media_id FROM media WHERE unique_collection_id = ?)", unique);
        InscribeDatabase.update("DELETE FROM media WHERE unique_collection_id = ?", unique);
        InscribeDatabase.update("DELETE FROM media_batch_element WHERE batch_id IN (SELECT batch_id FROM media_batch WHERE lcid = ?)", lcid.toString());
        InscribeDatabase.update("DELETE FROM media_batch WHERE lcid = ?", lcid.toString());
        // The lps rows are matched by the prefix "<unique>/", the form createMediaBatch gives them
        // (asserted in batchWithMediaIsSavedAndReadBack).
        InscribeDatabase.update("DELETE FROM lps WHERE lps_value LIKE ?", unique + "/%");
        CollectionService.deleteCollection(collection);
    }

    @Test
    public void collectionIsReadBackWithItsSettings() {
        Collection read = CollectionService.getCollectionByLunaCollectionId(lcid.toString());
        assertEquals(lcid, read.getId());
        assertEquals(Arrays.asList("title", "date"), read.getThumbFields());
        assertEquals(Arrays.asList("title"), read.getOaiFieldMap().get("dc:title"));
        // The lookup uses lower-case "jpeg" although the entry was stored as "JPEG", so it must
        // ignore case.
        assertEquals("http://media.test/size2", read.getSps("jpeg", 1, 2).getUrl());
        // The repository path is the base path with the lcid appended, for example
        // /data/repo/TEST900123~900123~900123.
        assertEquals("/data/repo/" + lcid, read.getRepositoryPath());
        assertTrue(CollectionService.getAllCollections().containsKey(lcid.toString()));
        // An lcid with no stored collection gives null rather than an exception.
        assertNull(CollectionService.getCollectionByLunaCollectionId("TEST0~0~0"));
    }

    @Test
    public void batchWithMediaIsSavedAndReadBack() throws Exception {
        MediaBatch batch = new MediaBatch(collection, 12, "upload", -2, "/uploads");
        batch.addBatchElement(new MediaBatchElement("/uploads", "a.jpg"));
        batch.addBatchElement(new MediaBatchElement("/uploads", "b.jpg"));
        MediaBatchService.createMediaBatch(batch);
        assertTrue(batch.getBatchId() > 0);
        // createMediaBatch assigns the batch id and an lps value of unique id, slash, batch id,
        // for example 900123/45.
        assertEquals(unique + "/" + batch.getBatchId(), batch.getLps().getLpsValue());

        // the media made from the first file, with its resolution URL built from the collection's SPS
        Media media = new Media(lcid.getUniqueCollectionId(), -1, 1, batch.getLps(), "a.jpg");
        // The resolution gets the size-2 SPS URL. The read-back below expects the largest URL to
        // be that URL, then the lps value, then the file name.
        media.addImageResolution("a_2.jpg", 2, "JPEG", 800, 600, collection.getSps("JPEG", 1, 2).getUrl());
        assertTrue(new MediaService().createMedia(media) > 0);
        MediaBatchElement first = batch.getBatchElements().get(0);
        first.setMedia(media);
        first.setElementStatus(1);
        first.setProcessedTime(new Date());
        // The supplementary element carries the first element's id as its parent, which is how
        // getMediaSupplElements finds it below.
        MediaBatchElement suppl = new MediaBatchElement(-1, 1, "/uploads", "a.pdf", (int) first.getBatchElementId(), -1,
                MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString(), null, null);
        batch.addBatchElement(suppl);
        batch.setBatchStatus(1);
        // A single update must persist the batch status, the first element's media, status and
        // time, and the added third element.
        MediaBatchService.updateMediaBatch(batch);

        MediaBatchService service = new MediaBatchService();
        MediaBatch read = service.getMediaBatchById(batch.getBatchId(), collection);
        assertEquals(3, read.getBatchElements().size());
        assertEquals(1, read.getBatchStatus());
        assertEquals(batch.getLps().getLpsValue(), read.getLps().getLpsValue());
        assertEquals(media.getMediaId(), service.getRawMediaBatchElement(batch.getBatchId(), media.getMediaId(), collection).getMediaId());
        List<MediaBatchElement> suppls = service.getMediaSupplElements(batch.getBatchId(), first.getBatchElementId(), collection);
        assertEquals(1, suppls.size());
        assertEquals("a.pdf", suppls.get(0).getSrcFileName());
        // b.jpg was never processed, so its element keeps status 0.
        assertEquals(0, service.getMediaBatchElementByFilename(batch.getBatchId(), "b.jpg", collection).getElementStatus());
        // With the extra true argument the batch comes back without its elements.
        assertTrue(service.getMediaBatchById(batch.getBatchId(), collection, true).getBatchElements().isEmpty());

        Media readMedia = new MediaService().getMediaById(lcid, media.getMediaId());
        assertEquals(batch.getBatchId(), readMedia.getBatchId());
        assertEquals("http://media.test/size2/" + batch.getLps().getLpsValue() + "/a_2.jpg", readMedia.getLargestUrlAvailable());
        assertEquals(1, new MediaService().getMediaByBatch(lcid, batch.getBatchId()).size());

        // a batch is found only within its own collection
        Collection other = new Collection(new LunaCollectionId("TEST1~1~1"), "other", null);
        assertNull(service.getMediaBatchById(batch.getBatchId(), other));
        // Deleting through another collection returns false and leaves the batch, so the next
        // delete still finds it.
        assertFalse(service.deleteMediaBatch(batch.getBatchId(), other));
        assertTrue(service.deleteMediaBatch(batch.getBatchId(), collection));
        assertNull(service.getMediaBatchById(batch.getBatchId(), collection));
    }

    @Test
    public void collectionIdsAreParsed() {
        assertTrue(lcid.isValidCollection());
        assertEquals(unique, lcid.getUniqueCollectionId());
        // The unique id reads back as a number, the collection id as a string.
        assertEquals(String.valueOf(unique), lcid.getCollectionId());
        assertTrue(Collection.DEFAULT_LCID.isValid());
        // The default lcid is well formed but does not denote a collection.
        assertFalse(Collection.DEFAULT_LCID.isValidCollection());
        // A missing third part, or an empty middle part, makes an id invalid.
        assertFalse(new LunaCollectionId("INST~3").isValid());
        assertFalse(new LunaCollectionId("INST~~3").isValid());
        // Two ids built from the same text are equal by value.
        assertEquals(new LunaCollectionId("INST~3~3"), new LunaCollectionId("INST~3~3"));
        assertNotNull(CollectionService.getCollectionById(lcid));
    }
}

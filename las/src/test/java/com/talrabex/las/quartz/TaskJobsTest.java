package com.talrabex.las.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.util.db.DBUtil;
import com.talrabex.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * The archiver, loader and archiver-loader tasks, scheduled to run at once by the app's scheduler
 * service, against the legacy server stand-in holding a copy of the shipped collection HARBOUR-5-VC1
 * under a unique collection id of its own (its rows in the media database are this run's).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/las-servlet.xml")})
public class TaskJobsTest {

    static HttpServer standIn;
    static String userServer;
    // Used only to check and clean up the media database; the tasks themselves reach it through
    // the app's own configuration.
    static JdbcTemplate media = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/media", "insight", "insight"));
    // nextInt(80000) gives 0 to 79999, so unique lies between 10000 and 89999; two concurrent runs
    // clash only if they draw the same number.
    static int unique = 10000 + new java.util.Random().nextInt(80000);
    // For example, unique 12345 gives the media collection id "HARBOUR-5-12345", while the archive
    // file keeps the name from the VC id (las-HARBOUR-5-VC1.xml.zip).
    static final String COLLECTION = "HARBOUR-5-" + unique;

    @Autowired
    SchedulerService schedulerService;
    @Autowired
    Scheduler scheduler;
    List<String> tasks = new ArrayList<String>();
    File dir;

    @BeforeClass
    public static void startStandIn() throws Exception {
        java.nio.file.Path data = Files.createTempDirectory("las-legacy");
        java.nio.file.Path from = new File("../stubs/data/legacy").toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so createDirectories always
            // runs before a file under it is written.
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                // The relative path is resolved as a string so that every copied file lands under
                // data/legacy, mirroring the source tree.
                java.nio.file.Path to = data.resolve("legacy").resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    // ISO-8859-1 maps each byte to one char and back, so the replace changes only
                    // the id text and leaves every other byte as it was, binary files included.
                    Files.write(to, new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1)
                        .replace("uniqueId=42", "uniqueId=" + unique).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        System.setProperty("stubs.data", data.toString());
        standIn = StandInServer.start(0);
        userServer = "127.0.0.1:" + standIn.getAddress().getPort();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    @After
    public void cleanUp() throws Exception {
        for (String name : tasks) {
            // Each job is deleted from its group "jobGroup-<name>" before its TASKS row is
            // removed.
            scheduler.deleteJob(name, "jobGroup-" + name);
            DBUtil.beginTransaction();
            DBUtil.getCurrentSession().createSQLQuery("delete from TASKS where NAME = :n").setParameter("n", name).executeUpdate();
            DBUtil.commitTransaction();
        }
        // Field values go first because they are found through the ids of this collection's media
        // rows; the remaining tables are keyed by the collection id or the unique id.
        media.update("DELETE FROM MEDIAFIELDVALUES WHERE mediaId IN (SELECT id FROM MEDIA WHERE collectionId = ?)", COLLECTION);
        media.update("DELETE FROM MEDIA WHERE collectionId = ?", COLLECTION);
        media.update("DELETE FROM MEDIAFIELDS WHERE institutionId = 'HARBOUR' AND uniqueCollectionId = ?", unique);
        media.update("DELETE FROM EXTENDEDCOLLECTIONPROPERTIES WHERE collectionId = ?", COLLECTION);
        media.update("DELETE FROM MEDIACOLLECTIONS WHERE id = ?", COLLECTION);
    }

    /** Schedules a task that runs at once and returns the result its run logged. */
    String run(SchedulerInformation.TaskType type, String password) throws Exception {
        // JUnit makes a new instance for each test, so each test gets its own directory, and the
        // archiver and loader runs within one test share it.
        if (dir == null) {
            dir = Files.createTempDirectory("las-test").toFile();
        }
        SchedulerInformation si = new SchedulerInformation();
        si.setTaskType(type);
        si.setUserServerAddress(userServer);
        si.setUserName("curator");
        si.setPassword(password);
        si.setInstitutionId("HARBOUR");
        si.setCollectionId(5);
        si.setVcId("VC1");
        si.setDirectoryPath(dir.getPath());
        si.setTheme("sea");
        si.setUserGroup("Public");
        si.setAccessLevel("public");
        si.setTitleFields(new String[] {"Title"});
        si.setWhenFields(new String[] {"Date"});
        // The run under test comes from run-immediately; this expression would only fire at 03:00
        // on its weekday.
        si.setCronExpression("0 0 3 ? * 1");
        si.setRunScheduledTaskImmediately(true);
        // Any type other than LOADER or ARCHIVER is scheduled as an archiver-loader.
        String name = type == SchedulerInformation.TaskType.LOADER ? schedulerService.scheduleLoader(si)
            : type == SchedulerInformation.TaskType.ARCHIVER ? schedulerService.scheduleArchiver(si) : schedulerService.scheduleArchiverLoader(si);
        tasks.add(name);
        // Polls up to 300 times at 100 ms, about 30 seconds, then gives null. The "scheduled" log
        // is skipped because it is written when the task is scheduled, so the first other result
        // is the run's; uniqueResult would throw if two such logs existed.
        for (int i = 0; i < 300; i++) {
            DBUtil.beginTransaction();
            String result = (String) DBUtil.getCurrentSession().createQuery(
                "select l.result from TaskLog l where l.parent.name = :n and l.result <> 'scheduled'").setParameter("n", name).uniqueResult();
            DBUtil.commitTransaction();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        return null;
    }

    List<String> zipEntries() throws Exception {
        List<String> names = new ArrayList<String>();
        // The zip is read from the task's output directory.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(dir, "las-HARBOUR-5-VC1.xml.zip").toPath()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
                // Only item 1001 is read in full and checked for its title and image path; the
                // other entries are only listed.
                if (e.getName().endsWith("-1001.xml")) {
                    String xml = new String(readAll(in), StandardCharsets.UTF_8);
                    assertTrue(xml.contains("<value>Harbour at dawn</value>") && xml.contains("/legacy/image/HARBOUR-5-VC1/harbour.png"));
                }
            }
        }
        return names;
    }

    static byte[] readAll(ZipInputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the current entry, so this reads just the entry the stream
        // is positioned on.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    void assertLoaded() {
        assertEquals("[Fish market, Harbour at dawn, Lighthouse survey]",
            media.queryForList("SELECT displayTitle FROM MEDIA WHERE collectionId = ? ORDER BY displayTitle", String.class, COLLECTION).toString());
        // The task mapped Date to the when fields, so it is typed WHEN; Date and Title, the mapped
        // fields, are the only preview fields.
        assertEquals("WHEN", media.queryForObject("SELECT w4Type FROM MEDIAFIELDS WHERE institutionId = 'HARBOUR' AND uniqueCollectionId = ? AND fieldName = 'Date'", String.class, unique));
        assertEquals("[Date, Title]", media.queryForList("SELECT fieldName FROM MEDIAFIELDS WHERE institutionId = 'HARBOUR' AND uniqueCollectionId = ? AND previewField ORDER BY fieldName", String.class, unique).toString());
        assertEquals("sea", media.queryForObject("SELECT theme FROM EXTENDEDCOLLECTIONPROPERTIES WHERE collectionId = ?", String.class, COLLECTION));
    }

    @Test
    public void archiverWritesTheZipAndLoaderLoadsIt() throws Exception {
        assertEquals("run-immediately-completed", run(SchedulerInformation.TaskType.ARCHIVER, "tide-tables"));
        // The template entry comes first, then one entry for each of the three items.
        assertEquals("[template-HARBOUR-5-VC1.xml, HARBOUR-5-VC1-1001.xml, HARBOUR-5-VC1-1002.xml, HARBOUR-5-VC1-1003.xml]", zipEntries().toString());
        assertEquals("run-immediately-completed", run(SchedulerInformation.TaskType.LOADER, "tide-tables"));
        assertLoaded();
    }

    @Test
    public void archiverLoaderDoesBoth() throws Exception {
        assertEquals("run-immediately-completed", run(SchedulerInformation.TaskType.ARCHIVER_LOADER, "tide-tables"));
        assertEquals(4, zipEntries().size());
        assertLoaded();
    }

    @Test
    public void aFailedLoginIsLoggedAsAFailedRun() throws Exception {
        // A wrong password still lets the task be scheduled, but its run logs the login error code
        // as its result.
        assertEquals("error.user-server-login", run(SchedulerInformation.TaskType.ARCHIVER, "wrong"));
    }
}

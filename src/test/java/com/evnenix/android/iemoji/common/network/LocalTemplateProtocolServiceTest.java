/*
 * Tests LocalTemplateProtocolService against a real Room database under Robolectric.
 * reopenDatabase clears the static instance field by reflection, so the next service opens the
 * database again instead of reusing the cached one. recordInserts replaces the service's DAO field
 * with a dynamic proxy that logs each insertAll list before passing the call on. protocol builds
 * entries whose URLs all derive from the id, page maps one page to its ids, and ids gives the
 * expected run p{first} to p{last}.
 */
package com.evnenix.android.iemoji.common.network;

import com.evnenix.android.iemoji.data.TemplateProtocol;
import com.evnenix.android.iemoji.database.TemplateProtocolDao;
import com.evnenix.android.iemoji.database.TemplateProtocolDatabase;
import com.evnenix.android.iemoji.util.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** template_protocol.db as the feed keeps it: Room through TemplateProtocolDatabase_Impl and TemplateProtocolDaoImpl. */
@RunWith(RobolectricTestRunner.class)
public class LocalTemplateProtocolServiceTest {

    @Before
    public void setUp() throws Exception {
        reopenDatabase();
    }

    /** The database is a process singleton: drop it so the next service opens this test's file afresh. */
    private static void reopenDatabase() throws Exception {
        // Depends on a static field named instance; passing null as the target is how reflection
        // sets a static field.
        Field db = TemplateProtocolDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }

    @Test
    public void storedPagesReadBackOneBasedAndClamped() throws Exception {
        List<TemplateProtocol> all = new ArrayList<>();
        for (int i = 1; i <= 25; i++) all.add(protocol("p" + i, "title " + i, "p" + i + ".ass"));
        // blockingGet waits for the save to finish before the database is dropped and reopened.
        new LocalTemplateProtocolService().saveTemplateProtocols(all).blockingGet();

        reopenDatabase();
        LocalTemplateProtocolService stored = new LocalTemplateProtocolService();
        // Pages are one-based. Page 2 of size 7 covers items 8 to 14. Page 3 of size 10 has only
        // 21 to 25 left. Page 4 of size 10 starts past the end and is empty, since ids(1, 0)
        // yields nothing. A size of 30 returns all 25.
        assertEquals(ids(1, 10), page(stored, 1, 10));
        assertEquals(ids(8, 14), page(stored, 2, 7));
        assertEquals(ids(21, 25), page(stored, 3, 10));
        assertEquals(ids(1, 0), page(stored, 4, 10));
        assertEquals(ids(1, 25), page(stored, 1, 30));
        assertEquals("title 7", stored.getTemplateProtocolMap().get("p7").getTitle());
    }

    @Test
    public void saveWritesOnlyNewOrChangedProtocols() throws Exception {
        LocalTemplateProtocolService service = new LocalTemplateProtocolService();
        // Recording starts before any save, so inserts.get(0) is the first save and inserts.get(1)
        // the update.
        List<List<TemplateProtocol>> inserts = recordInserts(service);
        TemplateProtocol a = protocol("a", "A", "a.ass");
        TemplateProtocol b = protocol("b", "B", "b.ass");
        service.saveTemplateProtocols(Arrays.asList(a, b, protocol("c", "C", "c.ass"))).blockingGet();
        // The first save, of three new protocols, makes exactly one insertAll call.
        assertEquals(1, inserts.size());
        // Empty files are created at b's subtitle path and template path, so the update can show
        // which of the two it removes.
        File bSubtitles = new File(PathUtil.INSTANCE.getAssFilePath(b));
        File bVideo = new File(PathUtil.INSTANCE.getTemplateFilePath(b));
        assertTrue(bSubtitles.createNewFile() && bVideo.createNewFile());

        // a unchanged, b with a new title and subtitles, d new.
        TemplateProtocol b2 = protocol("b", "B2", "b2.ass");
        TemplateProtocol d = protocol("d", "D", "d.ass");
        // a is a new object equal to the stored one, so change detection works by value, not by
        // identity.
        List<TemplateProtocol> update = Arrays.asList(protocol("a", "A", "a.ass"), b2, d);
        // The whole input list is returned, while only b2 and d reach insertAll.
        assertEquals(update, service.saveTemplateProtocols(update).blockingGet());
        assertEquals(Arrays.asList(b2, d), inserts.get(1));
        // The changed subtitles URL removes b's old subtitle file but leaves its video in place.
        assertFalse(bSubtitles.exists());
        assertTrue(bVideo.exists());
        // c, which is absent from the update, is still stored, and b keeps its second place.
        assertEquals(Arrays.asList("a", "b", "c", "d"), page(service, 1, 10));
        assertEquals("B2", service.getTemplateProtocolMap().get("b").getTitle());

        reopenDatabase();
        LocalTemplateProtocolService stored = new LocalTemplateProtocolService();
        // On this fresh service a page is read before the map is checked.
        stored.getTemplateProtocolPage(1, 10).blockingGet();
        // b2 equals the entry read after a reopen, so the update reached the database file, not
        // only memory.
        assertEquals(b2, stored.getTemplateProtocolMap().get("b"));
        assertEquals(4, stored.getTemplateProtocolMap().size());
    }

    /** A protocol the server sends without placeholders is stored once; the same page again changes nothing. */
    @Test
    public void protocolWithoutPlaceholdersComesAgainUnchanged() throws Exception {
        LocalTemplateProtocolService service = new LocalTemplateProtocolService();
        List<List<TemplateProtocol>> inserts = recordInserts(service);
        TemplateProtocol first = protocol("e", "E", "e.ass");
        // protocol() otherwise sets "one%two", so this entry differs from the usual ones only in
        // having no placeholders.
        first.setPlaceHolders(null);
        service.saveTemplateProtocols(Arrays.asList(first)).blockingGet();
        TemplateProtocol again = protocol("e", "E", "e.ass");
        again.setPlaceHolders(null);
        service.saveTemplateProtocols(Arrays.asList(again)).blockingGet();
        // The second save still calls insertAll, but with an empty list, so the protocol with null
        // placeholders counts as unchanged.
        assertEquals(Arrays.asList(Arrays.asList(first), Arrays.asList()), inserts);
    }

    /** Wraps the service's DAO so each insertAll list is recorded, then passed on. */
    private static List<List<TemplateProtocol>> recordInserts(LocalTemplateProtocolService service) throws Exception {
        // Depends on a field named database that holds the DAO.
        Field field = LocalTemplateProtocolService.class.getDeclaredField("database");
        field.setAccessible(true);
        TemplateProtocolDao dao = (TemplateProtocolDao) field.get(service);
        List<List<TemplateProtocol>> inserts = new ArrayList<>();
        // The proxy implements only TemplateProtocolDao, and every call, recorded or not, goes on
        // to the real DAO with the same arguments.
        field.set(service, Proxy.newProxyInstance(TemplateProtocolDao.class.getClassLoader(),
                new Class<?>[]{TemplateProtocolDao.class}, (proxy, method, args) -> {
                    if (method.getName().equals("insertAll")) {
                        @SuppressWarnings("unchecked")
                        List<TemplateProtocol> list = (List<TemplateProtocol>) args[0];
                        // A copy is recorded so that later changes to the caller's list do not
                        // alter the log.
                        inserts.add(new ArrayList<>(list));
                    }
                    // A failure in the real DAO reaches the caller wrapped, as an
                    // InvocationTargetException inside an UndeclaredThrowableException, unless the
                    // DAO method declares checked exceptions.
                    return method.invoke(dao, args);
                }));
        return inserts;
    }

    private static TemplateProtocol protocol(String id, String title, String subtitles) {
        TemplateProtocol protocol = new TemplateProtocol();
        protocol.setTemplateId(id);
        protocol.setTitle(title);
        protocol.setImageUrl("https://templates.example/files/" + id + ".png");
        protocol.setGifUrl("https://templates.example/files/" + id + ".gif");
        protocol.setVideoUrl("https://templates.example/files/" + id + ".mp4");
        protocol.setSubtitlesUrl("https://templates.example/files/" + subtitles);
        protocol.setPlaceHolders("one%two");
        return protocol;
    }

    private static List<String> page(LocalTemplateProtocolService service, int page, int count) {
        return Arrays.stream(service.getTemplateProtocolPage(page, count).blockingGet())
                .map(TemplateProtocol::getTemplateId).collect(Collectors.toList());
    }

    /**
     * When last is below first the loop never runs and the list is empty, as ids(1, 0) relies on.
     */
    private static List<String> ids(int first, int last) {
        List<String> ids = new ArrayList<>();
        for (int i = first; i <= last; i++) ids.add("p" + i);
        return ids;
    }
}

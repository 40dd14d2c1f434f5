/*
 * Exercises TrailsManageModule against a real database opened through DaoMaster. The tests cover
 * note setup, the linked chain of blocks and their pages, moving trails between blocks, saving
 * strokes, photos and commands, the asynchronous writer, and point and photo round trips. Every
 * module comes from module() and shares the one session s, so a second module set up with the same
 * key sees what the first stored. s.clear() is called before reads that are meant to reflect
 * stored values. The helpers tr, pt, values and ids build entities and flatten results so
 * assertions stay compact.
 */
package cn.renrador.views.module;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.PhotoEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class TrailsManageModuleTest {
    /**
     * Robolectric's application context, which both the database helper and every module are built
     * on.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * All modules in a test share this session on the writable "t.db" database, so one module's
     * writes become visible to a freshly built one.
     */
    private final DaoSession s = new DaoMaster(new DaoMaster.DevOpenHelper(app, "t.db").getWritableDatabase()).newSession();

    /**
     * Gives an unconfigured module each call; tests chain setters on it before setup(key).
     */
    private TrailsManageModule module() {
        return new TrailsManageModule(app, s);
    }

    /**
     * Builds an unsaved trail (null ID) with end passed in both time positions, so end alone
     * drives ordering by end time in getTrails, divideBlock, mergeBlock and delOneBlcokTrail.
     */
    private static TrailsEntity tr(String block, int type, long end, String ext) {
        return new TrailsEntity(null, 0, block, ext, end, end, type, 1, null);
    }

    private static PointEntity pt(float x, float y, float w, float speed, int time) {
        PointEntity p = new PointEntity();
        p.setX(x);
        p.setY(y);
        p.setWidth(w);
        p.setSpeed(speed);
        p.setTime(time);
        return p;
    }

    /**
     * Flattens a point to its five stored values so assertArrayEquals with delta 0 checks every
     * field exactly.
     */
    private static float[] values(PointEntity p) {
        return new float[]{p.getX(), p.getY(), p.getWidth(), p.getSpeed(), p.getTime()};
    }

    /**
     * Collects trail IDs in list order; tests compare the list directly when order matters, or
     * wrap it in a HashSet when it doesn't.
     */
    private static List<Long> ids(List<TrailsEntity> trails) {
        List<Long> ids = new ArrayList<>();
        for (TrailsEntity t : trails) {
            ids.add(t.getTrailID());
        }
        return ids;
    }

    @Test
    public void setsUpNoteAndKeepsBlockChain() {
        // setup("n") creates the note from the setters, storing the horizontal flag as 1 and, as
        // asserted next, giving it an update time equal to the create time 1000.
        TrailsManageModule t = module().setTitle("T").setIsHorizontal(true).setDeviceType(DeviceType.T8A)
                .setCreateTime(1000).setup("n");
        NoteEntity n = t.getNoteEntity();
        assertEquals(asList("T", 1, DeviceType.T8A.getValue(), 1000, 1000),
                asList(n.getTitle(), n.getIsHorizontal(), n.getDeviceType(), n.getCreateTime(), n.getUpdateTime()));
        // A second module set up with the same key reuses the stored note rather than creating
        // another, so the IDs match.
        assertEquals(n.getNoteID(), module().setup("n").getNoteEntity().getNoteID());
        assertTrue(t.checkNoteDeviceType() && t.checkNoteDirection());
        // Without setIsHorizontal the fresh module doesn't match the stored horizontal note, so
        // its direction check fails.
        assertFalse(module().setup("n").checkNoteDirection());

        // Explicit keys are linked in array order, c then a then b, not sorted.
        t.initBlock(new String[]{"c", "a", "b"});
        // Count trace for the later assertion of 6: three initial blocks plus two appended makes
        // 5, inserting x makes 6, appending y makes 7, and deleting x leaves 6.
        String last = t.appendBlocks(2);
        assertEquals(last, t.getEndBlock());
        assertEquals("x", t.insertBlock("a", "x", 0));
        // y lands right after b and ahead of the two generated blocks, which is why the first four
        // keys read c, a, b, y.
        assertEquals("y", t.appendBlock("b", "y", 4L));
        // An unknown anchor gives null and adds no block, which the count of 6 confirms.
        assertNull(t.insertBlock("none", "z", 0));
        t.delBlock("x");
        List<String> order = new ArrayList<>(t.getBlockList());
        assertEquals(asList("c", "a", "b", "y"), order.subList(0, 4));
        assertEquals(asList(6, "a", "c", "b", "c"), asList(t.getBlockCount(), t.getBlock(1),
                t.getFrontBlock("a"), t.getNextBlock("a"), t.getStartBlock()));
        // The start block has no front and the last block has no next; both ask for null.
        assertNull(t.getFrontBlock("c"));
        assertNull(t.getNextBlock(last));
        // The stored links give the same order to a fresh module.
        assertEquals(order, module().setup("n").initBlock().getBlockList());

        t.updateNoteTitle("U");
        t.updateNoteIsHorizontal(false);
        // A TOUCH note takes the device type and orientation of the first device used on it.
        module().setup("m");
        assertTrue(module().setDeviceType(DeviceType.T9A).setIsHorizontal(true).setup("m").checkNoteDeviceType());
        assertFalse(module().setDeviceType(DeviceType.T9W).setup("m").checkNoteDeviceType());
        // Clears the session so the following reads check that the title, direction and device
        // updates were actually stored.
        s.clear();
        n = module().setup("n").getNoteEntity();
        NoteEntity m = module().setup("m").getNoteEntity();
        assertEquals(asList("U", 0, DeviceType.T9A.getValue(), 1),
                asList(n.getTitle(), n.getIsHorizontal(), m.getDeviceType(), m.getIsHorizontal()));
    }

    @Test
    public void initBlockVariantsAndPageMaps() {
        // With page 3 set, initBlock() creates a single block that is both the start and the last
        // block.
        TrailsManageModule t = module().setPageNumber(3).setup("p").initBlock();
        String b3 = t.getStartBlock();
        assertEquals(b3, t.getLastBlock());
        // This two-argument form takes a page number and places the new block in front of b3, as
        // the next assertion shows.
        String b5 = t.insertBlock(b3, 5);
        assertEquals(asList(b5, b3), t.getBlockList());
        HashMap<Integer, String> pages = new HashMap<>();
        pages.put(3, b3);
        pages.put(5, b5);
        // getBlockAndPageHm maps page to block, and getPagerKeyBlockKeyValue maps block to page.
        assertEquals(pages, t.getBlockAndPageHm());
        assertEquals(pages, t.getBlockAndPageHm("p"));
        assertEquals(Integer.valueOf(5), t.getPagerKeyBlockKeyValue("p").get(b5));
        // An unknown block key reads back as page 0.
        assertEquals(asList(5L, 0L), asList(t.getPageFromDB(b5), t.getPageFromDB("none")));
        t.updateBlockLastTime(b3, 99);
        assertEquals(b3, t.getLastBlock());
        // A T9 device relinks the chain by page number.
        assertEquals(asList(b3, b5), module().setDeviceType(DeviceType.T9A).setup("p").initBlock().getBlockList());
        // Before the T9 relink the order was b5, b3; a default module now reading b3, b5 shows
        // that the relink was stored.
        assertEquals(asList(b3, b5), module().setup("p").initBlock().getBlockList());
        // A block without a page number stays out of the T9 chain and the page maps.
        String none = t.appendBlock(b5, null);
        assertEquals(asList(b3, b5), module().setDeviceType(DeviceType.T9A).setup("p").initBlock().getBlockList());
        assertEquals(pages, t.getBlockAndPageHm());
        // The page-less block appears in the block-to-page map with page 0, while the
        // page-to-block map is unchanged.
        assertEquals(Integer.valueOf(0), t.getPagerKeyBlockKeyValue("p").get(none));

        TrailsManageModule batch = module();
        // With three requested, initBlock() creates three blocks at once, as getBlockCount shows.
        batch.setLoadFristblocks(3);
        batch.setup("q").initBlock();
        assertEquals(3, batch.getBlockCount());
        assertEquals(batch.getStartBlock(), batch.getLastBlock());
        // The three-block chain reads back identically in a fresh module.
        assertEquals(batch.getBlockList(), module().setup("q").initBlock().getBlockList());
    }

    @Test
    public void divideAndMergeMoveTrailsByEndTime() {
        TrailsManageModule t = module().setup("n").initBlock(new String[]{"a", "b"});
        // Block a holds trails ending at 10 and 20, and block b holds one ending at 30.
        t.putTrails(asList(tr("a", 0, 10, null), tr("a", 0, 20, null), tr("b", 0, 30, null)));
        // Splitting a at 15 moves the trail ending at 20 into a new block linked right after a;
        // the returned list starts with the trail ending at 10.
        assertEquals(10, t.divideBlock("a", 15).get(0).getEndTime());
        String mid = t.getNextBlock("a");
        assertEquals(asList("a", mid, "b"), t.getBlockList());
        assertEquals(20, t.getTrails(mid).get(0).getEndTime());
        // With limit 25 the call reports one trail; with limit 30 it reports none, after which b
        // is gone from the chain and mid holds both the 20 and 30 trails.
        assertEquals(1, t.mergeBlock(mid, "b", 25).size());
        assertEquals(0, t.mergeBlock(mid, "b", 30).size());
        assertEquals(asList("a", mid), t.getBlockList());
        assertEquals(2, t.getTrails(mid).size());
    }

    @Test
    public void savesStrokesPhotosAndCommands() {
        TrailsManageModule t = module().setUserId(4).setup("n");
        String b = t.initBlock().getStartBlock();
        TrailsEntity[] heard = new TrailsEntity[1];
        // Captures whatever trail the module reports when a stroke ends.
        t.setOnReportTrailsListener(e -> heard[0] = e);
        t.putTrail(pt(1, 2, 3, 0, 0), b, 5, "e");
        // The second point joins the same stroke; its block, colour and tag are ignored, so the
        // stroke keeps b, 5 and "e".
        t.putTrail(pt(4, 5, 6, 0, 0), "other", 6, "f");
        TrailsEntity stroke = t.endTrails();
        assertSame(stroke, heard[0]);
        assertEquals(asList(2, b, 5, "e", 4L), asList(stroke.getTrails().size(), stroke.getBlock(),
                stroke.getColor(), stroke.getExtInfo(), stroke.getUserId()));
        // With no points pending, ending again yields null and reports nothing new.
        assertNull(t.endTrails());
        t.putTrails(stroke);
        TrailsEntity photo = t.putPhoto(b, 1, 2, 30, 40, 90, "k");
        TrailsEntity other = t.putPhoto(b, 1, 2, 30, 40, 90, "j");
        // The background photo is not part of what getTrails lists, but getLastTrails returns it.
        TrailsEntity bg = t.putBgPhoto(b, "bg");
        // Equal end times leave the order open, so these two compare as sets.
        assertEquals(new HashSet<>(asList(stroke.getTrailID(), photo.getTrailID(), other.getTrailID())),
                new HashSet<>(ids(t.getTrails(b))));
        assertEquals(bg.getTrailID(), t.getLastTrails(b).getTrailID());
        assertEquals(7, t.putBgColor(7).getColor());
        assertEquals(7, t.getLastTrails().getColor());

        // Deleting photo "k" returns a trail of type 21 carrying that key, and the photo drops out
        // of the listing.
        TrailsEntity del = t.delPhotoTrails(b, "k");
        assertEquals(asList(21, "k"), asList(del.getTrailType(), del.getExtInfo()));
        assertEquals(new HashSet<>(asList(stroke.getTrailID(), other.getTrailID())), new HashSet<>(ids(t.getTrails(b))));
        // This command returns a trail of its own type and leaves only the stroke listed.
        assertEquals(11, t.exeCommand(b, 11).getTrailType());
        assertEquals(asList(stroke.getTrailID()), ids(t.getTrails(b)));
        // After this command nothing is listed, yet the background photo is still the block's last
        // trail; after command 10 there is no last trail at all.
        t.exeCommand(b, 13);
        assertEquals(0, t.getTrails(b).size());
        assertEquals(bg.getTrailID(), t.getLastTrails(b).getTrailID());
        t.exeCommand(b, 10);
        assertNull(t.getLastTrails(b));
        // The update time is set low on purpose; after command 2 the stored block's update time
        // reads above 1.
        t.updateBlockLastTime(b, 1);
        t.exeCommand(b, 2);
        s.clear();
        assertTrue(t.getblockByblockKey(b).getUpdateTime() > 1);
    }

    @Test
    public void getTrailsShowsStrokesAndNewestPhotoPerKey() {
        TrailsManageModule t = module().setup("n");
        String b = t.initBlock().getStartBlock();
        // newK is put after oldK but has the earlier end time; getTrails shows newK and hides
        // oldK, and orders the listing by end time: 5, 10, 30.
        TrailsEntity stroke = tr(b, 0, 10, null), oldK = tr(b, 1, 20, "k"), newK = tr(b, 1, 5, "k"),
                j = tr(b, 1, 30, "j");
        // Neither the type 3 and type 21 trails in b nor the stroke in block c appear in b's
        // listing.
        t.putTrails(asList(stroke, oldK, newK, j, tr(b, 3, 1, "bg"), tr(b, 21, 2, "k"), tr("c", 0, 3, null)));
        assertEquals(asList(newK.getTrailID(), stroke.getTrailID(), j.getTrailID()), ids(t.getTrails(b)));
        // Each call removes the listed trail with the latest end time and returns its ID: j at 30,
        // then the stroke at 10, then newK at 5.
        assertEquals((long) j.getTrailID(), t.delOneBlcokTrail(b));
        assertEquals((long) stroke.getTrailID(), t.delOneBlcokTrail(b));
        assertEquals((long) newK.getTrailID(), t.delOneBlcokTrail(b));
        // With the newest photo gone, the older one of its key shows again.
        assertEquals(asList(oldK.getTrailID()), ids(t.getTrails(b)));
        // A block with nothing to delete gives -1.
        assertEquals(-1, t.delOneBlcokTrail("none"));
    }

    @Test
    public void asyncSaveWritesOnItsOwnThread() throws Exception {
        TrailsManageModule t = module().setup("n");
        // Writes now go through a separate writer thread instead of the caller's thread.
        t.asyncSave(true);
        // The writer needs the module's lock, which this thread holds.
        synchronized (t) {
            t.putTrails(asList(tr("a", 0, 1, null)));
            Thread.sleep(100);
            // While this thread holds the lock, the queued trail has not reached the table.
            assertEquals(0, s.getTrailsEntityDao().count());
        }
        // Polls for up to 250 × 20 ms = 5 s for the writer to store the row.
        for (int i = 0; i < 250 && s.getTrailsEntityDao().count() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, s.getTrailsEntityDao().count());
        // dispose, while the writer waits, still stores what was queued.
        Thread disposer = new Thread(t::dispose);
        synchronized (t) {
            t.putTrails(tr("a", 0, 2, null));
            t.putTrails(tr("a", 0, 3, null));
            disposer.start();
            Thread.sleep(100);
        }
        // join waits for dispose to return; by then all three queued rows are stored.
        disposer.join();
        assertEquals(3, s.getTrailsEntityDao().count());
    }

    @Test
    public void storedPointsAndPhotoReadBack() {
        TrailsManageModule t = module().setup("n");
        String b = t.initBlock().getStartBlock();
        // Negative, fractional and large values are used, and later compared with delta 0, to
        // check that points are stored without loss.
        PointEntity p1 = pt(1.5f, -2, 3, 0.25f, 7), p2 = pt(400, 500.5f, 6, 0.75f, 80);
        t.putTrail(p1, b, 1, "e");
        t.putTrail(p2, b, 1, "e");
        t.putTrails(t.endTrails());
        // Clearing the session makes getLastTrails read the points back from the database.
        s.clear();
        TrailsEntity read = t.getLastTrails(b);
        assertEquals(2, read.getTrails().size());
        assertArrayEquals(values(p1), values(read.getTrails().get(0)), 0);
        assertArrayEquals(values(p2), values(read.getTrails().get(1)), 0);
        // A point edited in place is stored as edited.
        read.getTrails().get(1).setX(9);
        // Writing the edited entity back through the DAO is enough for the edited point to be read
        // back later.
        s.getTrailsEntityDao().update(read);
        s.clear();
        assertEquals(9, t.getLastTrails(b).getTrails().get(1).getX(), 0);

        t.putPhoto(b, 10, 20, 30, 40, 90, "k");
        s.clear();
        // A photo trail reads back with a PhotoEntity as its first element, holding position, size
        // and rotation.
        PhotoEntity photo = (PhotoEntity) t.getLastTrails(b).getTrails().get(0);
        assertArrayEquals(new float[]{10, 20, 30, 40, 90}, new float[]{photo.getX(), photo.getY(),
                photo.getWidth(), photo.getHeight(), photo.getRotate()}, 0);
    }
}

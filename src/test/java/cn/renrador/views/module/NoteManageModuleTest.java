/*
 * Exercises NoteManageModule against a greenDAO session on a Robolectric database. The tests cover
 * creating notes in each form and reading them back from a second instance, listing notes by
 * update time, and listing pages. They also cover deleting a note with its pages and trails, and
 * moving a temporary note to a new key. Most tests share session s with module m, so rows inserted
 * directly through the DAOs are visible to it.
 */
package cn.renrador.views.module;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class NoteManageModuleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opens "t.db" through the generated helper; the session backs module m and the direct
     * inserts.
     */
    private final DaoSession s = new DaoMaster(new DaoMaster.DevOpenHelper(app, "t.db").getWritableDatabase()).newSession();
    private final NoteManageModule m = new NoteManageModule(app, s);

    /** Stores a block and one stroke in it. */
    private void block(String note, String key, long page) {
        // A null id lets greenDAO assign one; NextBlock and UpdateTime are left null.
        s.getBlockEntityDao().insert(new BlockEntity(null, note, key, null, page, null));
        // One stroke of type 0 with color 1 and no points, keyed by the block so the test can
        // trace deletes per block.
        s.getTrailsEntityDao().insert(new TrailsEntity(null, 0, key, null, 0, 0, 0, 1, null));
    }

    private static List<Object> keys(List<?> list) {
        List<Object> keys = new ArrayList<>();
        for (Object o : list) {
            // Notes report their title and blocks their BlockKey, so one helper compares both
            // kinds of list.
            keys.add(o instanceof NoteEntity ? ((NoteEntity) o).getTitle() : ((BlockEntity) o).getBlockKey());
        }
        return keys;
    }

    @Test
    public void createsNotesInEachFormAndReadsThemBack() {
        // Built from the context alone, unlike m, so it does not use the test's session.
        NoteManageModule notes = new NoteManageModule(app);
        // true stores IsHorizontal as 1 and 7 becomes UserId; the device type defaults to 0.
        NoteEntity a = notes.createNote("a", true, 7);
        NoteEntity b = notes.createNote("b", false, 8, DeviceType.T9A.getValue());
        // Keyed by the category "cat", as the next assertion shows.
        NoteEntity c = notes.createNote("c", false, 9, "cat", true);
        assertTrue(a.getNoteID() > 0 && b.getNoteID() > a.getNoteID());
        assertEquals("cat", c.getNoteKey());
        // The key of a T9 note is its category, so a second note of it is refused with ID 0.
        assertEquals(0L, (long) notes.createNote("d", false, 9, "cat", true).getNoteID());
        // As named, it returns false when the category is already taken and true when it is free.
        assertFalse(notes.checkCategoryhaving("cat"));
        assertTrue(notes.checkCategoryhaving("dog"));

        // A second instance reads the same rows, so notes outlive the instance that created them.
        NoteManageModule other = new NoteManageModule(app);
        NoteEntity ra = other.getNoteEntity(a.getNoteKey());
        assertEquals(asList("a", 1, 7L, 0), asList(ra.getTitle(), ra.getIsHorizontal(), ra.getUserId(), ra.getDeviceType()));
        assertEquals(DeviceType.T9A.getValue(), other.getNoteEntity(b.getNoteKey()).getDeviceType());
        assertEquals("c", other.getNoteEntity("cat").getTitle());
        assertNull(other.getNoteEntity("dog"));
    }

    @Test
    public void listsNotesNewestFirstAndPagesByUpdateTime() {
        for (int t : new int[]{200, Integer.MAX_VALUE, 100, 300}) {
            // Update times 200, Integer.MAX_VALUE, 100 and 300, inserted out of order, with keys
            // and titles taken from the time.
            m.createNote(new NoteEntity(null, "t" + t, "k" + t, 0, 0, 0, t, t));
        }
        // All notes, newest update first, including the one at Integer.MAX_VALUE.
        assertEquals(asList("t" + Integer.MAX_VALUE, "t300", "t200", "t100"), keys(m.getAllNotes()));
        // The note at Integer.MAX_VALUE is left out of the recent list.
        assertEquals(asList("t300", "t200", "t100"), keys(m.getNoteLately()));
        // Update times below 300, newest first, limited to one note.
        assertEquals(asList("t200"), keys(m.getNotes(300, 1)));
        // Without the limit, both older notes come back.
        assertEquals(asList("t200", "t100"), keys(m.getNotes(300)));
    }

    @Test
    public void listsBlocksByPageAndDeletesNoteWithBlocksAndTrails() {
        m.createNote(new NoteEntity(null, "n", "n", 0, 0, 0, 1, 1));
        m.createNote(new NoteEntity(null, "o", "o", 0, 0, 0, 1, 1));
        block("n", "b1", 1);
        block("n", "b3", 3);
        block("n", "b2", 2);
        block("o", "ob", 1);
        // Pages inserted as 1, 3, 2 come back by descending page number.
        assertEquals(asList("b3", "b2", "b1"), keys(m.getNoteBlockList("n")));
        // An empty note key gives null, not an empty list.
        assertNull(m.getNoteBlockList(""));
        assertEquals("b2", m.getBlockByNoteKeyAndPageNumber("n", 2).getBlockKey());
        assertEquals("ob", m.getBlockByNoteKeyAndPageNumber("o", 1).getBlockKey());
        assertNull(m.getBlockByNoteKeyAndPageNumber("n", 4));

        m.deleteNote("n");
        assertNull(m.getNoteEntity("n"));
        // After the delete, the list is empty rather than null.
        assertEquals(0, m.getNoteBlockList("n").size());
        // Only the other note's trail survives, so the delete removed trails by the deleted note's
        // block keys.
        assertEquals("ob", s.getTrailsEntityDao().loadAll().get(0).getBlock());
        assertEquals(1, s.getTrailsEntityDao().count());
        assertEquals("o", m.getNoteEntity("o").getTitle());
    }

    @Test
    public void tmpSaveToNoteMovesTempBlocksAndMediaFolder() {
        // A temporary note keyed "android_tmp", owned by user 5, with device T9W.
        m.createNote("tmp", false, 5, DeviceType.T9W.getValue(), "android_tmp", true);
        block("android_tmp", "tb", 1);
        File media = new File(app.getFilesDir(), "media");
        assertTrue(new File(media, "android_tmp").mkdirs());

        // The media path is passed with a trailing separator, and the folder named after the
        // temporary key is renamed to the new note key.
        NoteEntity note = m.tmpSaveToNote("new", 0, media.getPath() + File.separator);
        // The new note inherits its owner and device from the temporary note.
        assertEquals(asList(5L, DeviceType.T9W.getValue()), asList(note.getUserId(), note.getDeviceType()));
        assertNull(m.getNoteEntity("android_tmp"));
        // The temporary page now belongs to the new note, and its trail is kept.
        assertEquals(asList("tb"), keys(m.getNoteBlockList(note.getNoteKey())));
        assertEquals(1, s.getTrailsEntityDao().count());
        assertTrue(new File(media, note.getNoteKey()).isDirectory());
        assertFalse(new File(media, "android_tmp").exists());
    }
}

/*
 * Persists one page of a note as a greenDAO row. NoteKey ties the page to its note, BlockKey names
 * the page for the trails stored in it, and PageNumber orders the pages. NoteManageModule lists a
 * note's pages by NoteKey in descending PageNumber and deletes them along with the note.
 */
package cn.renrador.model.entity.note;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One page of a note. Blocks form a chain through NextBlock; UpdateTime is epoch milliseconds.
 */
@Entity
public class BlockEntity {
    /**
     * A null id lets greenDAO assign the next row id on insert, which the tests' inserts rely on.
     */
    @Id
    private Long id;
    private String NoteKey;
    /**
     * TrailsEntity.Block holds this key, so changing it detaches the page's trails.
     */
    private String BlockKey;
    private String NextBlock;
    private Long PageNumber;
    private Long UpdateTime;

    /**
     * Takes every column in declaration order, the form greenDAO uses to rebuild a stored row.
     */
    public BlockEntity(Long id, String NoteKey, String BlockKey, String NextBlock, Long PageNumber,
                       Long UpdateTime) {
        this.id = id;
        this.NoteKey = NoteKey;
        this.BlockKey = BlockKey;
        this.NextBlock = NextBlock;
        this.PageNumber = PageNumber;
        this.UpdateTime = UpdateTime;
    }

    public BlockEntity() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNoteKey() {
        return this.NoteKey;
    }

    public void setNoteKey(String NoteKey) {
        this.NoteKey = NoteKey;
    }

    public String getBlockKey() {
        return this.BlockKey;
    }

    public void setBlockKey(String BlockKey) {
        this.BlockKey = BlockKey;
    }

    public String getNextBlock() {
        return this.NextBlock;
    }

    public void setNextBlock(String NextBlock) {
        this.NextBlock = NextBlock;
    }

    public Long getPageNumber() {
        return this.PageNumber;
    }

    public void setPageNumber(Long PageNumber) {
        this.PageNumber = PageNumber;
    }

    public Long getUpdateTime() {
        return this.UpdateTime;
    }

    public void setUpdateTime(Long UpdateTime) {
        this.UpdateTime = UpdateTime;
    }
}

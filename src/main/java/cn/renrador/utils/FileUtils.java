/*
 * Renames a path through File.renameTo; a failure returns false rather than throwing.
 */
package cn.renrador.utils;

import java.io.File;

public class FileUtils {

    /**
     * 文件或文件夹重命名
     */
    public static boolean fileRename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}

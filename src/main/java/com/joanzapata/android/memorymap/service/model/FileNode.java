/*
 * Models a file or folder as a treemap node. Leaves come from a file and a byte size. Folders are
 * built from child nodes that must already exist, because the folder constructor reads each
 * child's per-type size map and modification time. A folder adds up its children's sizes per
 * FileType, takes the largest non-null type as its own type, and takes the latest modification
 * time among itself and its children.
 */
package com.joanzapata.android.memorymap.service.model;

import android.content.Context;

import com.joanzapata.android.memorymap.utils.FileType;
import com.joanzapata.android.memorymap.utils.Utils;
import com.joanzapata.android.treemap.Node;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileNode extends Node<FileNode> {

    public static final Comparator<FileNode> SIZE_COMPARATOR = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode file1, FileNode file2) {
            // Orders by size, largest first: with sizes 10 and 5, file1=10 and file2=5 give 5 <
            // 10, so -1, and the 10-byte node sorts first.
            return file2.getSize() < file1.getSize() ? -1 : (file2.getSize() == file1.getSize() ? 0 : 1);
        }
    };

    public static final Comparator<FileNode> NAME_COMPARATOR = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode file1, FileNode file2) {
            // Plain String.compareTo, so the order is case-sensitive and follows getName, which
            // for folders includes the trailing slash.
            return file1.getName().compareTo(file2.getName());
        }
    };

    private final File file;
    private final FileType fileType;
    private final long lastModified;
    protected final Context context;
    private long size;
    private boolean deleted;
    /**
     * Bytes per FileType under this node; a leaf holds one entry and a folder holds the sums over
     * its children.
     */
    private final Map<FileType, Long> sizeByMediaType;

    /**
     * Creates a leaf FileNode with the given size. The file may be null.
     */
    public FileNode(Context context, File file, long size, int depth) {
        super(size, depth);
        this.file = file;
        this.size = size;
        this.context = context.getApplicationContext();
        this.deleted = false;
        this.sizeByMediaType = new HashMap<FileType, Long>();
        // A null file stands for a leaf with no backing file: its size is recorded under the null
        // key, its type is null and its time is -1.
        if(file != null) {
            lastModified = file.lastModified();
            fileType = FileType.colorEnumOf(Utils.getExtension(file));
            sizeByMediaType.put(fileType, size);
        }
        else {
            lastModified = -1;
            fileType = null;
            // The null key is still summed into parents by fillSizeByMediaType but is skipped by
            // findBiggestMediaType, so a node with no file never decides a folder's type.
            sizeByMediaType.put(null, size);
        }
    }

    /**
     * Instantiates a FileNode that represent a folder that contains childs
     */
    public FileNode(Context context, File file, List<FileNode> childs, int depth) {
        // The children must be fully built first; the size field is left at its default here.
        super(childs, depth);
        this.context = context.getApplicationContext();
        this.file = file;
        sizeByMediaType = fillSizeByMediaType(childs);
        fileType = findBiggestMediaType(sizeByMediaType);
        lastModified = findLastModified(childs);
    }

    private long findLastModified(List<FileNode> childs) {
        // Starts from the folder's own time, so a null folder file throws here; children with time
        // -1 never win the max.
        long result = file.lastModified();
        for(FileNode f : childs) {
            result = Math.max(f.lastModified, result);
        }
        return result;
    }

    /**
     * Picks the type with the most bytes, ignoring the null key. The strict comparison means
     * zero-size entries are never chosen, so null comes back when all typed sizes are 0. For
     * example {IMAGES:300, DATA:500, null:1000} gives DATA.
     */
    private FileType findBiggestMediaType(Map<FileType, Long> sizeByMediaType) {
        FileType value = null;
        long biggest = 0L;
        for(Map.Entry<FileType, Long> it : sizeByMediaType.entrySet()) {
            if(it.getKey() == null) continue;
            if(biggest < it.getValue()) {
                value = it.getKey();
                biggest = it.getValue();
            }
        }
        return value;
    }

    /**
     * Merges the children's maps key by key: children {IMAGES:2, DATA:3} and {IMAGES:5} give
     * {IMAGES:7, DATA:3}.
     */
    private Map<FileType, Long> fillSizeByMediaType(List<FileNode> childs) {
        Map<FileType, Long> result = new HashMap<FileType, Long>();
        for(FileNode child : childs) {
            for(Map.Entry<FileType, Long> oneType : child.sizeByMediaType.entrySet()) {
                Long originalValue = result.get(oneType.getKey());
                if(originalValue == null)
                    originalValue = 0L;
                result.put(oneType.getKey(), originalValue + oneType.getValue());
            }
        }
        return result;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<FileType, Long> getSizeByMediaType() {
        return sizeByMediaType;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean isClickable() {
        return !deleted;
    }

    @Override
    public String getName() {
        // Folder names get a trailing "/" so they can be told apart from files with the same name.
        return isLeaf() ? file.getName() : file.getName() + "/";
    }

    /**
     * Returns the full name of the file/folder
     */
    @Override
    protected String getFullName() {
        return file.getAbsolutePath();
    }

    @Override
    public String getDescription() {
        // Leaves show their formatted size and folders show their parent folder's path; a folder
        // with no parent shows null.
        return isLeaf() ? Utils.formatFileSize(context, size) :
               file.getParentFile() == null ? null : file.getParentFile().getAbsolutePath();
    }

    public FileType getFileType() {
        return fileType;
    }

    public boolean isFreeSpace() {
        return false;
    }
}

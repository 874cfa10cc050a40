/*
 * Lists the storage volumes to offer and keeps them in a static list, built once under a lock. The
 * list starts with the external storage directory. Each line of /proc/mounts then adds a mount
 * point if its path is readable, lists at least one file, uses a supported filesystem type, avoids
 * the excluded prefixes and does not equal an entry already present.
 */
package com.joanzapata.android.memorymap.utils;

import android.content.Context;
import android.os.Environment;

import com.jzap.memorymap.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers all known mount points. To get them, use {@link MountPoint#getMountPoints(android.content.Context)}.
 */
public class MountPoint {

    /**
     * Null until the first successful call; afterwards every call returns this same list instance.
     */
    private static List<MountPoint> mountPoints;
    String title;
    String root;
    private long freeSpace;
    private long usableSpace;
    private long totalSpace;

    /**
     * Keeps the free, usable and total bytes that were read when the object was built.
     */
    MountPoint(String title, String root, long freeSpace, long usableSpace, long totalSpace) {
        this.title = title;
        this.root = root;
        this.freeSpace = freeSpace;
        this.usableSpace = usableSpace;
        this.totalSpace = totalSpace;
    }

    public String getTitle() {
        return title;
    }

    public String getRoot() {
        return root;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MountPoint)) return false;
        MountPoint that = (MountPoint) o;
        // Two mount points match when their roots are equal or their total sizes are equal, so a
        // second path onto a volume of the same total size counts as already present.
        return root.equals(that.root) || this.totalSpace == that.totalSpace ;
    }

    @Override
    public int hashCode() {
        return (int) (usableSpace ^ (usableSpace >>> 32));
    }

    private static String storageCardPath() {
        String result;
        try {
            // The canonical path resolves symbolic links; if that throws, the absolute path is
            // used instead.
            result = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (Exception ex) {
            result = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return result;
    }

    public static synchronized List<MountPoint> getMountPoints(Context context) {

        if (mountPoints != null)
            return mountPoints;
        mountPoints = new ArrayList<MountPoint>();

        String path = storageCardPath();
        File storageCard = new File(path);
        MountPoint storageCardMountPoint = new MountPoint(titleStorageCard(context), path, storageCard.getFreeSpace(),
                storageCard.getUsableSpace(), storageCard.getTotalSpace());
        mountPoints.add(storageCardMountPoint);

            String line;
            try (BufferedReader reader = new BufferedReader(new FileReader(PROC_MOUNTS_FILE))) {
                while ((line = reader.readLine()) != null) {

                    // A /proc/mounts line looks like "/dev/x /mnt/ext vfat rw 0 0": split on runs
                    // of spaces, parts[1] is the mount path and parts[2] is the filesystem type.
                    String[] parts = line.split(" +");
                    if (parts.length >= 3) {
                        final String mountPath = parts[1];
                        final String fs = parts[2];

                        File drive = new File(mountPath);
                        File[] files = drive.listFiles();
                        // Built before the filter so that contains can compare it with earlier
                        // entries; its title is just its path.
                        MountPoint mountPoint = new MountPoint(mountPath, mountPath, drive.getFreeSpace(), drive.getUsableSpace(), drive.getTotalSpace());

                        // A null listing, from an unreadable or missing directory, and an empty
                        // listing are both rejected here.
                        if (drive.canRead() && files != null && files.length > 0 &&
                                !mountPoints.contains(mountPoint) &&
                                (supportedFS.contains(fs)) &&
                                !mountPath.startsWith("/mnt/asec") &&
                                !mountPath.startsWith("/firmware") &&
                                !mountPath.startsWith("/mnt/secure") &&
                                !mountPath.startsWith("/data/mac")) {
                            mountPoints.add(mountPoint);
                        }

                    }
                }
            } catch (Exception ex) {
                // The cache is dropped, so a later call reads the mount points again.
                mountPoints = null;
                // The cache is cleared first, so the failure is not remembered.
                throw new IllegalStateException("Failed to get mount points", ex);
            }

        return mountPoints;
    }

    private static boolean isLink(File directory) {
        boolean isLink = false;
        try {
            if (directory == null) {
                throw new NullPointerException("File must not be null");
            }
            File candidate;
            if (directory.getParent() == null) {
                candidate = directory;
            } else {
                File canon = directory.getParentFile().getCanonicalFile();
                candidate = new File(canon, directory.getName());
            }
            isLink =  !candidate.getCanonicalFile().equals(candidate.getAbsoluteFile());
        } catch (IOException e) {e.printStackTrace();}
        return isLink;
    }

    /**
     * Matched exactly and case-sensitively against the third field of each mount line.
     */
    private static final List<String> supportedFS = Arrays.asList(
            "vfat", "tntfs", "exfat", "texfat", "fuse"
    );

    public static final String PROC_MOUNTS_FILE = "/proc/mounts";

    /**
     * The storage card entry uses a localized title instead of its path.
     */
    private static String titleStorageCard(Context context) {
        return context.getString(R.string.storage_card);
    }
}

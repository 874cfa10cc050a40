package com.joanzapata.android.memorymap.service;

import android.content.Context;
import android.util.Log;

import com.joanzapata.android.memorymap.MemoryMapActivity;
import com.joanzapata.android.memorymap.MemoryMapApplication;
import com.joanzapata.android.memorymap.events.ParsingProgressEvent;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.service.model.FreeSpaceNode;
import com.joanzapata.android.memorymap.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TreeMapMaker {

	private TreeMapMaker() {}

    /**
     * A cancel surfaces as NodeParsingRequest.CancellationException thrown from inside the walk.
     */
    public static final FileNode makeNode(Context context, final File rootFile, NodeParsingRequest.CancellationToken cancellationToken) {
        return recMakeNode(context, rootFile, 0, cancellationToken,
                new ProgressListener() {
                    // Progress is measured against the volume's used space, which is total minus
                    // free.
                    private long maxSize = rootFile.getTotalSpace() - rootFile.getFreeSpace();
                    private long step = maxSize / 100;
                    private long size = 0;

                    public void onProgress(long sizeDiff) {
                        long prevSize = size;
                        size += sizeDiff;
                        // Posts once each time the running total crosses a whole step. For
                        // example, maxSize 10,000,000 gives a step of 100,000. Going from 99,000
                        // to 250,000 bytes crosses two marks but posts one event.
                        if (step > 0 && (int) (prevSize / step) < (int) (size / step)) {
                            MemoryMapApplication.BUS.post(new ParsingProgressEvent((float) size / maxSize));
                        }
                    }
                });
    }

	/** 
	 * Recursively walks through the file tree contained in rootFile
	 * to compute the size.
	 * 
	 * @param context
	 *            A context
	 * @param rootFile
	 *            The file / directory from which to start exploring
	 * @param depth depth (recursion level) of this method
	 * @return A FileNode, with all its childs and sizes populated
	 */
	private static final FileNode recMakeNode(Context context, File rootFile, int depth,
	                                          NodeParsingRequest.CancellationToken cancellationToken,
                                              ProgressListener progressListener) {
        // Check for cancellation
        cancellationToken.throwIfCancelled();

		// if rootFile is not readable, ignore it
		if (!rootFile.canRead()) return null;
		// if rootFile is a directory
		else if (rootFile.isDirectory()) {
			List<FileNode> childs = new ArrayList<FileNode>();
			// Browse childs
            if (rootFile.listFiles()!=null) {
			// Entries that are missing, zero length or symlinks are left out, so linked trees are
			// not walked or counted again.
			for (File f : rootFile.listFiles()) {
				// if f exists and is not empty and is not a symbolic link
				if (f.exists() && f.length() > 0 && ! isSymlink(f)) {
					// Recursive call
					FileNode childNode = recMakeNode(context, f, depth + 1,
                            cancellationToken, progressListener);
						// Add only if f is not null
						if (childNode != null)
							childs.add(childNode);
					}
				}
			}
			// An empty or unlistable directory still yields a node, with no children.
			return new FileNode(context, rootFile, childs, depth);
		}
		// if rootFile is a file
		else if (rootFile.isFile()) {
            // Only regular files report progress. Directories add nothing of their own.
            long size = rootFile.length();
			// notify that processing progressed
            progressListener.onProgress(size);
			return new FileNode(context, rootFile, size, depth);
		}
		// Anything that is neither a file nor a directory gives null, and the caller drops it.
		return null;
	}

    /**
     * Adds a free space child at most once. It builds a new root at depth 0 from a copy of the
     * children list.
     */
    public static FileNode addFreeSpace(Context context, FileNode rootNode) {
        FreeSpaceNode freeSpaceNode = Utils.findFreeSpaceNode(rootNode);
        if (freeSpaceNode == null) {
            ArrayList<FileNode> childs = new ArrayList<FileNode>(rootNode.getChilds());
            childs.add(FreeSpaceNode.fromParent(rootNode));
            rootNode = new FileNode(context, rootNode.getFile(), childs, 0);
        }
        return rootNode;
    }

    /**
     * Inverse of addFreeSpace. Returns the given node when there is no free space child.
     */
    public static FileNode removeFreeSpace(Context context, FileNode rootNode) {
        FreeSpaceNode freeSpaceNode = Utils.findFreeSpaceNode(rootNode);
        if (freeSpaceNode != null) {
            ArrayList<FileNode> childs = new ArrayList<FileNode>(rootNode.getChilds());
            childs.remove(freeSpaceNode);
            rootNode = new FileNode(context, rootNode.getFile(), childs, 0);
        }
        return rootNode;
    }

	/**
	 * Tells if the given file is a symbolik link or not
	 */
	public static boolean isSymlink(File f) {
		try {
			File candidate;
			// A file with no parent is compared as it is.
			if (f.getParent() == null) {
				candidate = f;
			} else {
				// Only the parent is canonicalized, so a link in an ancestor folder does not make
				// f count as a link.
				File canon = f.getParentFile().getCanonicalFile();
				candidate = new File(canon, f.getName());
			}
			return !(candidate.getCanonicalFile().equals(candidate.getAbsoluteFile()));
		} catch (IOException e) {
			Log.e(MemoryMapActivity.TAG, "Error trying to figure out if file is a symlink " + f.getAbsolutePath());
			// On error the file counts as a link, so the walk skips it.
			return true;
		}
	}

    public interface ProgressListener {
        /** Called when some work on the file is made */
        void onProgress(long progress);
    }

}

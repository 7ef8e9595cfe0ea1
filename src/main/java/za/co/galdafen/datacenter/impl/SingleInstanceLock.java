package za.co.galdafen.datacenter.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * A lock held on the file &lt;name&gt;.lock in the temporary folder, so only one process (or one
 * owner within a process) runs under a name at a time. The constructor tries to take the lock;
 * isActive() reports whether another owner already held it.
 */
final class SingleInstanceLock {

    private static final Logger LOG = Logger.getLogger(SingleInstanceLock.class.getName());

    private RandomAccessFile file;
    private FileLock lock;

    SingleInstanceLock(String name) {
        try {
            // The file is created if absent and is never deleted. Only the lock on it counts.
            file = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), name + ".lock"), "rw");
            FileChannel channel = file.getChannel();
            try {
                // tryLock returns null when another process holds the lock.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                // held by another owner in this process
                lock = null;
            }
            if (lock == null) {
                // Without the lock the file is closed at once, so no handle is kept open.
                file.close();
                file = null;
            }
        } catch (IOException e) {
            // After an IOException the lock stays null, so isActive() reports true.
            LogUtils.logException(LOG, e);
        }
    }

    /**
     * @return true when another owner holds the lock, so this one did not get it.
     */
    boolean isActive() {
        return lock == null;
    }

    /**
     * Releases the lock, if this owner holds it.
     */
    void unlock() {
        try {
            if (lock != null) {
                lock.release();
                lock = null;
            }
            if (file != null) {
                file.close();
                file = null;
            }
        } catch (IOException e) {
            LogUtils.logException(LOG, e);
        }
    }
}

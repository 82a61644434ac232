package MITI.sf.common.util;

import java.io.File;

/**
 * Deletes the entries of a folder that are older than a given age: when it starts, then every hour until shutdown().
 * It deletes while holding its own monitor, so callers that synchronize on it are never cleaned under.
 */
public class FileGarbageCollector extends Thread {
    public static final long INTERVAL = 60L * 60 * 1000;

    private final File dir;

    private final long maxAge;

    private boolean stopped;

    public FileGarbageCollector(File dir, long maxAge) {
        this.dir = dir;
        this.maxAge = maxAge;
    }

    @Override
    public synchronized void run() {
        while (!stopped) {
            File[] entries = dir.listFiles();
            long oldest = System.currentTimeMillis() - maxAge;
            for (int i = 0; entries != null && i < entries.length; i++) {
                if (entries[i].lastModified() < oldest) {
                    delete(entries[i]);
                }
            }
            try {
                wait(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    private static void delete(File entry) {
        File[] entries = entry.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++) {
            delete(entries[i]);
        }
        entry.delete();
    }
}

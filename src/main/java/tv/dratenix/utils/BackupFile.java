/*
 * Moves a file aside to a backup path with a suffix so that its replacement can be written, then
 * either commits with delete() or restores with rollback(). close() calls rollback, so a
 * try-with-resources block restores the original unless delete() ran first. Both delete() and
 * rollback() clear the fields, so a second call does nothing. recover() is a static fallback for a
 * backup left behind when neither method ran.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import tv.dratenix.support.LoiLog;

public final class BackupFile implements Closeable {
    private File mOriginal;
    private File mBackup;
    private boolean mExists;

    /**
     * Throws IllegalArgumentException for an empty suffix, which would make the backup path equal
     * the source path.
     */
    public BackupFile(@NonNull File src, @NonNull String suffixToBackup)
            throws IOException {
        if (suffixToBackup.length() <= 0) {
            throw new IllegalArgumentException();
        }
        mOriginal = src;
        mExists = mOriginal.exists();
        final File backup = new File(mOriginal.getPath() + suffixToBackup);
        if (backup.exists()) {
            if (!backup.delete()) {
                LoiLog.w("Failed to delete old backup file.");
            }
        }
        // When the source file is missing, nothing is renamed, mBackup stays null and rollback
        // only removes any file that was created later.
        if (!mExists) {
            return;
        }
        if (!mOriginal.renameTo(backup)) {
            throw new IOException("Failed to rename for backup.");
        }
        mBackup = backup;
    }

    /**
     * Does nothing if src still exists, because then the backup is stale rather than the only
     * copy.
     */
    public static void recover(@NonNull File src, @NonNull String suffixToRestore) {
        if (src.exists()) {
            return;
        }
        final File backup = new File(src.getPath() + suffixToRestore);
        if (!backup.exists()) {
            return;
        }
        if (!backup.renameTo(src)) {
            LoiLog.w("Failed to rename for recovery.");
        } else {
            LoiLog.i("Recovery for backup file.");
        }
    }

    public File file() {
        return mBackup;
    }

    public void delete() {
        mOriginal = null;
        final File backup = mBackup;
        mBackup = null;
        if (backup == null) {
            return;
        }
        if (!backup.exists()) {
            return;
        }
        if (!backup.delete()) {
            LoiLog.w("Failed to delete backup file.");
        }
    }

    public void rollback() throws IOException {
        final File src = mOriginal;
        mOriginal = null;
        final File backup = mBackup;
        mBackup = null;
        if (src == null) {
            return;
        }
        // Deletes the partly written replacement before moving the backup back, since renameTo may
        // fail on an existing target.
        if (mExists) {
            if (backup == null) {
                return;
            }
            if (src.exists()) {
                if (!src.delete()) {
                    LoiLog.w("Failed to delete exist file for rollback.");
                }
            }
            if (!backup.exists()) {
                return;
            }
            if (!backup.renameTo(src)) {
                throw new IOException("Failed to rename for rollback.");
            }
        } else {
            if (src.exists()) {
                if (!src.delete()) {
                    throw new IOException("Failed to delete for rollback.");
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        rollback();
    }
}

/*
 * Static helpers for moving data between readers, writers, streams, files and file descriptors,
 * reading or writing whole text, and deleting files or directory trees. Every copy and text
 * overload funnels into one of the two buffered copy loops, opening and closing its own streams
 * around it. delete walks a directory tree without recursion, using deleteChildren to empty each
 * directory and push its subdirectories onto a shared deque. delayDelete schedules delete through
 * the main Dispatcher and reposts itself while deletion keeps failing.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import tv.dratenix.promise.Dispatcher;
import tv.dratenix.support.LoiLog;

public final class FileUtils{
    private FileUtils(){}

    /**
     * Buffer length for both copy loops: 8192 chars or bytes per read.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    /**
     * Reads up to DEFAULT_BUFFER_SIZE chars at a time until read returns -1, writing only the
     * count actually read, then flushes dest; neither side is closed. The total is a long so
     * counts past Integer.MAX_VALUE don't overflow, and an empty source returns 0.
     */
    public static long copy(@NonNull Reader src, @NonNull Writer dest) throws IOException{
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        int readCount;
        long totalReadCount = 0;

        while((readCount = src.read(buffer)) != -1){
            dest.write(buffer, 0, readCount);
            totalReadCount += readCount;
        }
        dest.flush();

        return totalReadCount;
    }

    /**
     * Byte version of the loop above, with the same flush, no-close and total-count rules.
     */
    public static long copy(@NonNull InputStream src, @NonNull OutputStream dest) throws IOException{
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int readCount;
        long totalReadCount = 0;

        while((readCount = src.read(buffer)) != -1){
            dest.write(buffer, 0, readCount);
            totalReadCount += readCount;
        }
        dest.flush();

        return totalReadCount;
    }

    /**
     * Both streams are closed in reverse order after copying; dest is created or truncated, not
     * appended to. The descriptor overloads below follow the same pattern.
     */
    public static long copy(@NonNull File src, @NonNull File dest) throws IOException{
        try(FileInputStream srcStream = new FileInputStream(src)){
            try(FileOutputStream destStream = new FileOutputStream(dest)){
                return copy(srcStream, destStream);
            }
        }
    }

    public static long copy(@NonNull FileDescriptor src, @NonNull FileDescriptor dest) throws IOException{
        try(FileInputStream srcStream = new FileInputStream(src)){
            try(FileOutputStream destStream = new FileOutputStream(dest)){
                return copy(srcStream, destStream);
            }
        }
    }

    public static long copy(@NonNull File src, @NonNull FileDescriptor dest) throws IOException{
        try(FileInputStream srcStream = new FileInputStream(src)){
            try(FileOutputStream destStream = new FileOutputStream(dest)){
                return copy(srcStream, destStream);
            }
        }
    }

    public static long copy(@NonNull FileDescriptor src, @NonNull File dest) throws IOException{
        try(FileInputStream srcStream = new FileInputStream(src)){
            try(FileOutputStream destStream = new FileOutputStream(dest)){
                return copy(srcStream, destStream);
            }
        }
    }

    /**
     * Decodes with the platform default charset, and closing the InputStreamReader also closes
     * src, so the caller's stream is closed on return.
     */
    public static String readAllText(@NonNull InputStream src) throws IOException{
        try(InputStreamReader reader = new InputStreamReader(src)){
            try(StringWriter writer = new StringWriter()){
                copy(reader, writer);
                return writer.toString();
            }
        }
    }

    public static String readAllText(@NonNull FileDescriptor src) throws IOException{
        try(FileInputStream reader = new FileInputStream(src)){
            return readAllText(reader);
        }
    }

    public static String readAllText(@NonNull File srcPath) throws IOException{
        try(FileInputStream reader = new FileInputStream(srcPath)){
            return readAllText(reader);
        }
    }

    /**
     * Encodes with the platform default charset; null is treated as empty text, so dest is still
     * opened and closed. Closing the OutputStreamWriter also closes dest.
     */
    public static void writeAllText(@NonNull OutputStream dest, String src) throws IOException{
        if(src == null){
            src = "";
        }
        try(StringReader reader = new StringReader(src)){
            try(OutputStreamWriter writer = new OutputStreamWriter(dest)){
                copy(reader, writer);
            }
        }
    }

    public static void writeAllText(@NonNull FileDescriptor dest, String src) throws IOException{
        try(FileOutputStream writer = new FileOutputStream(dest)){
            writeAllText(writer, src);
        }
    }

    public static void writeAllText(@NonNull File destPath, String src) throws IOException{
        try(FileOutputStream writer = new FileOutputStream(destPath)){
            writeAllText(writer, src);
        }
    }

    /**
     * Deletes each plain file directly inside src and appends each subdirectory to the tail of
     * childDirs, returning how many were appended. The first file that cannot be deleted makes it
     * return -1 at once, leaving earlier deletions done and already appended directories in
     * childDirs.
     */
    public static int deleteChildren(@NonNull File src, @NonNull ArrayDeque<File> childDirs){
        if(!src.isDirectory()){
            throw new IllegalArgumentException();
        }

        int dirCount = 0;
        for(File file : src.listFiles()){
            if(file.isDirectory()){
                dirCount++;
                childDirs.addLast(file);
            }else{
                if(file.delete()){
                    LoiLog.d("delete file. path="+file.getAbsolutePath());
                }else{
                    return -1;
                }
            }
        }
        return dirCount;
    }

    public static boolean delete(@NonNull File src){
        // A missing target counts as success.
        if(!src.exists()){
            LoiLog.d("The deleting target is already not exists. path="+src.getAbsolutePath());
            return true;
        }

        // The deque's tail is the directory being worked on. It is deleted and popped only when a
        // scan finds no subdirectories; otherwise the loop descends into the last one pushed and
        // rescans the parent later. Example: A holding file f and directory B with file g runs
        // scan A (delete f, push B, 1), scan B (delete g, 0, delete B), rescan A (0, delete A),
        // then the deque is empty.
        if(src.isDirectory()){
            ArrayDeque<File> dirStack = new ArrayDeque<>();
            dirStack.addLast(src);
            while(dirStack.size() > 0){
                File currentDir = dirStack.getLast();
                int childDirCount = deleteChildren(currentDir, dirStack);
                if(childDirCount == 0){
                    if(currentDir.delete()){
                        LoiLog.d("delete dir. path="+currentDir.getAbsolutePath());
                        dirStack.removeLast();
                    }else{
                        return false;
                    }
                }else if(childDirCount < 0){
                    // A file that could not be deleted stops the walk; everything already removed
                    // stays removed.
                    return false;
                }
            }
            return true;
        }else{
            if(src.delete()){
                LoiLog.d("delete file. path="+src.getAbsolutePath());
                return true;
            }else{
                return false;
            }
        }
    }

    public static void ensureDirs(@NonNull File src) throws IOException{
        if(!src.exists()){
            // mkdirs also creates missing parents; an existing path, even a plain file, is
            // accepted without checking that it is a directory. mkdirs fails where another thread
            // made the directory meanwhile, which is accepted too.
            if(!src.mkdirs() && !src.isDirectory()){
                throw new IOException("Failed to create directory.("+src.getPath()+")");
            }
        }
    }

    /**
     * Returns immediately and the outcome is only logged. The counter lives outside the runnable
     * so every repost of the same instance shares it.
     */
    public static void delayDelete(@NonNull final File src, final int delay, final int maxRetryCount){
        final AtomicInteger retryCount = new AtomicInteger();

        Dispatcher.getMainDispatcher().post(new Runnable(){
            @Override
            public void run(){
                int currentRetryCount = retryCount.get();
                LoiLog.d("Trying to delete. retry="+currentRetryCount+", file="+src);

                // A target that no longer exists ends the attempts without error.
                if(!src.exists()){
                    LoiLog.d("Not exists. retry="+currentRetryCount+", file="+src);
                    return;
                }

                if(FileUtils.delete(src)){
                    LoiLog.d("Succeeded to delete. retry="+currentRetryCount+", file="+src);
                    return;
                }

                // The count is read before this increment, so with maxRetryCount 2 attempts run at
                // counts 0, 1 and 2, and the third failure raises it to 3 and stops: at most
                // maxRetryCount + 1 attempts.
                if(retryCount.incrementAndGet() <= maxRetryCount){
                    LoiLog.d("Delay. retry="+currentRetryCount+", file="+src);
                    // Repost this runnable so the retry counter is kept across attempts
                    Dispatcher.getMainDispatcher().post(this, delay);
                }else{
                    LoiLog.d("Failed to delete. retry="+currentRetryCount+", file="+src);
                }
            }
        }, delay);
    }
}

/*
 * Splits and joins path strings on the platform separator without touching the file system.
 * getFileName and getDirName return the input unchanged when it has no separator. Extension
 * handling looks only at the file-name part, so dots in directory names are ignored.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public final class FilePathUtils {

    @Nullable
    private static String getLastSegment(
            @Nullable String path,
            char delimiter
    ) {
        if (path == null)
            return null;
        int i = path.lastIndexOf(delimiter);
        if (i < 0) return null;
        // The result keeps the delimiter: "/a/b.txt" split on '/' gives "/b.txt", and split on '.'
        // gives ".txt".
        return path.substring(i);
    }

    @Nullable
    private static String removeLastSegment(
            @Nullable String path,
            char delimiter
    ) {
        if (path == null)
            return null;
        int i = path.lastIndexOf(delimiter);
        if (i < 0) return null;
        // The delimiter is excluded: "/a/b.txt" gives "/a", and "/b" gives "".
        return path.substring(0, i);
    }

    public static String getFileName(@Nullable String path) {
        String fileName = getLastSegment(path, File.separatorChar);
        if (fileName == null)
            return path;
        return fileName;
    }

    public static String getDirName(@Nullable String path) {
        String dirName = removeLastSegment(path, File.separatorChar);
        if (dirName == null)
            return path;
        return dirName;
    }

    @NonNull
    public static String getExtension(@Nullable String path) {
        String fileName = getFileName(path);
        // The returned extension includes its dot, e.g. ".txt"; a name with no dot yields "".
        String ext = getLastSegment(fileName, '.');
        if (ext == null)
            return "";
        return ext;
    }

    public static String getFileNameWithoutExtension(
            @Nullable String path
    ) {
        String fileName = getFileName(path);
        String name = removeLastSegment(fileName, '.');
        if (name == null)
            return fileName; // Probably the file has no extension.
        return name;
    }

    public static String append(
            @NonNull String dirName,
            @NonNull String fileName
    ) {
        boolean dirEndsWithSep = dirName.endsWith(File.separator);
        boolean fileNameStartsWithSep = fileName.startsWith(File.separator);
        // Avoids a doubled separator: "/a/" plus "/b" becomes "/a/b".
        if (dirEndsWithSep && fileNameStartsWithSep)
            return dirName + fileName.substring(1);
        if (dirEndsWithSep)
            return dirName + fileName;
        if (fileNameStartsWithSep)
            return dirName + fileName;
        return dirName + File.separator + fileName;
    }

    @NonNull
    public static String changeExtension(
            @NonNull String oldPath,
            @NonNull String newExtension
    ) {
        String dirName = getDirName(oldPath);
        String oldNameWithoutExt = getFileNameWithoutExtension(oldPath);
        // newExtension must carry its own dot. "/a/b.txt" gives dirName "/a" and name "/b", which
        // becomes "/b.png"; the separator kept by getFileName lets append produce "/a/b.png".
        String newFileName = oldNameWithoutExt + newExtension;
        // With no separator, dirName would be the whole path, so append would give "b.txt/b.png";
        // "b.txt" instead returns "b.png".
        if (oldPath.indexOf(File.separatorChar) < 0)
            return newFileName;
        return append(dirName, newFileName);
    }

    private FilePathUtils() { }

}

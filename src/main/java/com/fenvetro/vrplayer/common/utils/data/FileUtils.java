/*
 * Helpers for storing media under the external storage root. Each save method builds a directory
 * from the root plus a relative folder name and creates it. Unless overwriting, it picks a file
 * name that avoids existing files. It then writes the data and broadcasts a media scanner request
 * for the new file. createFilename runs the same naming steps but writes nothing.
 */
package com.fenvetro.vrplayer.common.utils.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * Folder paths begin with a slash because they are appended directly to the external storage
     * path.
     */
    public static String PATH_DUMP_FOLDER = "/V360/V360 Dumps";
    public final static String PATH_VIDEO_FOLDER = "/V360/V360 Videos";
    public final static String PATH_CLIPS_FOLDER = "/V360/V360 Clips";
    public final static String PATH_DOWNLOAD_FOLDER = "/V360/V360 Photos";
    public final static String PATH_SHARE_FOLDER = "/V360/V360 Shared";

    /**
     * A null stream is a no-op and an IOException from close is dropped, so this never throws a
     * checked exception.
     */
    public static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException shutup) {
                // Ignore
            }
        }
    }

    public static void closeQuietly(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException shutup) {
                // Ignore
            }
        }
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // The destination stream is opened without append, so any existing content is replaced.
        // The source's full size is passed as the byte count.
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public static String createFilename(final Context context, String fileName, String dirName,
            boolean overwrite) {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + dirName;
        File newF = new File(path);

        newF.mkdirs();
        File out = new File(path, fileName);

        // Without overwrite, a counter goes before the last dot until a free name is found: with
        // photo.jpg and photo-1.jpg present, the result is photo-2.jpg. fileName must contain a
        // dot here, or lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        if (!overwrite) {
            int fileNo = 1;
            String nameNoExt = fileName.substring(0, fileName.lastIndexOf('.'));
            String ext = fileName.substring(fileName.lastIndexOf('.'));
            while (out.exists()) {
                out = new File(path, nameNoExt + "-" + fileNo + ext);
                fileNo++;
            }
        }

        // Only the path is returned; the directory is created but the file is not.
        return out.getAbsolutePath();
    }

    public static File saveAnimatedImage(final Context context, String fileName, String dirName,
            byte[] gifData, boolean overwrite) throws IOException {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + dirName;
        File newF = new File(path);

        newF.mkdirs();
        // fileName comes without an extension and .gif is appended, so "anim" becomes anim.gif,
        // then anim-1.gif, anim-2.gif and so on if those exist.
        File out = new File(path, fileName + ".gif");

        if (!overwrite) {
            int fileNo = 1;
            while (out.exists()) {
                out = new File(path, fileName + "-" + fileNo + ".gif");
                fileNo++;
            }
        }

    
        FileOutputStream stream=null;
        try {
            // A write error is passed on, so the file is neither broadcast nor returned.
            stream = new FileOutputStream(out);
            stream.write(gifData);

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing the caught Exception still fits throws IOException, because Java's
            // precise rethrow sees that only IOException or unchecked exceptions can reach here.
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        // The media scanner broadcast makes the file known to media apps. It is sent only after
        // the stream has closed without error.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(out));
        context.sendBroadcast(intent);
        return out;
    }

    public static File saveImage(final Context context, String fileName, String dirName,
            Bitmap bmp, boolean overwrite) throws IOException {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + dirName;
        File newF = new File(path);

        newF.mkdirs();
        File out = new File(path, fileName);

        if (!overwrite) {
            int fileNo = 1;
            String nameNoExt = fileName.substring(0, fileName.lastIndexOf('.'));
            String ext = fileName.substring(fileName.lastIndexOf('.'));
            while (out.exists()) {
                out = new File(path, nameNoExt + "-" + fileNo + ext);
                fileNo++;
            }
        }

    
        FileOutputStream stream=null;
        try {
            stream = new FileOutputStream(out);
            // The bitmap is always encoded as JPEG at quality 100, whatever extension fileName
            // has. A false return from compress becomes an IOException.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                throw new IOException("Could not compress " + out);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(out));
        context.sendBroadcast(intent);
        return out;
    }

    public static File saveImage(final Context context, String fileName, String dirName,
            File sourceFile, boolean overwrite) throws IOException {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + dirName;
        File newF = new File(path);

        newF.mkdirs();
        File out = new File(path, fileName);

        if (!overwrite) {
            int fileNo = 1;
            // Same collision rule as createFilename: fileName must contain a dot when overwrite is
            // false.
            String nameNoExt = fileName.substring(0, fileName.lastIndexOf('.'));
            String ext = fileName.substring(fileName.lastIndexOf('.'));
            while (out.exists()) {
                out = new File(path, nameNoExt + "-" + fileNo + ext);
                fileNo++;
            }
        }

        // copyFile replaces existing content only when overwrite is true; otherwise out is a name
        // no file uses yet.
        FileUtils.copyFile(sourceFile, out);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(out));
        context.sendBroadcast(intent);
        return out;
    }

    /**
     * interface definition for the copy stream progress callback
     */
    public interface CopyStreamProgressListener {

        /**
         * callback method called with the bytes that were copied.
         *
         * @param totalBytesCopied
         *            so far copies bytes
         */
        public void onProgressUpdate(int totalBytesCopied);

    }
}

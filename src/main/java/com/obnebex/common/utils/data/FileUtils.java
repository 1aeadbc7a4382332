/*
 * Helpers that write bitmaps, GIF bytes or copied files into folders under external storage. When
 * overwriting is off they pick the first free numbered name. The save methods then broadcast a
 * media-scan intent for the new file, while createFilename only computes the path.
 */
package com.obnebex.common.utils.data;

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
   * Each folder begins with a slash because it is appended directly to the absolute external
   * storage path.
   */
  public static final String PATH_VIDEO_FOLDER = "/V360/V360 Videos";
  public static final String PATH_DOWNLOAD_FOLDER = "/V360/V360 Photos";
  public static final String PATH_CLIPS_FOLDER = "/V360/V360 Clips";
  public static final String PATH_SHARE_FOLDER = "/V360/V360 Shared";
  public static         String PATH_DUMP_FOLDER = "/V360/V360 Dumps";

  /**
   * Null-safe close that swallows IOException, so a failure to close is not reported.
   */
  public static void closeQuietly(InputStream input) {
    if (input != null) {
      try {
        input.close();
      } catch (IOException ignore) {
      }
    }
  }

  public static void closeQuietly(OutputStream output) {
    if (output != null) {
      try {
        output.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Copy the sourceFile content into the destFile.
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    // A missing destination is created first; the FileOutputStream below truncates an existing
    // one, so its old content is replaced.
    if (!destFile.exists()) {
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;

    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      // Copies into the destination starting at position 0, for the byte length the source reports
      // at this moment.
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

  public static String createFilename(Context context, String filename, String folder, boolean overwrite) {
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
    new File(path).mkdirs();
    File file = new File(path, filename);
    if (!overwrite)
    {
      int count = 1;
      // filename must contain a dot, otherwise lastIndexOf returns -1 and substring throws
      // StringIndexOutOfBoundsException; pano.jpg splits into pano and .jpg.
      String fname = filename.substring(0, filename.lastIndexOf('.'));
      String ext = filename.substring(filename.lastIndexOf('.'));
      // Counts up from 1, e.g. with pano.jpg and pano-1.jpg already present the result is
      // pano-2.jpg.
      while( file.exists() ) {
        file = new File(path,fname+"-"+count+ext);
        count++;
      }
    }

    // No file is created here; when overwrite is true the path is returned whether or not a file
    // already exists there.
    return file.getAbsolutePath();
  }

  public static File saveAnimatedImage(Context context, String filename, String folder, byte[] gifData, boolean overwrite)  throws IOException {
    FileOutputStream out = null;
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
    new File(path).mkdirs();
    // The .gif extension is added here, so filename comes without one; clip becomes clip.gif, or
    // clip-1.gif and so on when that name is taken.
    File file = new File(path, filename + ".gif");
    if (!overwrite)
    {
      int count = 1;
      while( file.exists() ) {
        file = new File(path,filename+"-"+count+".gif");
        count++;
      }
    }
    try {
      out = new FileOutputStream(file);
      out.write(gifData);
    } catch (Exception e) {
      e.printStackTrace();
      // Rethrowing the caught Exception fits the throws IOException clause because the try block
      // can throw only IOException or unchecked exceptions.
      throw e;
    } finally {
      if(out != null) {
        out.close();
      }
    }

    // Tell the media scanner about the new file so it immediately is available to the user.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(file));
    context.sendBroadcast(intent);

    return file;
  }

  public static File saveImage(Context context, String filename, String folder, Bitmap bmp, boolean overwrite)  throws IOException {
    FileOutputStream out = null;
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
    new File(path).mkdirs();
    File file = new File(path, filename);
    if (!overwrite)
    {
      int count = 1;
      String fname = filename.substring(0, filename.lastIndexOf('.'));
      String ext = filename.substring(filename.lastIndexOf('.'));
      while( file.exists() ) {
        file = new File(path,fname+"-"+count+ext);
        count++;
      }
    }
    try {
      out = new FileOutputStream(file);
      // Always JPEG at quality 100, whatever extension filename carries; a false result becomes an
      // IOException, which the catch below prints and rethrows.
      if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
        throw new IOException("Could not compress " + file);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      if(out != null) {
        out.close();
      }
    }

    // Tell the media scanner about the new file so it immediately is available to the user.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(file));
    context.sendBroadcast(intent);

    return file;
  }

  public static File saveImage(Context context, String filename, String folder, File inputFile, boolean overwrite)  throws IOException {
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
    new File(path).mkdirs();
    File file = new File(path, filename);
    if (!overwrite)
    {
      int count = 1;
      String fname = filename.substring(0, filename.lastIndexOf('.'));
      String ext = filename.substring(filename.lastIndexOf('.'));
      while( file.exists() ) {
        file = new File(path,fname+"-"+count+ext);
        count++;
      }
    }
    // copyFile creates the target if it is missing, and it replaces the content when overwrite is
    // true and the name already existed.
    copyFile(inputFile, file);

    // Tell the media scanner about the new file so it immediately is available to the user.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(file));
    context.sendBroadcast(intent);

    return file;
  }

  public interface CopyStreamProgressListener {
    void onProgressUpdate(int percent);
  }
}

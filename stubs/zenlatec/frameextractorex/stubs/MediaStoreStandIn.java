package zenlatec.frameextractorex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric answers empty and
 * read-only. Videos are the real files of one folder per volume; inserted rows are kept as given.
 * Register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
public class MediaStoreStandIn extends ContentProvider
{
    public File externalDir;
    public File internalDir;
    public final List<ContentValues> insertedRows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File dir = "internal".equals(uri.getPathSegments().get(0)) ? internalDir : externalDir;
        // Projection, selection and sort order are ignored: these four columns always come back,
        // unsorted, unlike the real media store, which honours them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED});
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return cursor;

        for (File file : files)
        {
            cursor.addRow(new Object[]{file.getName(), file.getAbsolutePath(), durationMillis(file), file.lastModified() / 1000});
        }
        return cursor;
    }

    /**
     * The length in milliseconds as a string, or null when the file can't be read as a video.
     */
    private static String durationMillis(File file)
    {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file))
        {
            grabber.start();
            return Long.toString(grabber.getLengthInTime() / 1000);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        insertedRows.add(values);
        return ContentUris.withAppendedId(uri, insertedRows.size());
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Removes nothing and reports 0 rows, where the real media store deletes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}

package zenlatec.frameextractorex.stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's video decoder behind MediaMetadataRetriever (used by ThumbnailUtils),
 * which Robolectric answers only from values registered beforehand. It reads the file with JavaCV's
 * FFmpegFrameGrabber. Registered for every run by shadows= in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowVideoRetriever
{
    private FFmpegFrameGrabber grabber;

    @Implementation
    protected void setDataSource(String path)
    {
        grabber = new FFmpegFrameGrabber(path);
        try
        {
            grabber.start();
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture()
    {
        // Always null here, even for a file with cover art, which MediaMetadataRetriever would
        // return.
        return null;
    }

    @Implementation
    protected String extractMetadata(int keyCode)
    {
        switch (keyCode)
        {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return Integer.toString(grabber.getImageWidth());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return Integer.toString(grabber.getImageHeight());
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return Long.toString(grabber.getLengthInTime() / 1000);
            // Every other key gives null, where MediaMetadataRetriever answers many more.
            default: return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params)
    {
        try
        {
            // option is ignored here, while MediaMetadataRetriever uses it to choose a sync frame
            // or the closest one.
            grabber.setTimestamp(timeUs);
            return new AndroidFrameConverter().convert(grabber.grabImage());
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params)
    {
        Bitmap frame = getFrameAtTime(timeUs, option, params);
        if (frame == null) return null;
        // Fits the frame inside dstWidth x dstHeight, keeping its shape.
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
    }

    @Implementation
    protected void release() throws Exception
    {
        if (grabber != null) grabber.close();
    }
}

/*
 * Records seconds × frameRate frames of 64×48 pixels with JavaCV's FFmpegFrameRecorder into
 * dir/name and returns that file, which every test video comes from. Frame i gets byte value i*7,
 * wrapping past 255.
 */
package zenlatec.frameextractorex;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Writes short MPEG4 videos for the tests: each frame one flat grey level.
 */
class TestVideos
{
    static File make(File dir, String name, int seconds, int frameRate) throws Exception
    {
        File file = new File(dir, name);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(frameRate);
        recorder.start();
        // Three channels of unsigned bytes; the one buffer is refilled before each record.
        Frame frame = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
        for (int i = 0; i < seconds * frameRate; i++)
        {
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            for (int p = 0; p < pixels.capacity(); p++) pixels.put(p, (byte) (i * 7));
            recorder.record(frame);
        }
        recorder.stop();
        recorder.release();
        return file;
    }
}

package net.brabevel.endcreditsvideo;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/** Writes small test videos: the top sixth green, the rest red, 25 fps, with an optional 440 Hz stereo tone. */
public final class TestVideos {

    private TestVideos() {}

    public static Path write(Path file, int width, int height, double seconds, boolean audio) throws Exception {
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), width, height, audio ? 2 : 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setVideoQuality(2);
            recorder.setFrameRate(25);
            if (audio) {
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setSampleRate(48000);
            }
            recorder.start();
            Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
            ByteBuffer bgr = (ByteBuffer) frame.image[0];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * frame.imageStride + x * 3;
                    bgr.put(i + 1, (byte) (y < height / 6 ? 255 : 0)).put(i + 2, (byte) (y < height / 6 ? 0 : 255));
                }
            }
            ShortBuffer tone = ShortBuffer.allocate(1920 * 2);
            for (int f = 0; f < seconds * 25; f++) {
                recorder.record(frame);
                if (audio) {
                    tone.clear();
                    for (int s = 0; s < 1920; s++) {
                        short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 1920 + s) / 48000.0));
                        tone.put(v).put(v);
                    }
                    recorder.recordSamples(48000, 2, tone.flip());
                }
            }
        }
        return file;
    }

    /** 'R', 'G' or 'B' for the channel that stands out in a pixel, else '?'. */
    public static char dominant(int argb) {
        int r = argb >> 16 & 0xFF;
        int g = argb >> 8 & 0xFF;
        int b = argb & 0xFF;
        return r > g + 80 && r > b ? 'R' : g > r + 80 && g > b ? 'G' : b > r + 80 && b > g ? 'B' : '?';
    }
}

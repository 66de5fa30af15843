package net.brabevel.endcreditsvideo.video;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.brabevel.endcreditsvideo.EndCreditsVideoClient;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.lwjgl.openal.AL10;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes the credits video in a background thread, paced in real time.
 * <p>
 * Decoding runs on JavaCV/FFmpeg. Frames arrive scaled and converted to RGBA
 * and are copied into a shared buffer that the render thread uploads; audio
 * arrives as signed 16-bit PCM at 48 kHz and is streamed through OpenAL
 * queue buffers.
 */
public final class VideoPlayer implements AutoCloseable {

    private final FFmpegFrameGrabber grabber;
    private final int width;
    private final int height;
    private final boolean hasAudio;
    private final boolean loop;
    private final Thread thread;

    // Latest converted frame (RGBA, width*4*height bytes, native) - shared
    // between playback thread (writes) and render thread (reads).
    private final Object frameLock = new Object();
    /**
     * Allocated by the playback thread on the first published frame, width*height*4 bytes. It is
     * freed only in close and guarded by frameLock.
     */
    private ByteBuffer pending;
    /**
     * Set by publish and cleared by copyLatestFrameTo, so each frame is uploaded at most once.
     */
    private boolean pendingReady;

    private volatile boolean running = true;
    private volatile boolean finished;
    private volatile boolean failed;
    private boolean started;

    // OpenAL - created and released on the playback thread.
    private volatile int alSource;
    /**
     * Stored so that a source created after setVolume still starts with the latest gain.
     */
    private volatile float gain = 1.0f;
    /**
     * The buffer lists are touched only by queueAudio and releaseAudio, both on the playback
     * thread.
     */
    private final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
    private final List<Integer> allBuffers = new ArrayList<>();

    private VideoPlayer(FFmpegFrameGrabber grabber, int width, int height, boolean hasAudio, boolean loop) {
        this.grabber = grabber;
        this.width = width;
        this.height = height;
        this.hasAudio = hasAudio;
        this.loop = loop;
        this.thread = new Thread(this::decodeLoop, "EndCreditsVideo-Decoder");
        // Daemon, so a decoder stuck inside FFmpeg does not keep the JVM alive on exit.
        this.thread.setDaemon(true);
    }

    /** Opens the video; null when it cannot be decoded. maxWidth caps the playback resolution. */
    public static VideoPlayer open(Path file, int maxWidth, boolean loop) {
        // Probe first: the stream resolution is needed to size the texture.
        int srcW;
        int srcH;
        // A separate probe grabber reads the source size before the real grabber is set up with
        // the target size.
        try (FFmpegFrameGrabber probe = new FFmpegFrameGrabber(file.toFile())) {
            probe.start();
            srcW = probe.getImageWidth();
            srcH = probe.getImageHeight();
            probe.stop();
        } catch (Throwable t) {
            EndCreditsVideoClient.LOGGER.error("Could not open credits video {}", file, t);
            return null;
        }
        if (srcW <= 0 || srcH <= 0) {
            EndCreditsVideoClient.LOGGER.warn("{} has no video stream - showing vanilla credits", file);
            return null;
        }
        int w = srcW;
        int h = srcH;
        if (w > maxWidth) {
            // Example: 1920x1080 with maxWidth 1280 gives 1280x720. Videos narrower than maxWidth
            // are never upscaled.
            h = Math.round(h * ((float) maxWidth / w));
            w = maxWidth;
        }
        // Round down to even dimensions, at least 2.
        w = Math.max(2, w & ~1);
        // Example: 853x479 becomes 852x478.
        h = Math.max(2, h & ~1);

        FFmpegFrameGrabber g = new FFmpegFrameGrabber(file.toFile());
        try {
            g.setImageWidth(w);            // -> frames are scaled by the decoder
            g.setImageHeight(h);
            g.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
            // Audio is requested as stereo at 48 kHz, matching the fixed rate passed to
            // alBufferData.
            g.setAudioChannels(2);
            g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
            g.setSampleRate(48000);
            g.start();
        } catch (Throwable t) {
            EndCreditsVideoClient.LOGGER.error("Could not start decoding {}", file, t);
            try {
                // Released here, because no VideoPlayer is created that would own g.
                g.release();
            } catch (Throwable ignored) {
            }
            return null;
        }
        // hasAudio is read after start, once the streams are known.
        return new VideoPlayer(g, w, h, g.hasAudio(), loop);

    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean isFinished() {
        return finished; // natural end OR failed ending
    }

    public boolean hasFailed() {
        return failed;
    }

    public void start() {
        if (!started) {
            started = true;
            thread.start();
        }
    }

    /** Volume factor (video volume * master); also applied to a source created later. */
    public void setVolume(float volume) {
        this.gain = volume;
        int s = alSource;
        // A zero source means none has been created yet or it was already released. Then only gain
        // is stored.
        if (s != 0) {
            AL10.alSourcef(s, AL10.AL_GAIN, volume);
        }
    }

    /** Copies the newest frame to the given native address (render thread). @return false if there is no new frame */
    public boolean copyLatestFrameTo(long dstAddress) {
        synchronized (frameLock) {
            if (!pendingReady || pending == null) {
                return false;
            }
            // Copies the whole block, for example 1280x720 gives 3,686,400 bytes. The destination
            // must hold at least that many.
            MemoryUtil.memCopy(MemoryUtil.memAddress(pending), dstAddress, (long) width * height * 4L);
            pendingReady = false;
            return true;
        }
    }

    // ------------------------------------------------------------------
    // Playback thread
    // ------------------------------------------------------------------

    private void decodeLoop() {
        try {
            long startNanos = -1L;
            boolean gotFrames = false;
            while (running) {
                // Returns null at the end of the stream.
                Frame f = grabber.grab(); // audio and video in one stream, in timestamp order
                if (f == null) {
                    // Only loop if at least one frame was shown, otherwise this would spin forever.
                    if (loop && gotFrames && running) {
                        // Seeking to 0 and clearing startNanos restarts the real-time clock for
                        // the next pass.
                        grabber.setTimestamp(0);
                        startNanos = -1L;
                        continue;
                    }
                    break; // natural end
                }

                // ---- audio (interleaved signed 16-bit) ----
                if (f.samples != null && f.samples.length > 0 && f.samples[0] instanceof ShortBuffer sb) {
                    queueAudio(sb, f.audioChannels);
                }

                // ---- video (already scaled + converted to RGBA) ----
                if (f.image == null || f.image.length == 0 || !(f.image[0] instanceof ByteBuffer bb)
                        || !bb.isDirect() || f.imageWidth != width || f.imageHeight != height) {
                    // Frames without a matching direct RGBA image skip pacing and publishing.
                    // Their audio was already queued above.
                    continue;
                }
                gotFrames = true;

                // Deliberate dropping: beyond ~150 ms behind the timeline we
                // skip the upload and catch up instead of slowing down.
                long ts = f.timestamp * 1000L; // microseconds -> nanoseconds
                if (startNanos < 0) {
                    // The first video frame anchors the clock: startNanos is chosen so that this
                    // frame's timestamp maps to now.
                    startNanos = System.nanoTime() - ts;
                }
                // Example: a frame at 2.0 s with 1.9 s elapsed sleeps 100 ms. A frame up to 150 ms
                // late is still shown; later than that it is dropped.
                long wait = ts - (System.nanoTime() - startNanos);
                if (wait > 0) {
                    // Sleep takes whole milliseconds plus the remaining 0..999,999 nanoseconds.
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else if (wait < -150_000_000L) {
                    continue;
                }

                publish(bb, f.imageStride);
            }
            // Let the queued audio play out instead of cutting it off.
            if (running) {
                drainAudio();
            }
        } catch (InterruptedException ignored) {
            // skip/close during playback - no error, just end
        } catch (Throwable t) {
            // Set before finished, so a reader that sees finished also sees failed.
            failed = true;
            EndCreditsVideoClient.LOGGER.error("Credits video playback failed", t);
        } finally {
            // Audio and grabber are released on this thread.
            releaseAudio();
            try {
                grabber.stop();
                grabber.release();
            } catch (Throwable ignored) {
            }
            // Set last, so finished means this thread has already released audio and the grabber.
            finished = true;
        }
    }

    /** Copies the frame row by row into the shared RGBA buffer (stride-aware). */
    private void publish(ByteBuffer src, int stride) {
        int rowBytes = width * 4;
        // A stride of 0 or less is treated as tightly packed rows.
        int srcStride = stride > 0 ? stride : rowBytes;
        synchronized (frameLock) {
            // Checked under the same lock that close uses to free pending, so publish never writes
            // into freed memory.
            if (!running) {
                return; // buffer is being freed
            }
            if (pending == null) {
                pending = MemoryUtil.memAlloc(rowBytes * height);
            }
            long dst = MemoryUtil.memAddress(pending);
            long s = MemoryUtil.memAddress(src);
            if (srcStride == rowBytes) {
                MemoryUtil.memCopy(s, dst, (long) rowBytes * height);
            } else {
                for (int y = 0; y < height; y++) {
                    // Example: width 1280 with stride 5184 copies 5120 bytes per row and skips 64
                    // bytes of padding.
                    MemoryUtil.memCopy(s + (long) y * srcStride, dst + (long) y * rowBytes, rowBytes);
                }
            }
            pendingReady = true;
        }
    }

    // ------------------------------------------------------------------
    // Audio (LWJGL OpenAL with queued buffers)
    // ------------------------------------------------------------------

    private void queueAudio(ShortBuffer samples, int channels) {
        if (!hasAudio) {
            return;
        }
        // duplicate leaves the position of the grabber's buffer untouched.
        ShortBuffer src = samples.duplicate();
        if (!src.hasRemaining()) {
            return;
        }
        // The source is created on the first audio, so a video whose frames carry no samples never
        // allocates one.
        if (alSource == 0) {
            int s = AL10.alGenSources();
            if (s == 0) {
                return; // no OpenAL - video continues without sound
            }
            AL10.alSourcef(s, AL10.AL_GAIN, gain);
            // A relative source plays at the listener, independent of the player's position.
            AL10.alSourcei(s, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            alSource = s;
        }
        int source = alSource;

        // Reclaim buffers the source has finished playing.
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0) {
            freeBuffers.add(AL10.alSourceUnqueueBuffers(source));
        }
        final int buffer;
        if (freeBuffers.isEmpty()) {
            buffer = AL10.alGenBuffers();
            // allBuffers keeps every generated buffer so releaseAudio can delete it.
            allBuffers.add(buffer);
        } else {
            buffer = freeBuffers.poll();
        }

        ShortBuffer data = MemoryUtil.memAllocShort(src.remaining());
        try {
            data.put(src).flip(); // copy the samples into native memory
            // Any channel count other than 1 is treated as stereo; open requested two channels.
            int format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            AL10.alBufferData(buffer, format, data, 48000);
        } finally {
            MemoryUtil.memFree(data);
        }
        AL10.alSourceQueueBuffers(source, buffer);

        // Start playback once at least three buffers are queued.
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING
                && AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) >= 3) {
            AL10.alSourcePlay(source);
        }
    }

    /** After the last frame: let the queued audio buffers play out (instead of a hard cut). */
    private void drainAudio() throws InterruptedException {
        int source = alSource;
        if (source == 0) {
            return;
        }
        // Covers audio shorter than three buffers, which queueAudio never started.
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING
                && AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) > 0) {
            AL10.alSourcePlay(source);
        }
        // Polls every 20 ms. The loop ends when close clears running or interrupts the sleep.
        while (running && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
            Thread.sleep(20L);
        }
    }

    private void releaseAudio() {
        int source = alSource;
        // Cleared first, so setVolume stops addressing a source that is being deleted.
        alSource = 0;
        if (source != 0) {
            AL10.alSourceStop(source);
            int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
            // Buffers are unqueued before the source and buffers are deleted, because OpenAL
            // refuses to delete buffers that are still queued.
            while (queued-- > 0) {
                AL10.alSourceUnqueueBuffers(source);
            }
            AL10.alDeleteSources(source);
        }
        for (int b : allBuffers) {
            AL10.alDeleteBuffers(b);
        }
        allBuffers.clear();
        freeBuffers.clear();
    }

    /** Requests the end; frees grabber/audio in the playback thread. The frame buffer is only freed if that thread is dead. */
    @Override
    public void close() {
        running = false;
        // A thread that never started never touched the grabber, so it is released here.
        if (!started) {
            // Never started: no thread to clean up - do it right here.
            try {
                grabber.stop();
                grabber.release();
            } catch (Throwable ignored) {
            }
            this.finished = true;
        } else {
            thread.interrupt();
            try {
                thread.join(3000L); // a thread stuck longer is left behind as a daemon
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (frameLock) {
            if (pending != null && !thread.isAlive()) {
                MemoryUtil.memFree(pending);
                pending = null;
            }
            // Still alive: pending is left allocated rather than freed under the thread.
        }
    }
}

/*
 * Decodes H.264 frames into Bitmaps with JCodec on the main thread and counts them in frameIndex.
 * The open, prepare and start calls set up the decoder, a reused YUV buffer and the YUV-to-RGB
 * transform, and the close and release calls drop them. decodeFrame checks only running and the
 * decoder, so the buffer and transform must be set whenever running is true.
 */
package com.welbefen.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.nio.ByteBuffer;

/** H.264 解码 (JCodec): VideoTcpClient 把每帧交给 handler, 在主线程解码成 Bitmap */
public class FfmpegTest {
    public static volatile boolean running;
    public static volatile int frameIndex;
    public static Handler handler;

    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1088;
    private static H264Decoder decoder;
    private static byte[][] frameBuffer;
    private static Transform toRgb;

    public static void h264DecodeOpen() {
        decoder = new H264Decoder();
    }

    public static void prepareDecoder() {
        // One buffer sized for frames up to 1920x1088 serves every decode.
        frameBuffer = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420).getData();
    }

    public static void startDecoder() {
        toRgb = ColorUtil.getTransform(ColorSpace.YUV420, ColorSpace.RGB);
    }

    public static void h264DecodeClose() {
        decoder = null;
    }

    public static void releaseDecoder() {
        frameBuffer = null;
        toRgb = null;
    }

    /** 解码一帧 (Annex B), 解码器未运行或数据无法解码时返回 null */
    public static Bitmap decodeFrame(byte[] frame) {
        if (!running || decoder == null) {
            return null;
        }
        Picture yuv;
        try {
            yuv = decoder.decodeFrame(ByteBuffer.wrap(frame), frameBuffer);
        } catch (RuntimeException e) {
            Log.w("FfmpegTest", "decode failed", e);
            return null;
        }
        if (yuv == null) {
            return null;
        }
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        toRgb.transform(yuv, rgb);
        byte[] data = rgb.getPlaneData(0);
        // Decoded planes can be larger than the shown picture, for example coded at 1920x1088 but
        // cropped to 1080 rows. Each row is therefore indexed with the full width, and only the
        // cropped rows and columns are copied.
        int width = yuv.getCroppedWidth();
        int height = yuv.getCroppedHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * (y * yuv.getWidth() + x);
                // Java bytes are signed; adding 128 maps -128..127 onto the 0..255 range Color.rgb
                // expects.
                pixels[y * width + x] = Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
            }
        }
        frameIndex++;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

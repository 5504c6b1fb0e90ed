// Stand-in for the intercom's video server, which can't be had here: a plain JVM program.
// Usage: VideoServer <port> <picture file> [frames]. It listens on 127.0.0.1, takes each call, prints the
// house number and seq it received, encodes the picture with JCodec's H.264 encoder and sends it as
// type 20003 packets about 100 ms apart, then one type 20005 CALL (the door side hangs up), and holds
// the line until the phone closes it. Packets: magic 2784 (2 bytes), type (4), length (4), payload; big-endian.
package com.welbefen.stubs;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

public class VideoServer {
    static final int MAGIC = 2784;
    static final int VIDEO = 20003;
    static final int CALL = 20005;

    public volatile String houseNo;
    public volatile char seq;
    private final Picture picture;
    private final int frames;
    public int gap = 100;

    public VideoServer(BufferedImage image, int frames) {
        this.frames = frames;
        int width = image.getWidth() & ~1;
        int height = image.getHeight() & ~1;
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getRGB(x, y);
                int i = 3 * (y * width + x);
                data[i] = (byte) (((pixel >> 16) & 0xFF) - 128);
                data[i + 1] = (byte) (((pixel >> 8) & 0xFF) - 128);
                data[i + 2] = (byte) ((pixel & 0xFF) - 128);
            }
        }
        // standard-range 4:2:0, as cameras send it; JCodec's encoder takes the planes under its own colour space
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420).transform(rgb, yuv);
        picture = Picture.createPicture(width, height, yuv.getData(), ColorSpace.YUV420J);
    }

    public static void main(String[] args) throws IOException {
        VideoServer server = new VideoServer(ImageIO.read(new File(args[1])), args.length > 2 ? Integer.parseInt(args[2]) : 50);
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("video server listening on 127.0.0.1:" + listener.getLocalPort());
            while (true) {
                server.call(listener.accept());
            }
        }
    }

    /** Takes one call on the socket and closes it when the phone has closed its side. */
    public void call(Socket phone) throws IOException {
        try (Socket link = phone) {
            DataInputStream in = new DataInputStream(link.getInputStream());
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
            byte[] call = new byte[26];
            in.readFully(call);
            if (ByteBuffer.wrap(call).getShort() != MAGIC) {
                System.out.println("not a call, closing");
                return;
            }
            houseNo = new String(call, 10, 14, StandardCharsets.US_ASCII);
            seq = (char) call[24];
            System.out.println("call from house " + houseNo + " seq " + seq);
            H264Encoder encoder = H264Encoder.createH264Encoder();
            ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
            for (int i = 0; i < frames; i++) {
                buffer.clear();
                ByteBuffer frame = encoder.encodeFrame(picture, buffer).getData();
                send(out, VIDEO, frame);
                Thread.sleep(gap);
            }
            send(out, CALL, ByteBuffer.wrap("CALL".getBytes(StandardCharsets.US_ASCII)));
            System.out.println("sent " + frames + " frames and CALL, holding the line");
            while (in.read() != -1) {
                // hold until the phone closes
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("line closed: " + e.getMessage());
        }
        System.out.println("call ended");
    }

    private static void send(DataOutputStream out, int type, ByteBuffer payload) throws IOException {
        out.writeShort(MAGIC);
        out.writeInt(type);
        out.writeInt(payload.remaining());
        out.write(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
        out.flush();
    }
}

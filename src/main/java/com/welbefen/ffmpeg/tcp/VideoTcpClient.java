/*
 * Background thread that pulls an H.264 video stream over TCP and passes it to the FfmpegTest
 * decoder through its handler. The constructor opens the decoder and resets shared static state.
 * start() runs connect, which sends a 26-byte call packet identifying the house and then loops on
 * readPacket. Each packet is a 10-byte header (two-byte marker, four-byte type, four-byte length)
 * followed by a payload; frames go to the handler as message 1 and a hang-up packet as message 2.
 * disconnect, called from another thread, stops the loop and releases the socket and decoder.
 */
package com.welbefen.ffmpeg.tcp;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.welbefen.call.utlis.ByteUtils;
import com.welbefen.call.utlis.CallConstants;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.ffmpeg.FfmpegTest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class VideoTcpClient extends Thread {

    /**
     * Static direct buffer shared with other code. Each constructor replaces it and disconnect
     * sets it to null, so readers must expect null between sessions.
     */
    public static ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(64 * 1024);

    private Context context;
    private String host;
    private int port;
    
    public final String logTag = "TCPClient";

    
    byte[] lastPayload;
    /**
     * Written by disconnect on the caller's thread and read by the receive loop on this thread,
     * hence volatile.
     */
    private volatile boolean stopped = false;

    private Socket socket = null;
    private InputStream inputStream = null;
    private DataInputStream dataIn = null;
    private FileOutputStream fileOut = null;
    File recordFile = null;

    byte[] dataLenBytes = new byte[4];
    byte[] typeBytes = new byte[4];
    byte[] magicBytes = new byte[2];
    int frameCount = 0;
    byte[] startCode = new byte[]{0, 0, 0, 1};

    public VideoTcpClient(String host, int port, Context context) {
        this.stopped = false;
        this.host = host;
        this.port = port;
        this.context = context;

        // Decoder setup happens on the creating thread before run starts, and disconnect undoes
        // these steps.
        FfmpegTest.running = true;

        FfmpegTest.h264DecodeOpen(); //解码初始化
        FfmpegTest.prepareDecoder();
        FfmpegTest.startDecoder();
        VideoTcpClient.sharedBuffer = ByteBuffer.allocateDirect(64 * 1024);
        FfmpegTest.frameIndex = 0;

        // Only a File object is built here, named from the external storage root, "/h264", the
        // local date-time text and ".h264"; no stream is opened.
        recordFile = new File(Environment.getExternalStorageDirectory().toString() + "/h264" + new Date(System.currentTimeMillis()).toLocaleString() + ".h264");

        this.fileOut = null;
    }

    /**
     * Synchronized, so one connect cannot overlap another on the same client. Any failure while
     * connecting, sending or reading lands in the catch, which calls connect again after one
     * second unless stopped is set.
     */
    public synchronized void connect() {
        if (FfmpegTest.handler != null) {
            // Drops frame messages still queued from an earlier connection.
            FfmpegTest.handler.removeMessages(1);
        }

        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.socket = null;
        }

        this.socket = new Socket();
        try {

            // Attempts time out after 10000 ms and then fall into the retry path.
            this.socket.connect(new InetSocketAddress(this.host, this.port), 10000);
            Log.i(logTag, " mHost mPort:" + this.host + ":" + this.port);
            Log.i(logTag, "Connection established to " + this.socket.getRemoteSocketAddress() + ":" + this.port);
            this.inputStream = socket.getInputStream();
            this.dataIn = new DataInputStream(new BufferedInputStream(inputStream));
            OutputStream out = this.socket.getOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            String houseNo = CommonUtils.getHouseNo(context);
            int seqNo = CommonUtils.getSeqNo(context);
            // With no stored house number, the call packet is skipped and the client only listens.
            if(houseNo != null && houseNo.length() > 0){
                // Layout: bytes 0-9 come from CALL_HEADER, 10-23 are the first 14 house-number
                // bytes, 24 is the first byte of the converted sequence number, and 25 is a zero
                // flag. If the house number gives fewer than 14 bytes, arraycopy throws and the
                // catch treats it as a connection failure.
                byte[] callPacket = new byte[26];
                byte[] flag = {0, 0, 0, 0};
                byte[] houseBytes = ByteUtils.stringToBytes(houseNo);
                byte[] seqBytes = ByteUtils.stringToBytes(seqNo+"");
                System.arraycopy(CallConstants.CALL_HEADER, 0, callPacket, 0, 10);
                System.arraycopy(houseBytes, 0, callPacket, 10, 14);
                System.arraycopy(seqBytes, 0, callPacket, 24, 1);
                System.arraycopy(flag, 0, callPacket, 25, 1);
                dataOut.write(callPacket, 0, callPacket.length);
                dataOut.flush();
                Log.i(logTag, "call- sent.:" + ByteUtils.bytesToString(callPacket));
            }

            // A read blocked here is released when disconnect closes the socket. The exception
            // that follows skips the retry because stopped is then true.
            while(!this.stopped) {

                if (!this.stopped) {
                    this.readPacket();

                }
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(logTag, "视频接收异常 " + e.getMessage());
            if (!this.stopped) {
                Log.i(logTag, "重连视频服务器");

                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                this.connect();
            }
        }

    }

    public void run() {
        this.connect();
    }

    private void readPacket() throws IOException {
        byte[] header = new byte[10];
        // readFully blocks until all 10 bytes arrive, or throws at end of stream.
        this.dataIn.readFully(header, 0, 10);
        this.magicBytes = Arrays.copyOfRange(header, 0, 2);
        int magic = ByteUtils.bytesToInt(this.magicBytes);
        // A header whose first two bytes do not convert to 2784 is dropped whole, and reading
        // resumes at the next 10 bytes rather than searching byte by byte.
        if (magic != 2784) {
            // not a packet header, skip it
        } else {
            this.typeBytes = Arrays.copyOfRange(header, 2, 6);
            this.dataLenBytes = Arrays.copyOfRange(header, 6, 10);
            int type = ByteUtils.bytesToInt(this.typeBytes);
            int iLen;
            // Only 20003 (frame, message 1) and 20005 (message 2) are acted on; any other type
            // consumes just its header.
            if (type != 20003) {
                if (type == 20005) {
                    Log.i(this.logTag, "CALL datalen: " + ByteUtils.bytesToInt(this.dataLenBytes));
                    iLen = ByteUtils.bytesToInt(this.dataLenBytes);
                    // The payload is read so the stream stays aligned, and message 2 is sent even
                    // when the length is zero.
                    if (iLen > 0) {
                        this.lastPayload = this.readPayload(iLen);
                    }
                    if (FfmpegTest.handler != null) {
                        FfmpegTest.handler.sendEmptyMessage(2); // 门口机挂断
                    }
                }
            } else {
                iLen = ByteUtils.bytesToInt(this.dataLenBytes);
                if (iLen > 0) {
                    this.lastPayload = this.readPayload(iLen);
                    if (this.frameCount == 0 && this.fileOut != null) {
                        this.fileOut.write(this.lastPayload);
                        this.fileOut.flush();
                    }

                    // obj holds the payload array itself, arg1 the running counter and arg2 the
                    // byte count.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = this.frameCount;
                    msg.arg2 = this.lastPayload.length;
                    msg.obj = this.lastPayload;
                    if (FfmpegTest.handler != null) {
                        FfmpegTest.handler.sendMessage(msg);
                    }

                    try {
                        // Pausing 10 ms per frame caps intake below 100 frames per second.
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The post-increment compares the old value. When the frame sent with arg1
                    // 1000 goes out, a copy of it is sent again and the counter restarts, so arg1
                    // runs 0 through 1000.
                    if (this.frameCount++ == 1000) {
                        if (FfmpegTest.handler != null) {
                            FfmpegTest.handler.sendMessage(Message.obtain(msg));
                        }

                        this.frameCount = 0;
                    }

                }
            }
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, because a single read may return fewer.
     * For len 20000, full reads give 8192, 8192 and 3616.
     */
    private byte[] readPayload(int len) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 64 * 1024));
        byte[] chunk = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = this.dataIn.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream before len bytes throws, and connect's catch handles that.
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    public void disconnect() {
        // Set first, so both the loop and the retry path quit once the socket close below breaks
        // the blocked read.
        this.stopped = true;


        try {
            if (this.fileOut != null) {
                this.fileOut.close();
                this.recordFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        FfmpegTest.running = false;
        FfmpegTest.h264DecodeClose();
        FfmpegTest.releaseDecoder();
        if (FfmpegTest.handler != null) {
            // Removing queued frame messages keeps them from reaching the decoder just released.
            FfmpegTest.handler.removeMessages(1);
        }

        if (VideoTcpClient.sharedBuffer != null) {
            VideoTcpClient.sharedBuffer = null;
        }

        FfmpegTest.frameIndex = 0;

        try {
            this.socket.close();
            this.socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // interrupt wakes this thread from its sleep calls. The sleep(5) below is static, so it
        // pauses the calling thread, not this one.
        this.interrupt();
        try {
            sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

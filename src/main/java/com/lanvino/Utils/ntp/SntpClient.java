/*
 * Asks an NTP server for the time over UDP and computes the current NTP time, the monotonic tick
 * value that goes with it, and the network round-trip delay. requestTime sends one 48-byte packet
 * holding the local transmit time, reads the server's originate, receive and transmit timestamps
 * from the reply, and stores the results for the three getters. writeTimestamp and readTimestamp
 * convert between Unix milliseconds and the 64-bit NTP format.
 */
package com.lanvino.Utils.ntp;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {

    private long ntpTime;
    /**
     * The SystemClock.elapsedRealtime value at the moment ntpTime describes, so callers can move
     * ntpTime forward by the ticks that pass afterwards.
     */
    private long ntpTicks;
    private long roundTripDelay;

    /**
     * Sends one NTP request to the host's port (123 for NTP) and fills ntpTime, ntpTicks and
     * roundTripDelay. Returns false on any exception, leaving earlier values unchanged.
     */
    public boolean requestTime(String host, int port, int timeout) {

        boolean result = true;
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);

            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);

            // set protocol info
            buffer[0] = 0x1B;

            // set client transmit timestamp
            long timeBeforeSend = System.currentTimeMillis();
            long ticksBeforeSend = SystemClock.elapsedRealtime();

            // The server copies this transmit field back as the originate timestamp read from
            // offset 24.
            writeTimestamp(buffer, 40, timeBeforeSend);

            socket.send(request);

            // The reply reuses the same buffer and overwrites the request bytes.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);

            socket.receive(response);

            long ticksAfterResponse = SystemClock.elapsedRealtime();
            // Taken from monotonic ticks instead of the wall clock, so a clock change during the
            // exchange does not skew it.
            long timeAfterResponse = timeBeforeSend + (ticksAfterResponse - ticksBeforeSend);

            socket.close();

            long originTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Equals (receive - origin) + (transmit - arrival), twice the clock offset; for
            // example origin 1000, receive 1600, transmit 1610 and arrival 1050 give 610 + 550 =
            // 1160.
            long responseTime = (transmitTime - originTime) + (receiveTime - timeAfterResponse);

            // Arrival time plus half of that; with the example, 1050 + 580 = 1630.
            ntpTime = timeAfterResponse + responseTime / 2;
            ntpTicks = ticksAfterResponse;

            // round trip delay is the total roundtrip time less the time spent at the server
            // (server time = transmit time - receive time)
            roundTripDelay = (ticksAfterResponse - ticksBeforeSend) - (transmitTime - receiveTime);

        } catch (Exception e) {
            Log.d("GT-SntpClient", "request time failed: " + e);
            result = false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return result;
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTicks() {
        return ntpTicks;
    }

    public long getRoundTripDelay() {
        return roundTripDelay;
    }

    /**
     * Reads four bytes as a big-endian unsigned 32-bit value, turning each signed byte into 0 to
     * 255; byte -1 becomes 127 + 128 = 255.
     */
    private long readUnsignedInt(byte[] buffer, int offset) {
        int b0 = buffer[offset];
        int b1 = buffer[offset + 1];
        int b2 = buffer[offset + 2];
        int b3 = buffer[offset + 3];

        b0 = ((b0 & 0x80) == 0x80) ? (128 + (b0 & 0x7F)) : b0;
        b1 = ((b1 & 0x80) == 0x80) ? (128 + (b1 & 0x7F)) : b1;
        b2 = ((b2 & 0x80) == 0x80) ? (128 + (b2 & 0x7F)) : b2;
        b3 = ((b3 & 0x80) == 0x80) ? (128 + (b3 & 0x7F)) : b3;

        return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + b3;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);

        // NTP counts seconds from 1900, and 2208988800 is the number of seconds from then to the
        // Unix epoch; the fraction is in units of 1/2^32 s, so 0x80000000 becomes 500 ms.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000) / 0x100000000L);
    }

    private void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000;
        long milliseconds = time - seconds * 1000;

        seconds += 2208988800L;

        // The reverse of readTimestamp; 500 ms becomes 0x80000000.
        long fraction = milliseconds * 0x100000000L / 1000;

        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);

        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);

        // lower byte is filled with random data
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }
}

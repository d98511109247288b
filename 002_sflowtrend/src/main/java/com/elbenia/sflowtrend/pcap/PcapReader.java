/*
 * Reads packets from a capture file and replays them at roughly the pace of their recorded
 * timestamps. The constructor checks the magic number in either byte order, notes whether fields
 * need swapping and records where packet records begin. readPacket reads one record header and
 * waits until the packet's time gap from the previous one has passed. It then copies as much
 * payload as fits into the caller's buffer. rewind returns to the first record and restarts the
 * pacing clock, and a field that cannot be read in full ends reading with -1.
 */
package com.elbenia.sflowtrend.pcap;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a packet capture (PCAP) file.
 *
 */

class PcapReader {

    public final static long magic = 0xa1b2c3d4L;
    private final static int headerLength = 42;

    private long prevSeconds = 0;
    private long prevMicros = 0;
    private long nextDeadline;

    private RandomAccessFile file;
    private long dataStart;
    private boolean swapped = false;
    /**
     * Set true only after the header is accepted; close and a rejected header set it false.
     */
    boolean open = false;

    public PcapReader(RandomAccessFile file) throws IOException, PcapException {

        this.file = file;

        // PCAP starts with magic
        long magic;
        // A file that is too short or has no readable magic is closed before the exception, so no
        // handle stays open for a rejected file.
        if ((magic = readUInt32()) == -1 || this.file.length() < 4 + 2 + 2 + 4 + 4 + 4) {
            this.file.close();
            open = false;
            throw new PcapException("exception.notpcap");
        }

        // skip the rest of the global header
        this.file.skipBytes(2);
        this.file.skipBytes(2);
        this.file.skipBytes(4);
        this.file.skipBytes(4);
        this.file.skipBytes(4);
        this.file.skipBytes(4);

        // swap if going other direction
        if (swapBytes32(magic) == PcapReader.magic) {
            swapped = true;
        } else if (magic != PcapReader.magic) {
            this.file.close();
            open = false;
            throw new PcapException("exception.notpcap");
        }

        dataStart = this.file.getFilePointer();
        open = true;

        // The System.nanoTime instant at which the current packet is due; it starts at open time.
        nextDeadline = System.nanoTime();
    }

    public void rewind() throws IOException {
        prevSeconds = 0;
        prevMicros = 0;
        nextDeadline = System.nanoTime();
        file.seek(dataStart);
    }

    public void close() throws IOException {
        open = false;
        file.close();
    }

    public int readPacket(byte[] packet) throws IOException {

        long seconds;
        if ((seconds = readUInt32()) == -1) {
            return -1;
        }

        long micros;
        if ((micros = readUInt32()) == -1) {
            return -1;
        }

        long captureLength;
        if ((captureLength = readUInt32()) == -1) {
            return -1;
        }

        // skip original length
        if (file.skipBytes(4) < 4) {
            return -1;
        }

        // headerLength further bytes at the start of each captured packet are skipped, so they are
        // never returned and are subtracted from the captured length below.
        if (file.skipBytes(headerLength) < headerLength) {
            return -1;
        }

        long packetLength = swapped ? swapBytes32(captureLength) : captureLength;
        long sec = swapped ? swapBytes32(seconds) : seconds;
        long mu = swapped ? swapBytes32(micros) : micros;

        // pace out our loop to roughly match the time stamps
        // on the packets
        if (prevSeconds != 0) {
            // Adding the gap to the previous deadline, not to the current time, stops reading time
            // from building up as drift.
            nextDeadline += (sec - prevSeconds) * 1_000_000_000L + (mu - prevMicros) * 1_000;
            try {
                long currentTime = System.nanoTime();
                long delay = nextDeadline - currentTime;
                if (delay > 0) {
                    Thread.sleep(delay / 1_000_000, (int) (delay % 1_000_000));
                }
            } catch (InterruptedException ee) {
                // Restores the interrupt flag and returns the packet without finishing the wait.
                Thread.currentThread().interrupt();
            }
        }

        prevSeconds = sec;
        prevMicros = mu;

        // Only what fits in packet is read. For example, a 1542-byte capture gives a 1500-byte
        // payload, so a 1000-byte buffer receives 1000 bytes and 500 are skipped.
        int skip = (int) packetLength - headerLength;
        int chunkSize = Math.min(skip, packet.length);

        // read the selected number of payload bytes
        int pos = 0, rc = 0;
        while (pos < chunkSize && rc != -1) {
            rc = file.read(packet, pos, chunkSize - pos);
            pos += rc;
        }
        if (rc == -1) {
            return -1;
        }

        // need remaining bytes before we read next header
        skip -= pos;

        // skipBytes may call back numerous times to complete; loop
        // will break only if we hit eof() or skipped to zero
        int rs = -1;
        // Skipping the rest of the payload leaves the file at the next record header; a zero-byte
        // skip at end of file ends the loop.
        while (skip > 0 && rs != 0) {
            rs = file.skipBytes(skip);
            skip -= rs;
        }

        return pos;
    }

    private long readUInt32() throws IOException {

        long val = 0;
        int len = 4;

        // Returns -1 when fewer than four bytes remain, which readPacket and the constructor treat
        // as end of data.
        if (file.length() - file.getFilePointer() < len) {
            return -1;
        }

        for (int ii = 0; ii < len; ++ii) {
            // Bytes are combined most-significant first into a long, so the result is an unsigned
            // 32-bit value.
            val = (val << 8) | (file.read() & 0xff);
        }

        return val;
    }

    private static long swapBytes32(long val) {
        return
                (val & 0xffffff00) >>> 24 |
                (val & 0x00ff0000) >>> 8 |
                (val & 0x0000ff00) << 8 |
                (val & 0x000000ff) << 24;
    }
}

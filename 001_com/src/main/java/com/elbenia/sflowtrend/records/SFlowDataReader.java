package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.IPv4Address;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.address.Ipv6Address;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.nio.charset.Charset;

/**
 * Reads the fields of an sFlow datagram: XDR values (big-endian, 4-byte units, opaque data and
 * strings padded to a multiple of 4 bytes) and the raw bytes of sampled packet headers.
 * A reader made from another one shares its bytes and covers only the given range. Positions are
 * indexes into the shared byte array; limit() is the length of the range.
 */
public class SFlowDataReader {

    private final byte[] data;
    private final int start;
    private final int end;
    private int position;

    public SFlowDataReader(byte[] data, int length, int offset) {
        this.data = data;
        this.start = offset;
        // End is an absolute index into data, offset + length. The range is not checked against
        // the array here.
        this.end = offset + length;
        this.position = offset;
    }

    public SFlowDataReader(SFlowDataReader parent, int start, int length) {
        this.data = parent.data;
        this.start = start;
        // The child range is clamped to the parent's end. Long arithmetic keeps start +
        // Integer.MAX_VALUE from wrapping negative.
        this.end = (int) Math.min((long) start + length, parent.end);
        this.position = start;
    }

    private static long padded(long length) {
        // Rounds up to a multiple of 4: 0 gives 0, 5 gives 8, 8 gives 8.
        return (length + 3) & ~3L;
    }

    private int take(int count) throws SFlowDecodeException {
        // Negative counts are rejected, and position moves only when the whole read fits.
        if (count < 0 || position + count > end) {
            throw new SFlowDecodeException("read of " + count + " bytes at offset "
                    + (position - start) + " runs past the end of the data (" + (end - start) + " bytes)");
        }
        int at = position;
        position += count;
        return at;
    }

    private byte[] readBytes(int count) throws SFlowDecodeException {
        byte[] bytes = new byte[count];
        System.arraycopy(data, take(count), bytes, 0, count);
        return bytes;
    }

    public short readUnsignedByte() throws SFlowDecodeException {
        return (short) (data[take(1)] & 0xff);
    }

    public int readUnsignedShort() throws SFlowDecodeException {
        int at = take(2);
        // Big-endian: bytes 01 02 give 258.
        return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
    }

    public int readUnsigned24() throws SFlowDecodeException {
        int at = take(3);
        return ((data[at] & 0xff) << 16) | ((data[at + 1] & 0xff) << 8) | (data[at + 2] & 0xff);
    }

    public long readUnsignedInt() throws SFlowDecodeException {
        int at = take(4);
        // The first byte is widened to long before shifting, so bytes ff ff ff ff give 4294967295,
        // not -1.
        return ((long) (data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16)
                | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
    }

    public long readLong() throws SFlowDecodeException {
        // Java evaluates the left operand first, so the high word is read first, as big-endian
        // requires.
        return (readUnsignedInt() << 32) | readUnsignedInt();
    }

    public float readFloat() throws SFlowDecodeException {
        // The 32 bits are reinterpreted as an IEEE float, not converted as a number.
        return Float.intBitsToFloat((int) readUnsignedInt());
    }

    public MacAddress readMacAddress() throws SFlowDecodeException {
        try {
            return MacAddress.intern(readBytes(6));
        } catch (IllegalAddressException ex) {
            throw new SFlowDecodeException(ex.getMessage());
        }
    }

    public IPv4Address readIPv4Address() throws SFlowDecodeException {
        try {
            return IPv4Address.fromBytes(readBytes(4));
        } catch (IllegalAddressException ex) {
            throw new SFlowDecodeException(ex.getMessage());
        }
    }

    public Ipv6Address readIPv6Address() throws SFlowDecodeException {
        try {
            return Ipv6Address.intern(readBytes(16));
        } catch (IllegalAddressException ex) {
            throw new SFlowDecodeException(ex.getMessage());
        }
    }

    /**
     * Reads an sFlow address: a type (1 = IPv4, 2 = IPv6, 0 = unknown, giving null) and the
     * address bytes.
     */
    public NetworkAddress readAddress() throws SFlowDecodeException {
        long type = readUnsignedInt();
        // Types of 2^31 or more become negative ints and fall to the default case.
        switch ((int) type) {
            case 0:
                return null;
            case 1:
                return readIPv4Address();
            case 2:
                return readIPv6Address();
            default:
                throw new SFlowDecodeException("unknown address type: " + type);
        }
    }

    /**
     * Reads an XDR string of at most maxLength bytes in the named character set.
     */
    public String readString(int maxLength, String charsetName) throws SFlowDecodeException {
        long length = readUnsignedInt();
        // The check covers the padding too, so a 5-byte string needs 8 bytes remaining. The length
        // is a long, so huge values cannot wrap.
        if (length > maxLength || padded(length) > end - position) {
            throw new SFlowDecodeException("string length " + length + " exceeds maximum "
                    + maxLength + " or the remaining data");
        }
        String result = new String(data, position, (int) length, Charset.forName(charsetName));
        // Skips the padding as well: a 5-byte string advances position by 8.
        position += (int) padded(length);
        return result;
    }

    public String readAsciiString(int maxLength) throws SFlowDecodeException {
        return readString(maxLength, "US-ASCII");
    }

    public void skipBytes(int count) {
        // Not bounds-checked; call checkPosition afterwards to catch an overrun.
        position += count;
    }

    /**
     * Skips opaque data of the given length in bytes, with its padding to a whole number of quads.
     */
    public void skipQuads(long length) throws SFlowDecodeException {
        // The padding counts as well: skipping 6 bytes needs 8 remaining.
        if (padded(length) > end - position) {
            throw new SFlowDecodeException("cannot skip " + length + " bytes at offset "
                    + (position - start) + ", only " + (end - position) + " remaining");
        }
        position += (int) padded(length);
    }

    public void rewind(int count) {
        position -= count;
    }

    public int getPosition() {
        return position;
    }

    public int remaining() {
        return end - position;
    }

    public int limit() {
        return end - start;
    }

    /**
     * Throws if reading or skipping has moved past the end of the data.
     */
    public void checkPosition(String where) throws SFlowDecodeException {
        if (position > end) {
            throw new SFlowDecodeException(where + ": position " + (position - start)
                    + " is past the end of the data (" + (end - start) + " bytes)");
        }
    }

    /**
     * Moves to the end of the opaque item of the given length that started at itemStart.
     */
    public void skipToLength(String where, int itemStart, long length) throws SFlowDecodeException {
        // itemStart is an absolute position. For an item starting at 100 with length 6, the target
        // is 108.
        long target = itemStart + padded(length);
        if (target > end) {
            throw new SFlowDecodeException(where + ": length " + length
                    + " runs past the end of the data");
        }
        position = (int) target;
    }

    /**
     * Throws unless exactly the given length (with padding) was read since itemStart.
     */
    public void checkLength(String where, int itemStart, long length) throws SFlowDecodeException {
        // An item of length 6 must have consumed exactly 8 bytes.
        if (position - itemStart != padded(length)) {
            throw new SFlowDecodeException(where + ": length " + length + " but "
                    + (position - itemStart) + " bytes were decoded");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SFlowDataReader(offset = ").append(position - start)
                .append(", length = ").append(end - start).append("):");
        // Dumps the whole range, 16 bytes per line, whatever the current position is.
        for (int i = start; i < end; i++) {
            if ((i - start) % 16 == 0) {
                sb.append('\n');
            }
            sb.append(String.format(" %02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}

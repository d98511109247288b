package com.elbenia.sflowtrend.build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Build-time tool that writes the GeoIP database read by support.GeoIp, in the MaxMind DB binary
 * format (version 2.0: IPv6 search tree with 24-bit records, IPv4 networks under ::/96).
 * <p>
 * Usage: {@code java GeoIpDatabaseWriter.java networks.tsv out.mmdb[.gz]}. Each line of the input is
 * {@code network/prefix TAB country_code TAB country}; blank lines and lines starting with '#' are
 * skipped. Each network becomes a record holding the map {country, country_code}. A network
 * inside one listed earlier overrides it for its own addresses. An output name ending in ".gz"
 * is gzip-compressed.
 */
public class GeoIpDatabaseWriter {

    /**
     * Each node is two 24-bit records, 6 bytes in all. Every record value must stay below 2^24,
     * which is 16,777,216; write() checks this.
     */
    private static final int RECORD_SIZE = 24;
    /**
     * IPv4 a.b.c.d is stored at ::a.b.c.d, behind 96 zero bits, so an IPv4 /24 becomes /120.
     */
    private static final int IPV4_PREFIX_BITS = 96;
    /**
     * The MaxMind DB marker that readers search for to find the metadata at the end of the file.
     */
    private static final byte[] METADATA_MARKER = {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
        'M', 'a', 'x', 'M', 'i', 'n', 'd', '.', 'c', 'o', 'm'};
    /**
     * Count of zero bytes between the search tree and the data section. Data pointers in records
     * skip over them.
     */
    private static final int DATA_SECTION_SEPARATOR = 16;

    // data types of the MaxMind DB data section
    private static final int TYPE_STRING = 2;
    private static final int TYPE_UINT16 = 5;
    private static final int TYPE_UINT32 = 6;
    private static final int TYPE_MAP = 7;
    private static final int TYPE_UINT64 = 9;
    private static final int TYPE_ARRAY = 11;

    /** A search tree node: each branch is null (no data), a Node, or an Integer data offset. */
    private static final class Node {
        /**
         * branch[0] is taken for a 0 bit and branch[1] for a 1 bit.
         */
        private final Object[] branch = new Object[2];
    }

    private final Node root = new Node();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Maps that encode to the same bytes share one offset in the data section.
     */
    private final Map<String, Integer> dataOffsets = new HashMap<>();

    /**
     * Adds a network with its fields.
     *
     * @param cidr network in CIDR form, IPv4 or IPv6
     * @param fields the record stored for the network
     * @throws IOException for an invalid network
     */
    public void insert(String cidr, Map<String, String> fields) throws IOException {
        String[] parts = cidr.split("/", 2);
        byte[] address = InetAddress.getByName(parts[0]).getAddress();
        // With no "/", the prefix covers the whole address, so an IPv4 address becomes /128 after
        // mapping.
        int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : address.length * 8;
        if (address.length == 4) {
            byte[] mapped = new byte[16];
            System.arraycopy(address, 0, mapped, 12, 4);
            address = mapped;
            prefix += IPV4_PREFIX_BITS;
        }
        // Checked after mapping, so valid IPv4 prefixes are 0 to 32 and valid IPv6 prefixes are 1
        // to 128.
        if (prefix < 1 || prefix > 128) {
            throw new IOException("GeoIpDatabaseWriter.insert: invalid prefix length in " + cidr);
        }
        Integer offset = addData(fields);

        Node node = root;
        // Walks prefix - 1 levels; the last bit then picks the branch that gets the data.
        for (int bit = 0; bit < prefix - 1; bit++) {
            int side = bitAt(address, bit);
            Object next = node.branch[side];
            // A null branch or a data offset is split. A null split gives an empty node, and a
            // data split keeps the wider network on the other half.
            if (!(next instanceof Node)) {
                // split a shorter network already stored here, keeping its data on both halves
                Node split = new Node();
                split.branch[0] = next;
                split.branch[1] = next;
                node.branch[side] = split;
                next = split;
            }
            node = (Node) next;
        }
        // This replaces whatever the branch held, so a network listed after narrower ones inside
        // it drops them.
        node.branch[bitAt(address, prefix - 1)] = offset;
    }

    private static int bitAt(byte[] address, int bit) {
        // Bit 0 is the top bit of byte 0. Bit 9 is byte 1 shifted right by 6.
        return (address[bit >> 3] >> (7 - (bit & 7))) & 1;
    }

    /** Stores the map once in the data section and returns its offset. */
    private Integer addData(Map<String, String> fields) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        writeControl(encoded, TYPE_MAP, fields.size());
        for (Map.Entry<String, String> field : fields.entrySet()) {
            writeString(encoded, field.getKey());
            writeString(encoded, field.getValue());
        }
        // ISO-8859-1 maps each byte to one char and back, so equal keys mean equal encoded bytes.
        String key = new String(encoded.toByteArray(), StandardCharsets.ISO_8859_1);
        return dataOffsets.computeIfAbsent(key, k -> {
            // Offsets count from the start of the data section.
            int offset = data.size();
            data.writeBytes(encoded.toByteArray());
            return offset;
        });
    }

    /**
     * Writes the whole database: search tree, separator, data section, metadata.
     *
     * @param out destination
     * @param buildEpoch build time in seconds since 1970
     * @throws IOException for write errors
     */
    public void write(OutputStream out, long buildEpoch) throws IOException {
        // number the nodes breadth first, so the root is node 0
        List<Node> nodes = new ArrayList<>();
        Map<Node, Integer> ids = new IdentityHashMap<>();
        Deque<Node> queue = new ArrayDeque<>();
        // Breadth-first numbering gives the root id 0, where readers start the search.
        queue.add(root);
        while (!queue.isEmpty()) {
            Node node = queue.remove();
            ids.put(node, nodes.size());
            nodes.add(node);
            for (Object branch : node.branch) {
                if (branch instanceof Node) {
                    queue.add((Node) branch);
                }
            }
        }
        int nodeCount = nodes.size();
        for (Node node : nodes) {
            for (Object branch : node.branch) {
                long record;
                if (branch == null) {
                    // A record equal to the node count means no data.
                    record = nodeCount;
                } else if (branch instanceof Node) {
                    record = ids.get(branch);
                } else {
                    // A data pointer is the node count plus the separator plus the offset. With
                    // 1000 nodes and offset 50 it is 1066.
                    record = nodeCount + DATA_SECTION_SEPARATOR + (Integer) branch;
                }
                if (record >= (1L << RECORD_SIZE)) {
                    throw new IOException("GeoIpDatabaseWriter.write: database too large for "
                            + RECORD_SIZE + "-bit records");
                }
                // Left record, then right record, each 3 bytes big-endian.
                writeBigEndian(out, record, RECORD_SIZE / 8);
            }
        }
        out.write(new byte[DATA_SECTION_SEPARATOR]);
        data.writeTo(out);

        out.write(METADATA_MARKER);
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        // Must equal the number of key/value pairs written below, which is nine.
        writeControl(meta, TYPE_MAP, 9);
        writeString(meta, "binary_format_major_version");
        writeUint(meta, TYPE_UINT16, 2);
        writeString(meta, "binary_format_minor_version");
        writeUint(meta, TYPE_UINT16, 0);
        writeString(meta, "build_epoch");
        writeUint(meta, TYPE_UINT64, buildEpoch);
        writeString(meta, "database_type");
        writeString(meta, "sflowtrend-geoip");
        writeString(meta, "description");
        writeControl(meta, TYPE_MAP, 1);
        writeString(meta, "en");
        writeString(meta, "Country by network, reserved and private ranges");
        writeString(meta, "ip_version");
        // 6 because the tree is IPv6, with IPv4 stored under ::/96.
        writeUint(meta, TYPE_UINT16, 6);
        writeString(meta, "languages");
        writeControl(meta, TYPE_ARRAY, 1);
        writeString(meta, "en");
        writeString(meta, "node_count");
        writeUint(meta, TYPE_UINT32, nodeCount);
        writeString(meta, "record_size");
        writeUint(meta, TYPE_UINT16, RECORD_SIZE);
        meta.writeTo(out);
    }

    /** Writes a control byte (and extended type and size bytes) for a value of this type and size. */
    private static void writeControl(ByteArrayOutputStream out, int type, int size) {
        int sizeField;
        int extraBytes;
        int extra;
        // Sizes below 29 fit in the control byte. 29 adds one byte holding size - 29, 30 adds two
        // bytes holding size - 285, and 31 adds three bytes holding size - 65821. Example: 300 is
        // written as 30, then 15 in two bytes.
        if (size < 29) {
            sizeField = size;
            extraBytes = 0;
            extra = 0;
        } else if (size < 29 + 256) {
            sizeField = 29;
            extraBytes = 1;
            extra = size - 29;
        } else if (size < 285 + 65536) {
            sizeField = 30;
            extraBytes = 2;
            extra = size - 285;
        } else {
            sizeField = 31;
            extraBytes = 3;
            extra = size - 65821;
        }
        // Types up to 7 go in the top 3 bits. Larger types write 0 there, followed by a byte
        // holding type - 7: 2 for uint64 and 4 for array.
        if (type <= 7) {
            out.write((type << 5) | sizeField);
        } else {
            out.write(sizeField);
            out.write(type - 7);
        }
        writeBigEndian(out, extra, extraBytes);
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeControl(out, TYPE_STRING, bytes.length);
        out.writeBytes(bytes);
    }

    /** Writes an unsigned integer value of the given type in the fewest bytes. */
    private static void writeUint(ByteArrayOutputStream out, int type, long value) {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set, and that byte is dropped
        // here. 200 encodes as the single byte 0xC8.
        int skip = bytes[0] == 0 ? 1 : 0;
        // Zero is written as size 0 with no payload bytes.
        writeControl(out, type, value == 0 ? 0 : bytes.length - skip);
        if (value != 0) {
            out.write(bytes, skip, bytes.length - skip);
        }
    }

    /** Writes the low count bytes of value, big-endian. */
    private static void writeBigEndian(OutputStream out, long value, int count) {
        try {
            for (int i = count - 1; i >= 0; i--) {
                // Higher bits are dropped silently; write() checks the range of records first.
                out.write((int) (value >> (8 * i)) & 0xFF);
            }
        } catch (IOException ex) {
            // An IOException from the stream comes out as IllegalStateException, including during
            // write().
            throw new IllegalStateException(ex);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: GeoIpDatabaseWriter networks.tsv out.mmdb[.gz]");
            System.exit(2);
        }
        GeoIpDatabaseWriter writer = new GeoIpDatabaseWriter();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // split drops trailing empty fields, so a line with an empty country has fewer than 3
            // columns and is rejected.
            String[] columns = line.split("\t");
            if (columns.length != 3) {
                throw new IOException("GeoIpDatabaseWriter: expected network, code and country: " + line);
            }
            // Insertion order fixes the key order, so equal records encode to the same bytes and
            // share one offset.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("country", columns[2].trim());
            fields.put("country_code", columns[1].trim());
            writer.insert(columns[0].trim(), fields);
        }
        // SOURCE_DATE_EPOCH gives reproducible builds
        String sourceEpoch = System.getenv("SOURCE_DATE_EPOCH");
        long epoch = sourceEpoch != null ? Long.parseLong(sourceEpoch) : System.currentTimeMillis() / 1000;

        Path out = Path.of(args[1]);
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        // Resources close in reverse order, so the gzip stream is closed, and its trailer written,
        // before the file is closed.
        try (OutputStream file = Files.newOutputStream(out);
                OutputStream stream = args[1].endsWith(".gz") ? new GZIPOutputStream(file) : file) {
            writer.write(stream, epoch);
        }
    }
}

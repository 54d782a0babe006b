/*
 * Stands in for the USB connection under the PTP camera code. bulkTransferOut parses the 12-byte
 * command container the camera writes and queues the replies to it; bulkTransferIn hands those
 * queued bytes back on later reads. Both transfer methods share the pending queue and are
 * synchronized, so replies come back in the order the commands were sent. Tests script replies
 * through data and responses before or during a run, and read the sent records afterwards. The
 * static helpers build the byte layouts of containers and datasets.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a scripted PTP responder. Each operation sent is recorded as {code, transaction id,
 * parameters...} and answered with the data set for its code (if any) and the response set for it (OK by
 * default); answers come back in transfers of at most the length asked for.
 */
class FakePtpConnection extends PtpUsbConnection {
    /**
     * The camera writes here from its own threads while tests read, hence copy-on-write.
     */
    final List<int[]> sent = new CopyOnWriteArrayList<>();
    final Map<Integer, byte[]> data = new ConcurrentHashMap<>();
    final Map<Integer, Integer> responses = new ConcurrentHashMap<>();
    /**
     * While set, every read fails with -1, as on a device that was unplugged.
     */
    volatile boolean failIn;
    volatile boolean closed;
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    FakePtpConnection() {
        super(null, null, null, 0x04A9, 0x3299, null);
    }

    @Override
    public synchronized int bulkTransferOut(byte[] buffer, int length, int timeout) {
        // Command header layout: length at 0, type at 4, code at 6 and transaction id at 8, with
        // parameters from 12.
        ByteBuffer command = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        // Masking keeps codes above 0x7FFF positive, so 0x9116 comes out as 0x9116 instead of a
        // negative short.
        int code = command.getShort(6) & 0xFFFF;
        int transactionId = command.getInt(8);
        // One slot per 4-byte parameter after the header: a 24-byte command gives 3 parameters and
        // a 5-slot record.
        int[] record = new int[2 + (length - 12) / 4];
        record[0] = code;
        record[1] = transactionId;
        for (int i = 2; i < record.length; i++) {
            record[i] = command.getInt(12 + 4 * (i - 2));
        }
        sent.add(record);
        if (data.containsKey(code)) {
            // The data container is queued ahead of the response, so reads see the data first.
            pending.add(container(2, code, transactionId, data.get(code)));
        }
        pending.add(container(3, responses.getOrDefault(code, 0x2001), transactionId, new byte[0]));
        return length;
    }

    @Override
    public synchronized int bulkTransferIn(byte[] buffer, int length, int timeout) {
        if (failIn || pending.isEmpty()) {
            return -1;
        }
        byte[] head = pending.poll();
        int n = Math.min(length, head.length);
        System.arraycopy(head, 0, buffer, 0, n);
        // A short read keeps the rest at the head of the queue: asking for 512 of a 1000-byte
        // container returns 512 and leaves 488 for the next read.
        if (n < head.length) {
            pending.addFirst(Arrays.copyOfRange(head, n, head.length));
        }
        return n;
    }

    @Override
    public void close() {
        closed = true;
    }

    int[] sentCodes() {
        return sent.stream().mapToInt(s -> s[0]).toArray();
    }

    /**
     * The length field counts the 12-byte header, so an empty payload gives a 12-byte container
     * whose length reads 12.
     */
    static byte[] container(int type, int code, int transactionId, byte[] payload) {
        return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + payload.length).putShort((short) type).putShort((short) code)
                .putInt(transactionId).put(payload).array();
    }

    /** Builds a little-endian dataset from ints (UINT32), shorts (UINT16), Strings and int[] (AUINT16). */
    static byte[] dataset(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object field : fields) {
            // Each field gets a fresh 1024-byte scratch buffer; a field needing more than that
            // throws BufferOverflowException.
            ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            if (field instanceof Integer) {
                b.putInt((Integer) field);
            } else if (field instanceof Short) {
                b.putShort((Short) field);
            } else if (field instanceof String) {
                String s = (String) field;
                if (!s.isEmpty()) {
                    // The count byte includes the terminating zero, and each character takes two
                    // bytes: "1.0" becomes count 4, six bytes of characters and two zero bytes.
                    b.put((byte) (s.length() + 1));
                    s.chars().forEach(c -> b.putChar((char) c));
                    b.putChar((char) 0);
                } else {
                    b.put((byte) 0);
                }
            } else {
                // Any other type is cast to int[], so an unsupported field throws
                // ClassCastException; an array is written as a UINT32 count, then one UINT16 per
                // value.
                int[] values = (int[]) field;
                b.putInt(values.length);
                Arrays.stream(values).forEach(v -> b.putShort((short) v));
            }
            out.write(b.array(), 0, b.position());
        }
        return out.toByteArray();
    }

    static byte[] deviceInfo(String vendorDesc, int[] operations, int[] properties, String manufacturer, String model) {
        // Fields follow DeviceInfo order, with empty event and capture-format lists and an empty
        // serial number as the last string.
        return dataset((short) 100, 6, (short) 100, vendorDesc, (short) 0, operations, new int[0], properties,
                new int[0], new int[]{0x3801}, manufacturer, model, "1.0", "");
    }

    static byte[] objectInfo(int storageId, int format, int size, int parent, String filename, String captureDate) {
        // Fields follow ObjectInfo order; the thumb format here is always 0x3808, and the
        // modification date and keywords are empty.
        return dataset(storageId, (short) format, (short) 0, size, (short) 0x3808, 0, 0, 0, 0, 0, 0,
                parent, (short) 0, 0, 0, filename, captureDate, "", "");
    }
}

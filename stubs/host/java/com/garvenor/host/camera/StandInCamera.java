// Stand-in for a USB camera (Canon, Nikon, Sony or Panasonic) on the phone's USB port: it serves the JPEG files of a folder over MTP (MtpDevice) and PTP (bulk transfers), as the host's "camera" lines attach, feed and detach it.
package com.garvenor.host.camera;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * One camera at a time is plugged in. Its card holds DCIM (handle 1) and a brand folder (handle 2)
 * with the folder's JPEG files, numbered 3, 4, ... in name order; a file that appears later gets
 * the next number and counts as a new shot (a Canon event, Sony's waiting shot).
 */
public final class StandInCamera {
    static final int STORAGE_ID = 0x00010001;
    private static final int ALL_STORAGES = 0xFFFFFFFF;
    private static final int FORMAT_FOLDER = 0x3001;
    private static final int FORMAT_JPEG = 0x3801;
    private static final int FORMAT_JFIF = 0x3808;
    private static final int DCIM = 1;
    private static final int BRAND_FOLDER = 2;
    private static final int SONY_SHOT = 0xFFFFC001;
    private static final int THUMB_SIDE = 160;
    private static final int OK = 0x2001;
    private static final String[][] BRANDS = {
            // name, vendor id, manufacturer, folder, PTP vendor extension id
            {"canon", "04A9", "Canon Inc.", "100CANON", "B"},
            {"nikon", "04B0", "Nikon Corporation", "100NIKON", "A"},
            {"sony", "054C", "Sony Corporation", "100MSDCF", "11"},
            {"panasonic", "04DA", "Panasonic", "100_PANA", "1C"}};

    private static volatile StandInCamera current;
    private static int deviceNumber = 1;

    final UsbDevice device;
    private final String[] brand;
    private final boolean ptpMode;
    private final File folder;
    private final TreeMap<Integer, File> photos = new TreeMap<>();
    private final Map<Integer, int[]> sizes = new HashMap<>();
    private final Map<Integer, byte[]> thumbs = new HashMap<>();
    private final List<byte[]> canonEvents = new ArrayList<>();
    private final Deque<byte[]> in = new ArrayDeque<>();
    private int inPosition;
    private int nextHandle = 3;
    private Integer sonyShot;
    private boolean session;
    private volatile boolean attached;

    private StandInCamera(String[] brand, File folder, boolean ptpMode) {
        this.brand = brand;
        this.folder = folder;
        this.ptpMode = ptpMode;
        String product = brand[2].split(" ")[0] + " stand-in camera";
        UsbInterface still = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        still.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 250);
        configuration.setInterfaces(new Parcelable[]{still});
        String serial = "SN" + folder.getName().hashCode();
        device = new UsbDevice.Builder(String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", ++deviceNumber),
                Integer.parseInt(brand[1], 16), 0x0001, 0, 0, 0, brand[2], product, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        refresh();
    }

    /** The camera behind a UsbDevice, while it is plugged in. */
    static StandInCamera of(Object usbDevice) {
        StandInCamera camera = current;
        return camera != null && camera.attached && camera.device == usbDevice ? camera : null;
    }

    /**
     * Runs one host line: "camera attach BRAND FOLDER [mtp|ptp]", "camera add JPEG [NAME]",
     * "camera rate NAME" or "camera detach"; returns what was done.
     */
    public static String command(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        String verb = words.length > 1 ? words[1] : "";
        StandInCamera camera = current;
        if (verb.equals("attach") && words.length >= 4) {
            for (String[] brand : BRANDS) {
                if (brand[0].equalsIgnoreCase(words[2])) {
                    return attach(brand, new File(words[3]), words.length > 4 && words[4].equalsIgnoreCase("ptp"));
                }
            }
            return "camera ? brand is one of canon, nikon, sony, panasonic";
        }
        if (camera == null) {
            return "camera ? none attached: camera attach BRAND FOLDER [mtp|ptp]";
        }
        if (verb.equals("detach")) {
            camera.detach();
            return "camera detached";
        }
        if (verb.equals("add") && words.length >= 3) {
            File source = new File(words[2]);
            File target = new File(camera.folder, words.length > 3 ? words[3] : source.getName());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "camera added " + target.getName() + " as handle " + camera.refresh().get(target);
        }
        if (verb.equals("rate") && words.length >= 3) {
            Integer handle = camera.refresh().get(new File(camera.folder, words[2]));
            return handle == null ? "camera ? no photo " + words[2] : "camera rated " + camera.rate(handle);
        }
        return "camera ? expected: attach BRAND FOLDER [mtp|ptp], add JPEG [NAME], rate NAME, detach";
    }

    private static String attach(String[] brand, File folder, boolean ptpMode) {
        if (!folder.isDirectory()) {
            return "camera ? no folder " + folder;
        }
        if (current != null) {
            current.detach();
        }
        StandInCamera camera = new StandInCamera(brand, folder, ptpMode);
        camera.attached = true;
        current = camera;
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(camera.device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, camera.device));
        return String.format(Locale.ROOT, "camera attached %s (vendor 0x%s%s) with %d photos from %s", brand[0], brand[1],
                brand[0].equals("sony") ? ptpMode ? ", ptp mode" : ", mtp mode" : "", camera.photos.size(), folder);
    }

    private void detach() {
        synchronized (this) {
            attached = false;
            notifyAll();
        }
        current = null;
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs without telling anyone, when the host's Android resets. */
    static void reset() {
        StandInCamera camera = current;
        current = null;
        if (camera != null) {
            synchronized (camera) {
                camera.attached = false;
                camera.notifyAll();
            }
        }
    }

    /** Numbers the folder's JPEG files not seen yet (new shots once attached); returns file to handle. */
    private synchronized Map<File, Integer> refresh() {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.jpe?g"));
        Arrays.sort(files == null ? new File[0] : files);
        photos.values().removeIf(file -> !file.isFile());
        Map<File, Integer> handles = new HashMap<>();
        photos.forEach((handle, file) -> handles.put(file, handle));
        for (File file : files == null ? new File[0] : files) {
            if (!handles.containsKey(file)) {
                int handle = nextHandle++;
                photos.put(handle, file);
                handles.put(file, handle);
                if (attached) {
                    canonEvents.add(event(0xC181, BRAND_FOLDER, handle, FORMAT_JPEG));
                    sonyShot = handle;
                }
            }
        }
        return handles;
    }

    private synchronized int rate(int handle) {
        canonEvents.add(event(0xC188, handle));
        return handle;
    }

    /** An EOS event record: size, type, then the values (the last one 16-bit when there are three). */
    private static byte[] event(int type, int... values) {
        ByteBuffer b = le(8 + (values.length == 3 ? 10 : 4 * values.length));
        b.putInt(b.capacity()).putInt(type);
        for (int i = 0; i < values.length; i++) {
            if (i == 2) {
                b.putShort((short) values[i]);
            } else {
                b.putInt(values[i]);
            }
        }
        return b.array();
    }

    // ---- the card's objects ----

    private int parent(int handle) {
        return handle == DCIM ? 0 : handle == BRAND_FOLDER ? DCIM : BRAND_FOLDER;
    }

    /** The handles on a storage (or all), of a format (or any), under a parent (0: anywhere; all: the root). */
    synchronized int[] objectHandles(int storageId, int format, int parent) {
        refresh();
        if (storageId != STORAGE_ID && storageId != ALL_STORAGES) {
            return null;
        }
        List<Integer> handles = new ArrayList<>();
        for (int handle = DCIM; handle < nextHandle; handle++) {
            boolean folder = handle < 3;
            if ((folder || photos.containsKey(handle))
                    && (format == 0 || format == (folder ? FORMAT_FOLDER : FORMAT_JPEG))
                    && (parent == 0 || parent(handle) == (parent == ALL_STORAGES ? 0 : parent))) {
                handles.add(handle);
            }
        }
        return handles.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A JPEG of at most 160 pixels a side, scaled from the photo (decoded once, with its size). */
    private synchronized byte[] thumb(int handle) throws IOException {
        if (!thumbs.containsKey(handle)) {
            BufferedImage image = ImageIO.read(photos.get(handle));
            if (image == null) {
                throw new IOException("not a JPEG: " + photos.get(handle));
            }
            // The thumbnail is made by scaling the photo itself. For example, a 4000×3000 JPEG
            // gives scale 160/4000 = 0.04 and a 160×120 thumbnail. A photo already smaller than
            // 160 on each side keeps its size, because the scale is capped at 1.
            double scale = Math.min(1.0, (double) THUMB_SIDE / Math.max(image.getWidth(), image.getHeight()));
            BufferedImage thumb = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                    Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            thumbs.put(handle, out.toByteArray());
            sizes.put(handle, new int[]{image.getWidth(), image.getHeight(), thumb.getWidth(), thumb.getHeight()});
        }
        return thumbs.get(handle);
    }

    /** Width and height of the photo, then of its thumbnail. */
    private int[] size(int handle) throws IOException {
        thumb(handle);
        return sizes.get(handle);
    }

    /** Up to size bytes of the photo from offset. */
    private synchronized byte[] read(int handle, long offset, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(photos.get(handle), "r")) {
            byte[] bytes = new byte[(int) Math.max(0, Math.min(size, file.length() - offset))];
            file.seek(offset);
            file.readFully(bytes);
            return bytes;
        }
    }

    private String name(int handle) {
        return handle == DCIM ? "DCIM" : handle == BRAND_FOLDER ? brand[3] : photos.get(handle).getName();
    }

    private long date(int handle) {
        return (photos.containsKey(handle) ? photos.get(handle) : folder).lastModified();
    }

    // ---- MTP, through MtpDevice ----

    int[] storageIds() {
        return new int[]{STORAGE_ID};
    }

    MtpStorageInfo storageInfo(int storageId) {
        if (storageId != STORAGE_ID) {
            return null;
        }
        MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
        ReflectionHelpers.setField(info, "mStorageId", storageId);
        // Capacity and free space are those of the host disk that holds the folder, so they follow
        // that disk and not the photos being served.
        ReflectionHelpers.setField(info, "mMaxCapacity", folder.getTotalSpace());
        ReflectionHelpers.setField(info, "mFreeSpace", folder.getUsableSpace());
        ReflectionHelpers.setField(info, "mDescription", folder.getName());
        ReflectionHelpers.setField(info, "mVolumeIdentifier", device.getSerialNumber());
        return info;
    }

    synchronized MtpObjectInfo objectInfo(int handle) {
        refresh();
        if (handle != DCIM && handle != BRAND_FOLDER && !photos.containsKey(handle)) {
            return null;
        }
        MtpObjectInfo.Builder info = new MtpObjectInfo.Builder().setObjectHandle(handle).setStorageId(STORAGE_ID)
                .setParent(parent(handle)).setName(name(handle)).setDateCreated(date(handle)).setDateModified(date(handle));
        if (!photos.containsKey(handle)) {
            return info.setFormat(FORMAT_FOLDER).setAssociationType(1).build();
        }
        try {
            return info.setFormat(FORMAT_JPEG).setCompressedSize(photos.get(handle).length())
                    .setThumbFormat(FORMAT_JFIF).setThumbCompressedSize(thumb(handle).length)
                    .setImagePixWidth(size(handle)[0]).setImagePixHeight(size(handle)[1])
                    .setImagePixDepth(24).build();
        } catch (IOException e) {
            return null;
        }
    }

    synchronized byte[] thumbnail(int handle) {
        try {
            return photos.containsKey(handle) ? thumb(handle) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes from offset on, at most size; fails when they do not fit the buffer. */
    synchronized long partialObject(int handle, long offset, long size, byte[] buffer) throws IOException {
        if (!attached || !photos.containsKey(handle)) {
            throw new IOException("Failed to read data.");
        }
        byte[] bytes = read(handle, offset, size);
        if (bytes.length > buffer.length) {
            throw new IOException("Failed to read data.");
        }
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        return bytes.length;
    }

    /** The whole object, when it is no larger than the size the caller expects. */
    synchronized byte[] object(int handle, int size) {
        try {
            return photos.containsKey(handle) && photos.get(handle).length() <= size
                    ? read(handle, 0, size) : null;
        } catch (IOException e) {
            return null;
        }
    }

    synchronized boolean importFile(int handle, File target) {
        try {
            if (!photos.containsKey(handle)) {
                return false;
            }
            Files.copy(photos.get(handle).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized byte[] fileBytes(int handle) {
        try {
            return photos.containsKey(handle) ? Files.readAllBytes(photos.get(handle).toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- PTP, through bulk transfers ----

    /**
     * A bulk transfer: a command container sent out is answered at once with its data container
     * (if any) and its response; each transfer in returns at most the rest of one container. The
     * interrupt endpoint has no events to report: it waits out the timeout.
     */
    synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // A timeout of 0 makes end equal to now, so an IN read with nothing queued, or any
        // interrupt read, returns -1 at once; UsbDeviceConnection.bulkTransfer instead treats 0 as
        // waiting without limit.
        long end = System.nanoTime() + timeout * 1_000_000L;
        boolean interrupt = endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT;
        while (attached && (interrupt || endpoint.getDirection() == UsbConstants.USB_DIR_IN && in.isEmpty())) {
            long left = (end - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        if (!attached) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            ByteBuffer command = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            // Only command containers (type 1, at least 12 bytes) are acted on. Any other
            // container sent out, such as a data container carrying an operation's data phase, is
            // counted as sent and then dropped. A PTP responder would take that container as the
            // operation's data.
            if (length >= 12 && command.getShort(4) == 1) {
                int[] params = new int[(length - 12) / 4];
                for (int i = 0; i < params.length; i++) {
                    params[i] = command.getInt(12 + 4 * i);
                }
                answer(command.getShort(6) & 0xFFFF, command.getInt(8), params);
                notifyAll();
            }
            return length;
        }
        byte[] head = in.peek();
        int count = Math.min(length, head.length - inPosition);
        System.arraycopy(head, inPosition, buffer, offset, count);
        inPosition += count;
        if (inPosition == head.length) {
            in.poll();
            inPosition = 0;
        }
        return count;
    }

    private void answer(int code, int transaction, int[] p) {
        refresh();
        byte[] data = null;
        int response = OK;
        int[] responseParams = {};
        int handle = p.length > 0 ? p[0] : 0;
        if (handle == SONY_SHOT && sonyShot != null && (code == 0x1008 || code == 0x1009 || code == 0x101B)) {
            handle = sonyShot;
        }
        boolean photo = photos.containsKey(handle);
        try {
            if (code == 0x1001) {
                data = deviceInfo();
            } else if (code == 0x1002) {
                response = session ? 0x201E : OK;
                session = true;
            } else if (!session) {
                response = 0x2003;
            } else if (code == 0x1003) {
                session = false;
            } else if (code == 0x1004) {
                data = u32Array(storageIds());
            } else if (code == 0x1007) {
                int[] handles = objectHandles(p[0], p.length > 1 ? p[1] : 0, p.length > 2 ? p[2] : 0);
                response = handles == null ? 0x2008 : OK;
                data = handles == null ? null : u32Array(handles);
            } else if (code == 0x1008) {
                response = photo || handle == DCIM || handle == BRAND_FOLDER ? OK : 0x2009;
                data = response == OK ? ptpObjectInfo(handle) : null;
            } else if (code == 0x1009 || code == 0x101B) {
                response = photo ? OK : 0x2009;
                data = photo ? read(handle, code == 0x1009 ? 0 : p[1] & 0xFFFFFFFFL,
                        code == 0x1009 ? Long.MAX_VALUE : p[2] & 0xFFFFFFFFL) : null;
                responseParams = code == 0x101B && photo ? new int[]{data.length} : responseParams;
                if (code == 0x1009 && p[0] == SONY_SHOT && photo) {
                    sonyShot = null;
                }
            } else if (code == 0x100A) {
                response = photo ? OK : 0x2010;
                data = photo ? thumb(handle) : null;
            } else if (code == 0x9116 && supports(code)) {
                ByteArrayOutputStream events = new ByteArrayOutputStream();
                canonEvents.forEach(events::writeBytes);
                events.writeBytes(event(0));
                canonEvents.clear();
                data = events.toByteArray();
            } else if (code == 0x9209 && supports(code)) {
                data = sonyProperties();
            } else if (!supports(code)) {
                response = 0x2005;
            } // the vendor handshakes (Canon 0x9114, 0x9115; Sony 0x9201, 0x9202) are answered OK
        } catch (IOException e) {
            response = 0x2002;
            data = null;
        }
        if (data != null) {
            in.add(container(2, code, transaction, data));
        }
        ByteBuffer params = le(4 * responseParams.length);
        Arrays.stream(responseParams).forEach(params::putInt);
        in.add(container(3, response, transaction, params.array()));
    }

    /** The operations answered: the standard ones, then the brand's own. */
    private int[] operations() {
        int[] standard = {0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009, 0x100A, 0x101B};
        int[] vendor = brand[0].equals("canon") ? new int[]{0x9114, 0x9115, 0x9116}
                : brand[0].equals("sony") ? new int[]{0x9201, 0x9202, 0x9209} : new int[0];
        int[] all = Arrays.copyOf(standard, standard.length + vendor.length);
        System.arraycopy(vendor, 0, all, standard.length, vendor.length);
        return all;
    }

    private boolean supports(int code) {
        return Arrays.stream(operations()).anyMatch(operation -> operation == code);
    }

    private byte[] deviceInfo() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(le(8).putShort((short) 100).putInt(Integer.parseInt(brand[4], 16)).putShort((short) 100).array());
        b.writeBytes(string(ptpMode ? "PTP remote: 1.0" : "microsoft.com: 1.0"));
        b.writeBytes(le(2).array());
        b.writeBytes(u16Array(operations()));
        b.writeBytes(u16Array());
        b.writeBytes(u16Array());
        b.writeBytes(u16Array());
        b.writeBytes(u16Array(FORMAT_FOLDER, FORMAT_JPEG));
        b.writeBytes(string(brand[2]));
        b.writeBytes(string(device.getProductName()));
        b.writeBytes(string(device.getVersion()));
        b.writeBytes(string(device.getSerialNumber()));
        return b.toByteArray();
    }

    private byte[] ptpObjectInfo(int handle) throws IOException {
        boolean photo = photos.containsKey(handle);
        int[] size = photo ? size(handle) : new int[4];
        ByteBuffer b = le(52);
        b.putInt(STORAGE_ID).putShort((short) (photo ? FORMAT_JPEG : FORMAT_FOLDER)).putShort((short) 0)
                .putInt(photo ? (int) photos.get(handle).length() : 0).putShort((short) (photo ? FORMAT_JFIF : 0))
                .putInt(photo ? thumb(handle).length : 0).putInt(size[2])
                .putInt(size[3]).putInt(size[0]).putInt(size[1]).putInt(photo ? 24 : 0).putInt(parent(handle))
                .putShort((short) (photo ? 0 : 1)).putInt(0).putInt(0);
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT).format(new Date(date(handle)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        out.writeBytes(string(name(handle)));
        out.writeBytes(string(date));
        out.writeBytes(string(date));
        out.writeBytes(string(""));
        return out.toByteArray();
    }

    /** Sony's property data: 0xD221 (1 while a shot waits to be fetched) and 0xD215 (0x8001 then). */
    private byte[] sonyProperties() {
        boolean waiting = sonyShot != null;
        ByteBuffer b = le(8 + 9 + 11);
        b.putLong(2);
        b.putShort((short) 0xD221).putShort((short) 0x0002).put((byte) 0).put((byte) 1).put((byte) 0)
                .put((byte) (waiting ? 1 : 0)).put((byte) 0);
        b.putShort((short) 0xD215).putShort((short) 0x0004).put((byte) 0).put((byte) 1).putShort((short) 0)
                .putShort((short) (waiting ? 0x8001 : 0)).put((byte) 0);
        return b.array();
    }

    private static byte[] container(int type, int code, int transaction, byte[] payload) {
        return le(12 + payload.length).putInt(12 + payload.length).putShort((short) type).putShort((short) code)
                .putInt(transaction).put(payload).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] u32Array(int... values) {
        ByteBuffer b = le(4 + 4 * values.length).putInt(values.length);
        Arrays.stream(values).forEach(b::putInt);
        return b.array();
    }

    private static byte[] u16Array(int... values) {
        ByteBuffer b = le(4 + 2 * values.length).putInt(values.length);
        Arrays.stream(values).forEach(v -> b.putShort((short) v));
        return b.array();
    }

    /** A PTP string: UTF-16 characters with their count, the closing null included. */
    private static byte[] string(String text) {
        if (text == null || text.isEmpty()) {
            return new byte[1];
        }
        ByteBuffer b = le(1 + 2 * (text.length() + 1)).put((byte) (text.length() + 1));
        text.chars().forEach(c -> b.putChar((char) c));
        return b.putChar((char) 0).array();
    }
}

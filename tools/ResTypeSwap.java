import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt v1 always gives type 0x01 to attr, while R.java has color at 0x7f01. The build
 * pins colours at 0x08, and this swaps types 0x01 and 0x08 in resources.arsc and in every compiled
 * XML of the APK. It also fails on any resource that public.xml does not pin.
 * Usage: java tools/ResTypeSwap.java in.apk out.apk
 */
public class ResTypeSwap {
    static final int A = 0x01, B = 0x08;

    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) table(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) xml(b, 0, data.length);
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /** A resource id of this package whose type is one of the two swapped. */
    static int ref(int id) {
        if (id >>> 24 != 0x7f) return id;
        int t = (id >>> 16) & 0xff;
        return t == A ? (id & 0xff00ffff) | (B << 16) : t == B ? (id & 0xff00ffff) | (A << 16) : id;
    }

    static int typeId(int t) { return t == A ? B : t == B ? A : t; }

    /** Res_value: size u16, res0 u8, dataType u8, data u32. */
    static void value(ByteBuffer b, int at) {
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(at + 4, ref(b.getInt(at + 4)));
    }

    static void table(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) pkg(b, pos, size);
            pos += size;
        }
    }

    static void pkg(ByteBuffer b, int start, int size) {
        // Type names are listed in id order: swap the offsets of the first and the eighth.
        int types = start + b.getInt(start + 268);
        int offs = types + (b.getShort(types + 2) & 0xffff);
        int t = b.getInt(offs + 4 * (A - 1));
        b.putInt(offs + 4 * (A - 1), b.getInt(offs + 4 * (B - 1)));
        b.putInt(offs + 4 * (B - 1), t);
        int[][] specFlags = new int[256][];
        int pos = start + (b.getShort(start + 2) & 0xffff);
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, csize = b.getInt(pos + 4);
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff, count = b.getInt(pos + 12);
                b.put(pos + 8, (byte) typeId(id));
                if (type == 0x0202) {
                    specFlags[id] = new int[count];
                    for (int i = 0; i < count; i++) specFlags[id][i] = b.getInt(pos + header + 4 * i);
                } else entries(b, pos, header, count, id, specFlags[id]);
            }
            pos += csize;
        }
    }

    static void entries(ByteBuffer b, int pos, int header, int count, int id, int[] flags) {
        int entriesStart = pos + b.getInt(pos + 16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(pos + header + 4 * i);
            if (off == -1) continue;
            if ((flags[i] & 0x40000000) == 0)
                throw new IllegalStateException(String.format("resource 0x7f%02x%04x is not pinned in public.xml", id, i));
            int e = entriesStart + off;
            int esize = b.getShort(e) & 0xffff, eflags = b.getShort(e + 2) & 0xffff;
            if ((eflags & 0x0001) == 0) { value(b, e + esize); continue; }
            b.putInt(e + 8, ref(b.getInt(e + 8)));          // bag parent
            int n = b.getInt(e + 12);
            for (int m = 0, at = e + esize; m < n; m++, at += 12) {
                b.putInt(at, ref(b.getInt(at)));              // key (an attribute)
                value(b, at + 4);
            }
        }
    }

    static void xml(ByteBuffer b, int start, int end) {
        int pos = start + (b.getShort(start + 2) & 0xffff);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {                             // resource map of attribute names
                for (int at = pos + header; at < pos + size; at += 4) b.putInt(at, ref(b.getInt(at)));
            } else if (type == 0x0102) {                      // start element
                int ext = pos + header;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int n = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < n; i++) value(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {                      // text
                value(b, pos + header + 4);
            }
            pos += size;
        }
    }
}

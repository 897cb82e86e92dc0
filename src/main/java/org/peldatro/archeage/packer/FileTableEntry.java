/*
 * Decodes one 336-byte file-table record into public fields and writes it back as the same layout
 * through PakPatcher.encryptBuffer. The write goes to the channel position the record was read
 * from. The record is little-endian: a 264-byte name area, offset at 264, size at 272, flags at
 * 288, a 16-byte hash at 292, and two longs at 312 and 320.
 */
package org.peldatro.archeage.packer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class FileTableEntry {
    public String name;
    /**
     * writeTo writes these original 264 bytes, not the name field, so assigning name changes
     * nothing on disk.
     */
    private byte[] rawHeader;
    public long offset;
    public long size;
    public byte[] hash;
    private long reservedA;
    private long reservedB;
    private int flags;
    private long position;
    
    public FileTableEntry(ByteBuffer buf, long pos) throws UnsupportedEncodingException {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Reads from the backing array at index 0, whatever the buffer's position or array offset,
        // and trims padding.
        this.name = new String(buf.array(), 0, 264, "UTF8").trim();
        
        this.rawHeader = new byte[264];
        // Rewinding makes the relative get copy bytes 0 to 263. The reads that follow use absolute
        // indexes and ignore the position.
        buf.rewind();
        buf.get(rawHeader, 0, 264);
        this.offset = buf.getLong(264);
        this.size = buf.getLong(272);
        this.flags = buf.getInt(288);
        this.hash = new byte[16];
        for (int i = 0; i < 16; i++) {
            this.hash[i] = buf.get(292 + i);
        }
        this.reservedA = buf.getLong(312);
        this.reservedB = buf.getLong(320);
        this.position = pos;
    }
    
    public final void writeTo(FileChannel fc) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(336);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(rawHeader);
        buf.putLong(offset);
        buf.putLong(size);
        // Size is written twice, at 272 and 280; the constructor never reads the copy at 280.
        buf.putLong(size);
        buf.putInt(flags);
        buf.put(hash);
        buf.putInt(0);
        buf.putLong(reservedA);
        buf.putLong(reservedB);
        buf.putLong(0);
        ByteBuffer encrypted = PakPatcher.encryptBuffer(buf);
        // Locks exactly this record's 336-byte range exclusively for the write.
        FileLock lock = fc.lock(position, 336, false);
        fc.write(encrypted, position);
        lock.release();
    }
    
    @Override
    public final String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("=== FileTableEntry ===\n");
    	sb.append("Name: "+this.name+"\n");
    	// %02X prints hex padded to at least two digits, so an offset of 4096 shows as "Offset:
    	// 1000 + (4096)".
    	sb.append(String.format("Offset: %02X + (%d)\n", this.offset, this.offset));
    	sb.append(String.format("Size: %02X + (%d)\n", this.size, this.size));
    	sb.append("======================");
    	return sb.toString();
    }
    
}

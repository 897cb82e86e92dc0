package org.peldatro.archeage.packer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes a game_pak. Bytes 0-15 are a header block: "WIBO", then the number of records as
 * a little-endian int at byte 4. From byte 16 come that many 336-byte FileTableEntry records, and
 * the file data after them. The header and every record are encrypted alone with AES/ECB/NoPadding
 * and pakKey.
 */
public final class PakPatcher {
    /**
     * AES-128 key of the game_pak and of patcher.data.
     */
    public static final byte[] pakKey = { (byte) 0xE4, 0x4A, 0x0C, 0x3B, 0x66, 0x0A, 0x4C, 0x2D,
            (byte) 0x93, 0x0D, 0x34, 0x1A, (byte) 0xE8, (byte) 0xED, 0x4F, 0x7D };

    private FileChannel channel;
    private ArrayList<FileTableEntry> entries = new ArrayList<FileTableEntry>();

    /**
     * Opens the pak and reads its table. A file that is not a game_pak is closed again untouched.
     */
    public PakPatcher(File pak) throws IOException {
        this.channel = FileChannel.open(pak.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            ByteBuffer header = this.readBlock(0, 16);
            if (!new String(header.array(), 0, 4, "UTF8").equals("WIBO")) {
                throw new IOException(pak.getPath() + " is not a game_pak: its header does not start with WIBO");
            }
            int count = header.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
            for (int i = 0; i < count; i++) {
                long pos = 16 + 336L * i;
                this.entries.add(new FileTableEntry(this.readBlock(pos, 336), pos));
            }
        } catch (IOException e) {
            this.channel.close();
            throw e;
        }
    }

    /**
     * Reads length bytes at pos. A short file leaves zeros at the end.
     */
    private byte[] readAt(long pos, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        while (buf.hasRemaining() && this.channel.read(buf, pos + buf.position()) > 0) {
        }
        return buf.array();
    }

    /**
     * Reads length bytes at pos and decrypts them into a heap buffer of its own.
     */
    private ByteBuffer readBlock(long pos, int length) throws IOException {
        return ByteBuffer.wrap(crypt(Cipher.DECRYPT_MODE, this.readAt(pos, length)));
    }

    private static byte[] crypt(int mode, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(pakKey, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Encrypts a filled record, from its start to its position, into a buffer ready to write.
     */
    public static ByteBuffer encryptBuffer(ByteBuffer buf) throws IOException {
        buf.flip();
        byte[] plain = new byte[buf.remaining()];
        buf.get(plain);
        return ByteBuffer.wrap(crypt(Cipher.ENCRYPT_MODE, plain));
    }

    public FileTableEntry getEntry(String name) throws IOException {
        for (FileTableEntry entry : this.entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        throw new IOException("Cannot find " + name + " in game_pak");
    }

    public byte[] read(FileTableEntry entry) throws IOException {
        return this.readAt(entry.offset, (int) entry.size);
    }

    /**
     * Appends the bytes at the end of the pak, then points the entry at them and rewrites its record.
     */
    public void write(FileTableEntry entry, byte[] data) throws IOException {
        long end = this.channel.size();
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.hasRemaining()) {
            this.channel.write(buf, end + buf.position());
        }
        try {
            entry.hash = MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        entry.offset = end;
        entry.size = data.length;
        entry.writeTo(this.channel);
    }

    public void close() throws IOException {
        this.channel.close();
    }
}

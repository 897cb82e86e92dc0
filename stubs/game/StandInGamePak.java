/*
 * Stand-in for the game, a host program that can't be had here: it writes a small game_pak in the
 * layout PakPatcher reads, with a game database in the game's own language and one other file.
 */
package game;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.peldatro.archeage.packer.FileTableEntry;
import org.peldatro.archeage.packer.PakPatcher;

public final class StandInGamePak {
    /**
     * The rows of localized_texts: tbl_name, idx, text.
     */
    private static final Object[][] ROWS = { { "npcs", 1, "Кузнец" }, { "npcs", 2, "Стражник" },
            { "items", 10, "Меч" }, { "items", 11, "Щит" }, { "quests", 100, "Первое задание" } };

    public static void main(String[] args) throws Exception {
        write(new File(args[0]));
    }

    public static void write(File pak) throws Exception {
        File db = File.createTempFile("compact", ".sqlite3");
        db.delete();
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
        conn.createStatement().executeUpdate("CREATE TABLE localized_texts(tbl_name TEXT, idx INTEGER, text TEXT)");
        PreparedStatement insert = conn.prepareStatement("INSERT INTO localized_texts VALUES (?, ?, ?)");
        for (Object[] row : ROWS) {
            insert.setString(1, (String) row[0]);
            insert.setInt(2, (Integer) row[1]);
            insert.setString(3, (String) row[2]);
            insert.executeUpdate();
        }
        conn.close();
        String[] names = { "game/compact.sqlite3", "game/version.txt" };
        byte[][] files = { Files.readAllBytes(db.toPath()), "1.0\n".getBytes("UTF-8") };
        db.delete();

        FileChannel fc = FileChannel.open(pak.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        header.put("WIBO".getBytes("UTF-8")).putInt(names.length);
        header.position(16);
        fc.write(PakPatcher.encryptBuffer(header), 0);
        // Empty records that only carry the names; PakPatcher then appends each file and fills its record.
        for (int i = 0; i < names.length; i++) {
            ByteBuffer record = ByteBuffer.allocate(336);
            record.put(names[i].getBytes("UTF-8"));
            new FileTableEntry(record, 16 + 336L * i).writeTo(fc);
        }
        fc.close();
        PakPatcher patcher = new PakPatcher(pak);
        for (int i = 0; i < names.length; i++) {
            patcher.write(patcher.getEntry(names[i]), files[i]);
        }
        patcher.close();
    }
}

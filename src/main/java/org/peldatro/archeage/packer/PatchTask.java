/*
 * Copies the game database out of the pak, saves it unchanged as a timestamped backup, edits a
 * temporary copy through SQLite and appends the edited bytes to the pak. Each step reports
 * progress to the form, and any failure becomes an "[ERROR] " status with progress 0 instead of an
 * exception.
 */
package org.peldatro.archeage.packer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Backs up the game database of the pak, rewrites it with the localization and the mode the form
 * shows, and stores it back into the pak.
 */
public final class PatchTask implements Runnable {
    private MainForm form;
    private File gamePak;
    private ByteBuffer localizationData;

    public PatchTask(MainForm form, File gamePak, ByteBuffer localizationData) {
        this.form = form;
        this.gamePak = gamePak;
        this.localizationData = localizationData;
    }

    @Override
    public void run() {
        File temp = null;
        try {
            this.form.setProgress("Reading game_pak", 0);
            PakPatcher pak = new PakPatcher(this.gamePak);
            try {
                FileTableEntry entry = pak.getEntry("game/compact.sqlite3");
                Log.print(entry);
                byte[] database = pak.read(entry);

                this.form.setProgress("Saving backup", 20);
                // The fields run from year to second, so backup directory names sort by time as
                // plain strings; two runs in the same second write into the same directory.
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File backup = new File(new File(this.form.patcherDir, "backup_" + stamp), "game/compact.sqlite3");
                backup.getParentFile().mkdirs();
                Files.write(backup.toPath(), database);

                this.form.setProgress("Applying localization", 40);
                // SQLite works on a file, so the bytes go to a temporary one, which the outer
                // finally deletes even on failure.
                temp = File.createTempFile("compact", ".sqlite3");
                Files.write(temp.toPath(), database);
                Connection conn = DriverManager.getConnection("jdbc:sqlite:" + temp.getPath());
                try {
                    // duplicate has its own position, so reading here leaves the form's buffer as
                    // it was and a later run gets the full text again.
                    ByteBuffer sql = this.localizationData.duplicate();
                    byte[] text = new byte[sql.remaining()];
                    sql.get(text);
                    Statement statement = conn.createStatement();
                    // executeUpdate runs every statement in the text, not only the first.
                    statement.executeUpdate(new String(text, "UTF-8"));

                    this.form.setProgress("Applying mode", 60);
                    // Exactly one branch runs: dev mode 1 turns each text into e.g. "npcs:1", dev
                    // mode 2 turns "Blacksmith" into "[npcs:1] Blacksmith", and otherwise the
                    // checked boxes append ids such as " [1]" to rows of npcs and of items.
                    if (this.form.devMode1Button.isSelected()) {
                        statement.executeUpdate("UPDATE localized_texts SET text = tbl_name || ':' || idx");
                    } else if (this.form.devMode2Button.isSelected()) {
                        statement.executeUpdate("UPDATE localized_texts SET text = '[' || tbl_name || ':' || idx || '] ' || text");
                    } else {
                        // One prepared statement is rebound for each table; with neither box
                        // checked it never runs.
                        PreparedStatement ids = conn.prepareStatement("UPDATE localized_texts SET text = text || ' [' || idx || ']' WHERE tbl_name = ?");
                        if (this.form.npcIdBox.isSelected()) {
                            ids.setString(1, "npcs");
                            ids.executeUpdate();
                        }
                        if (this.form.itemIdBox.isSelected()) {
                            ids.setString(1, "items");
                            ids.executeUpdate();
                        }
                    }
                } finally {
                    conn.close();
                }

                this.form.setProgress("Writing game_pak", 80);
                // The write appends the database at the end of the pak and repoints the record, so
                // the old bytes stay and the pak grows with every patch.
                pak.write(entry, Files.readAllBytes(temp.toPath()));
            } finally {
                pak.close();
            }
            this.form.setProgress("Done", 100);
        } catch (Exception e) {
            e.printStackTrace();
            this.form.setProgress("[ERROR] " + e.getMessage(), 0);
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }
}

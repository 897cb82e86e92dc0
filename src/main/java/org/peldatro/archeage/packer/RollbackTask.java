/*
 * Restores the game database of the pak from the copy that PatchTask saved in a backup directory,
 * reporting progress and any failure through the form's status.
 */
package org.peldatro.archeage.packer;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes the game database of a backup back into the pak.
 */
public final class RollbackTask implements Runnable {
    private MainForm form;
    private File gamePak;
    private File backupDir;

    public RollbackTask(MainForm form, File gamePak, File backupDir) {
        this.form = form;
        this.gamePak = gamePak;
        this.backupDir = backupDir;
    }

    @Override
    public void run() {
        try {
            this.form.setProgress("Reading backup", 0);
            // Read before the pak is opened, so a missing backup fails without touching the pak.
            byte[] database = Files.readAllBytes(new File(this.backupDir, "game/compact.sqlite3").toPath());
            this.form.setProgress("Writing game_pak", 50);
            PakPatcher pak = new PakPatcher(this.gamePak);
            try {
                // Like a patch, this appends the bytes and repoints the record instead of
                // overwriting the old ones.
                pak.write(pak.getEntry("game/compact.sqlite3"), database);
            } finally {
                pak.close();
            }
            this.form.setProgress("Done", 100);
        } catch (Exception e) {
            e.printStackTrace();
            this.form.setProgress("[ERROR] " + e.getMessage(), 0);
        }
    }
}

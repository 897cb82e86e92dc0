/*
 * Runs MainForm end to end: each test writes a fresh pak with StandInGamePak, builds a new form on
 * the event thread, clicks its buttons with synthetic mouse events and waits for the status label
 * or a modal dialog. Results are checked by reading the game database back out of the pak with
 * PakPatcher and querying localized_texts through SQLite. Buttons, labels and combo boxes are
 * found by their order among the content pane's direct children.
 */
package org.peldatro.archeage.packer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import game.StandInGamePak;

/**
 * Drives the window as a user would: the tests run in target/test-run, with the shipped
 * patcher/patcher.data there, on stand-in paks.
 */
public class MainFormTest {
    private MainForm form;

    /**
     * With the normal mode and only the NPC box checked, NPC texts get their idx appended, items
     * and quests stay plain, the backup holds the pre-patch bytes, patcher.cfg records the
     * canonical pak path, and both buttons end disabled.
     */
    @Test
    public void patchEnglishWithNpcIdsKeepsBackupAndPath() throws Exception {
        File pak = pak("npc.pak");
        byte[] original = database(pak);
        this.open(pak);
        this.form.npcIdBox.setSelected(true);
        assertEquals("Done", this.click("Patch"));

        Map<String, String> texts = texts(database(pak));
        assertEquals("Blacksmith [1]", texts.get("npcs:1"));
        assertEquals("Guard [2]", texts.get("npcs:2"));
        assertEquals("Sword", texts.get("items:10"));
        assertEquals("The First Quest", texts.get("quests:100"));
        assertArrayEquals(original, Files.readAllBytes(new File(newestBackup(), "game/compact.sqlite3").toPath()));
        Properties config = new Properties();
        config.load(new FileInputStream("patcher/patcher.cfg"));
        assertEquals(pak.getCanonicalPath(), config.getProperty("game_pak_path"));
        assertFalse(this.button("Patch").isEnabled() || this.button("Restore").isEnabled());
    }

    /**
     * Mode 0 selects devMode1, mode 1 devMode2 and mode 2 neither; the item box is checked every
     * time but only affects mode 2, where "Sword" becomes "Sword [10]".
     */
    @Test
    public void modesRewriteTexts() throws Exception {
        String[][] expected = { { "npcs:1", "items:10", "quests:100" },
                { "[npcs:1] Blacksmith", "[items:10] Sword", "[quests:100] The First Quest" },
                { "Blacksmith", "Sword [10]", "The First Quest" } };
        // Each mode gets its own pak and form, so no run sees the texts of an earlier one.
        for (int mode = 0; mode < 3; mode++) {
            File pak = pak("mode" + mode + ".pak");
            this.open(pak);
            this.form.devMode1Button.setSelected(mode == 0);
            this.form.devMode2Button.setSelected(mode == 1);
            this.form.itemIdBox.setSelected(true);
            assertEquals("Done", this.click("Patch"));
            Map<String, String> texts = texts(database(pak));
            assertEquals(Arrays.asList(expected[mode]), Arrays.asList(texts.get("npcs:1"), texts.get("items:10"), texts.get("quests:100")));
        }
    }

    /**
     * The bytes don't decrypt to a WIBO header, so PakPatcher's constructor throws, the status
     * shows an error, and the file must come back byte for byte.
     */
    @Test
    public void fileThatIsNoPakStaysUnchanged() throws Exception {
        File file = new File("notapak.bin");
        byte[] bytes = new byte[1000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(file.toPath(), bytes);
        this.open(file);
        assertTrue(this.click("Patch").startsWith("[ERROR]"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void restoreWritesBackupBack() throws Exception {
        File pak = pak("restore.pak");
        byte[] original = database(pak);
        this.open(pak);
        assertEquals("Done", this.click("Patch"));
        this.open(pak);
        // The second combo box of the reopened form is set to the backup the patch just made; the
        // newest is taken because earlier tests leave backups in the same directory.
        this.components(JComboBox.class).get(1).setSelectedItem(newestBackup().getName());
        assertEquals("Done", this.click("Restore"));
        assertArrayEquals(original, database(pak));
    }

    @Test
    public void restoreWithoutBackupShowsError() throws Exception {
        this.open(pak("nobackup.pak"));
        // With no item to select, Restore answers with a modal message, so the click blocks and
        // dialogAfterClick is used to find it.
        this.components(JComboBox.class).get(1).removeAllItems();
        JOptionPane pane = (JOptionPane) this.dialogAfterClick("Restore", JOptionPane.class);
        assertEquals("[ERROR] Cannot find backup directory", pane.getMessage());
        // Disposing the dialog's window ends the modal loop the click is still waiting in.
        SwingUtilities.getWindowAncestor(pane).dispose();
    }

    @Test
    public void openAndDonate() throws Exception {
        File pak = pak("open.pak");
        this.open(new File("none"));
        final JFileChooser chooser = (JFileChooser) this.dialogAfterClick("Open", JFileChooser.class);
        chooser.setSelectedFile(pak.getAbsoluteFile());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                chooser.approveSelection();
            }
        });
        // The text is set once the modal chooser has returned inside the click.
        for (int i = 0; i < 50 && !this.form.gamePathField.getText().equals(pak.getAbsolutePath()); i++) {
            Thread.sleep(100);
        }
        assertEquals(pak.getAbsolutePath(), this.form.gamePathField.getText());
        EventQueue.invokeAndWait(clickOn(this.button("Donate")));
        assertTrue(this.form.donateFrame.isVisible());
    }

    /**
     * StandInGamePak.write truncates any earlier file of that name, so each test starts from the
     * same pak contents.
     */
    private static File pak(String name) throws Exception {
        File pak = new File(name);
        StandInGamePak.write(pak);
        return pak;
    }

    /**
     * Reads the bytes the record currently points to, which after a patch is the copy appended at
     * the end of the pak.
     */
    private static byte[] database(File pak) throws Exception {
        PakPatcher patcher = new PakPatcher(pak);
        byte[] database = patcher.read(patcher.getEntry("game/compact.sqlite3"));
        patcher.close();
        return database;
    }

    /**
     * Keys are tbl_name and idx joined by a colon, e.g. "npcs:1", the same form dev mode 1 writes
     * as text.
     */
    private static Map<String, String> texts(byte[] database) throws Exception {
        File file = File.createTempFile("texts", ".sqlite3");
        Files.write(file.toPath(), database);
        Map<String, String> texts = new HashMap<String, String>();
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
        ResultSet rows = conn.createStatement().executeQuery("SELECT tbl_name, idx, text FROM localized_texts");
        while (rows.next()) {
            texts.put(rows.getString(1) + ":" + rows.getInt(2), rows.getString(3));
        }
        conn.close();
        file.delete();
        return texts;
    }

    /**
     * The yyyyMMdd_HHmmss stamp makes string order equal time order, so the greatest name is the
     * latest backup; null when no backup_ directory exists.
     */
    private static File newestBackup() {
        File newest = null;
        for (File dir : new File("patcher").listFiles()) {
            if (dir.getName().startsWith("backup_") && (newest == null || dir.getName().compareTo(newest.getName()) > 0)) {
                newest = dir;
            }
        }
        return newest;
    }

    /**
     * invokeAndWait builds the form on the event thread and returns only once its fields exist; a
     * constructor failure comes back wrapped in the InvocationTargetException of invokeAndWait.
     */
    private void open(final File pak) throws Exception {
        if (this.form != null) {
            this.form.dispose();
        }
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    MainFormTest.this.form = new MainForm();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                MainFormTest.this.form.gamePathField.setText(pak.getPath());
            }
        });
    }

    private <T> List<T> components(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : this.form.getContentPane().getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }

    private JButton button(String text) {
        for (JButton button : this.components(JButton.class)) {
            if (button.getText().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Dispatching MOUSE_CLICKED straight to the component reaches MouseAdapter listeners such as
     * PatchButtonListener; it has to run on the event thread.
     */
    private static Runnable clickOn(final Component c) {
        return new Runnable() {
            public void run() {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
            }
        };
    }

    /**
     * Clicks the button and returns the status line once the task it started has ended.
     */
    private String click(String text) throws Exception {
        EventQueue.invokeAndWait(clickOn(this.button(text)));
        // The third label holds the status; it is polled every 100 ms for up to 30 seconds, and on
        // timeout the last text is returned so the assertion shows it.
        JLabel status = this.components(JLabel.class).get(2);
        for (int i = 0; i < 300; i++) {
            String s = status.getText();
            if (s.equals("Done") || s.startsWith("[ERROR]")) {
                return s;
            }
            Thread.sleep(100);
        }
        return status.getText();
    }

    /**
     * Clicks the button, which opens a modal dialog, and returns the component of the given type in it.
     */
    private Component dialogAfterClick(String text, Class<?> type) throws Exception {
        // invokeLater, since the click opens a modal dialog and would not return until the dialog
        // closes; windows are then polled for up to 10 seconds.
        EventQueue.invokeLater(clickOn(this.button(text)));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
                    return ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        throw new AssertionError("no dialog after " + text);
    }
}

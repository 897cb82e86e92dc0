/*
 * Main patcher window. At construction it AES-decrypts patcher/patcher.data with
 * PakPatcher.pakKey, unzips each entry into an in-memory map, and fills two lists: localizations
 * from the ".loc" entries and backups from the backup_ directories. patch and restore check the
 * selections and the game_pak path, then run PatchTask or RollbackTask on a new thread and return
 * at once. The tasks report back through setProgress. The game_pak path is kept in
 * patcher/patcher.cfg.
 */
package org.peldatro.archeage.packer;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class MainForm extends JFrame {
    /**
     * Holds the game_pak path that both patch and restore read. It is package-private and starts
     * with the saved config value.
     */
    JTextField gamePathField;

    private JComboBox localizationBox;
    private final ButtonGroup modeGroup = new ButtonGroup();
    JRadioButton devMode1Button;
    private JRadioButton normalModeButton;
    /**
     * Loaded in the constructor from patcher/patcher.cfg; patch stores game_pak_path back into it
     * and rewrites the file.
     */
    Properties config;
    /**
     * Relative path, so it resolves against the process working directory.
     */
    File patcherDir = new File("patcher");
    /**
     * Raw map from each zip entry's full name, extension included, to its bytes. patch looks up
     * the selected locale plus ".loc".
     */
    HashMap dataEntries;
    private JComboBox backupBox;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    /**
     * Set as soon as a task thread starts, not when the task finishes or succeeds.
     */
    boolean patched = false;
    DonateFrame donateFrame = null;

    /**
     * Builds the UI on the event dispatch thread through MainFormLauncher.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new MainFormLauncher());
    }

    /**
     * Загрузка патчера и данных
     */
    @SuppressWarnings("unchecked")
	private void loadData() {
        // Any failure is only printed. Entries added before the failure stay in the map, so a
        // damaged data file can yield a partial list.
        try {
            dataEntries = new HashMap<String, ByteBuffer>();
            File file = new File(patcherDir, "patcher.data");
            if (file.exists()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
                FileInputStream fis = new FileInputStream(file);
                // The plain "AES" transformation uses the provider's default mode and padding, so
                // the data file must have been encrypted with the same defaults.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PakPatcher.pakKey, "AES"));
                CipherInputStream cis = new CipherInputStream(fis, cipher);
                int b;
                while ((b = cis.read()) != -1) {
                    out.write(b);
                }
                cis.close();
                fis.close();
                out.close();
                ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());
                ZipInputStream zip = new ZipInputStream(bis);
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    // Each entry starts with a 2 MiB buffer (2 × 1024 × 1024 bytes), which grows
                    // as needed.
                    ByteArrayOutputStream o = new ByteArrayOutputStream(2097152);
                    while ((b = zip.read()) != -1) {
                        o.write(b);
                    }
                    o.close();
                    // The buffer's limit is set to the uncompressed size recorded in the zip
                    // entry.
                    ByteBuffer buffer = ByteBuffer.wrap(o.toByteArray(), 0, (int) e.getSize());
                    dataEntries.put(e.getName(), buffer);
                }
                zip.close();
                bis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the frame.
     * @throws IOException 
     */
    public MainForm() throws IOException {
        super("AA-Patcher by PatchSmith (alpha)");
        // Runs before the patcher directory is created, so on a first run nothing loads and the
        // localization list stays empty.
        loadData();
        try {
            // A missing SQLite driver only shows a dialog; construction carries on.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e1) {
            JOptionPane.showMessageDialog(this, "[ERROR] Cannot find sqlite driver!");
        }
        if (!patcherDir.exists() || !patcherDir.isDirectory()) {
            patcherDir.mkdir();
        }
        File f = new File("patcher", "patcher.cfg");
        if (!f.exists()) {
            // An empty config file is created so the load below always has a file to read.
            f.createNewFile();
        }
        config = new Properties();
        FileInputStream configIn = new FileInputStream(f);
        config.load(configIn);
        configIn.close();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 398, 312);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(null);

        gamePathField = new JTextField();
        // Shows the placeholder text "game_pak path" when no path has been saved.
        gamePathField.setText(config.getProperty("game_pak_path", "game_pak path"));
        gamePathField.setBounds(10, 11, 260, 20);
        contentPane.add(gamePathField);
        gamePathField.setColumns(10);

        localizationBox = new JComboBox();
        localizationBox.setBounds(141, 42, 230, 20);
        contentPane.add(localizationBox);

        // HashMap order is unspecified, so the list order can vary between runs. A key containing
        // ".loc" is cut at its last dot: "en_us.loc" is listed as "en_us", and patch adds ".loc"
        // back.
        for (Object o : dataEntries.keySet()) {
            String s = (String) o;
            if (s.contains(".loc")) {
                DefaultComboBoxModel model = (DefaultComboBoxModel) localizationBox.getModel();
                model.addElement(s.substring(0, s.lastIndexOf('.')));
            }
        }

        JLabel lblSelectLocalization = new JLabel("Select localization");
        lblSelectLocalization.setBounds(20, 45, 121, 14);
        contentPane.add(lblSelectLocalization);

        normalModeButton = new JRadioButton("Normal mode");
        normalModeButton.setSelected(true);
        modeGroup.add(normalModeButton);
        normalModeButton.setBounds(10, 69, 208, 23);
        contentPane.add(normalModeButton);

        devMode1Button = new JRadioButton("Dev Mode [1]");
        modeGroup.add(devMode1Button);
        devMode1Button.setBounds(10, 111, 208, 23);
        contentPane.add(devMode1Button);
        
        final JButton restoreButton = new JButton("Restore");
        final JButton patchButton = new JButton("Patch");
        // These are mouse listeners, so a button pressed from the keyboard fires no patch or
        // restore. Both listeners receive both buttons, which is why restoreButton is created
        // first.
        patchButton.addMouseListener(new PatchButtonListener(this, restoreButton, patchButton));

        patchButton.setBounds(244, 79, 109, 55);
        contentPane.add(patchButton);

        JLabel lblSelectBackup = new JLabel("Select backup");
        lblSelectBackup.setBounds(20, 165, 121, 14);
        contentPane.add(lblSelectBackup);

        backupBox = new JComboBox();
        backupBox.setBounds(141, 162, 230, 20);
        contentPane.add(backupBox);

        // Only subdirectories of patcher whose names start with "backup_" are listed. The list is
        // read once, here.
        for (File file : patcherDir.listFiles()) {
            if (file.getName().startsWith("backup_") && file.isDirectory()) {
                DefaultComboBoxModel model = (DefaultComboBoxModel) backupBox.getModel();
                model.addElement(file.getName());
            }
        }
        
        restoreButton.addMouseListener(new RollbackButtonListener(this, restoreButton, patchButton));

        restoreButton.setBounds(30, 190, 323, 23);
        contentPane.add(restoreButton);
        
        JFileChooser chooser = new JFileChooser(".");
        JButton gamePathButton = new JButton("Open");
        gamePathButton.addMouseListener(new GamePathChooserListener(this, chooser));
        gamePathButton.setBounds(282, 10, 89, 23);
        contentPane.add(gamePathButton);
        
        progressBar = new JProgressBar();
        progressBar.setBounds(10, 224, 361, 14);
        // With a maximum of 100, setProgress values work as percentages.
        progressBar.setMaximum(100);
        contentPane.add(progressBar);
        
        statusLabel = new JLabel("Waiting...");
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setBounds(10, 249, 260, 14);
        contentPane.add(statusLabel);
        
        JButton donateButton = new JButton("Donate");
        donateButton.addMouseListener(new DonateButtonListener(this));
        donateButton.setBounds(282, 245, 89, 23);
        contentPane.add(donateButton);
        
        devMode2Button = new JRadioButton("Dev Mode [2]");
        modeGroup.add(devMode2Button);
        devMode2Button.setBounds(10, 135, 109, 23);
        contentPane.add(devMode2Button);
        
        npcIdBox = new JCheckBox("NPC ID");
        npcIdBox.setBounds(19, 89, 69, 23);
        contentPane.add(npcIdBox);
        
        itemIdBox = new JCheckBox("ITEM ID");
        itemIdBox.setBounds(89, 89, 76, 23);
        contentPane.add(itemIdBox);
        
        // Created once here but not shown by this constructor.
        this.donateFrame = new DonateFrame();
    }
    
    JRadioButton devMode2Button;
    JCheckBox npcIdBox;
    JCheckBox itemIdBox;
    
    /**
     * Запустить патчинг
     */
    public final void patch() {
        // With no localization selected this is null, the lookup key becomes "null.loc", and the
        // "Cannot find localization" dialog appears.
        String locale = (String) localizationBox.getSelectedItem();
        ByteBuffer localizationData = (ByteBuffer) dataEntries.get(locale + ".loc");
        if (localizationData != null) {
            File gamePak = new File(gamePathField.getText());
            if (gamePak.exists()) {
                try {
                    // The canonical path is saved before the task starts, so it is kept even if
                    // patching later fails.
                    config.put("game_pak_path", gamePak.getCanonicalPath());
                    FileOutputStream configOut = new FileOutputStream(new File("patcher", "patcher.cfg"));
                    config.store(configOut, "Patcher config");
                    configOut.close();
                    // PatchTask runs off the calling thread, so exceptions it throws are not
                    // caught by this try.
                    new Thread(new PatchTask(this, gamePak, localizationData)).start();
                    patched = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The dialog adds the file name and line number of the exception's first stack
                    // frame to its message.
                    JOptionPane.showMessageDialog(this, String.format("[ERROR] %s\n(%s: %d)", e.getMessage(), e.getStackTrace()[0].getFileName(), e.getStackTrace()[0].getLineNumber()));
                }
            } else {
                JOptionPane.showMessageDialog(this, "[ERROR] Cannot find game_pak");
            }
        } else {
            JOptionPane.showMessageDialog(this, "[ERROR] Cannot find localization");
        }
    }
    
    /**
     * Запустить вывод из бекапа
     */
    public final void restore() {
        File gamePak = new File(gamePathField.getText());
        if (gamePak.exists()) {
            // String.valueOf turns an empty selection into "null", which resolves to patcher/null.
            File backupDir = new File(patcherDir, String.valueOf(backupBox.getSelectedItem()));
            if (backupDir.exists()) {
                try {
                    // Unlike patch, restore does not save the game_pak path to the config.
                    new Thread(new RollbackTask(this, gamePak, backupDir)).start();
                    patched = true;
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, String.format("[ERROR] %s\n(%s: %d)", e.getMessage(), e.getStackTrace()[0].getFileName(), e.getStackTrace()[0].getLineNumber()));
                }
            } else {
                JOptionPane.showMessageDialog(this, "[ERROR] Cannot find backup directory");
            }
        } else {
            JOptionPane.showMessageDialog(this, "[ERROR] Cannot find game_pak");
        }
    }
    
    /**
     * Отправить прогресс
     * @param status Статус
     * @param value Значение прогресс бара
     */
    public final void setProgress(String status, int value) {        
        this.statusLabel.setText(status);
        // JProgressBar keeps the value within 0 to 100, so out-of-range values are pinned to the
        // nearer end.
        this.progressBar.setValue(value);
    }
    
    
}

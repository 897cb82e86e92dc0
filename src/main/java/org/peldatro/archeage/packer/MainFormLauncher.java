package org.peldatro.archeage.packer;

import java.io.IOException;

/**
 * Creates the main window on the event thread and shows it.
 */
public final class MainFormLauncher implements Runnable {
    @Override
    public void run() {
        try {
            MainForm frame = new MainForm();
            frame.setVisible(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

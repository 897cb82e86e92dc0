package org.peldatro.archeage.packer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Starts patching on a click on the enabled Patch button. Once a task was started, both buttons
 * stay disabled until the window is reopened.
 */
public class PatchButtonListener extends MouseAdapter {
    MainForm form;
    private JButton restoreButton;
    private JButton patchButton;

    public PatchButtonListener(MainForm form, JButton restoreButton, JButton patchButton) {
        this.form = form;
        this.restoreButton = restoreButton;
        this.patchButton = patchButton;
    }

    void start() {
        this.form.patch();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Mouse listeners hear disabled buttons too.
        if (!e.getComponent().isEnabled()) {
            return;
        }
        this.start();
        if (this.form.patched) {
            this.restoreButton.setEnabled(false);
            this.patchButton.setEnabled(false);
        }
    }
}

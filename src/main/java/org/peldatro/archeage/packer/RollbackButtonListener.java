package org.peldatro.archeage.packer;

import javax.swing.JButton;

/**
 * Starts a restore on a click on the enabled Restore button, and disables both buttons as
 * PatchButtonListener does.
 */
public final class RollbackButtonListener extends PatchButtonListener {
    public RollbackButtonListener(MainForm form, JButton restoreButton, JButton patchButton) {
        super(form, restoreButton, patchButton);
    }

    @Override
    void start() {
        this.form.restore();
    }
}

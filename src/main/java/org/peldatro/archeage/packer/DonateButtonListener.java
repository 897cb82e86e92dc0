package org.peldatro.archeage.packer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the donate window on a click on Donate.
 */
public final class DonateButtonListener extends MouseAdapter {
    private MainForm form;

    public DonateButtonListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        this.form.donateFrame.setVisible(true);
    }
}

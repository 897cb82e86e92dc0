package org.peldatro.archeage.packer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFileChooser;

/**
 * Shows the file chooser on a click on Open and puts the chosen game_pak path into the form.
 */
public final class GamePathChooserListener extends MouseAdapter {
    private MainForm form;
    private JFileChooser chooser;

    public GamePathChooserListener(MainForm form, JFileChooser chooser) {
        this.form = form;
        this.chooser = chooser;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (this.chooser.showOpenDialog(this.form) == JFileChooser.APPROVE_OPTION) {
            this.form.gamePathField.setText(this.chooser.getSelectedFile().getPath());
        }
    }
}

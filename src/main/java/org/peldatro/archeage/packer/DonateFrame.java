/*
 * Builds a small fixed-size window that shows a thank-you line and three labelled text fields,
 * each pre-filled with a constant value. Nothing in this class reads the fields back.
 */
package org.peldatro.archeage.packer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Uses an absolute layout: the content panel has no layout manager, so each component appears only
 * where its setBounds call puts it. Moving or resizing anything means changing those coordinates
 * by hand.
 */
public final class DonateFrame extends JFrame {
	private JPanel panel;
	private JTextField paypalField;
	private JTextField webMoneyZField;
	private JTextField webMoneyRField;
	
	public DonateFrame() {
		this.setTitle("Donate");
		this.setBounds(100, 100, 295, 151);
		
		this.panel = new JPanel();
		this.panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(this.panel);
		// With a null layout the 5-pixel empty border does not shift child components, because
		// their bounds are absolute.
		this.panel.setLayout(null);
		
		JLabel lblYouCanSupport = new JLabel("You can support me if you want ;)");
		lblYouCanSupport.setBounds(10, 11, 255, 14);
		this.panel.add(lblYouCanSupport);
		
		JLabel lblWithPaypal = new JLabel("with Paypal:");
		lblWithPaypal.setBounds(10, 36, 113, 14);
		this.panel.add(lblWithPaypal);
		
		// These are ordinary editable JTextFields, not labels, so the user can edit or select
		// their text. Edits are never saved.
		this.paypalField = new JTextField();
		this.paypalField.setText("donate@patcher.example");
		this.paypalField.setBounds(120, 33, 145, 20);
		this.panel.add(this.paypalField);
		this.paypalField.setColumns(10);
		
		JLabel lblWithWebmoney = new JLabel("with WebMoney:");
		lblWithWebmoney.setBounds(10, 61, 113, 14);
		this.panel.add(lblWithWebmoney);
		
		this.webMoneyZField = new JTextField();
		this.webMoneyZField.setText("Z000000000000");
		this.webMoneyZField.setBounds(120, 58, 145, 20);
		this.panel.add(this.webMoneyZField);
		this.webMoneyZField.setColumns(10);
		
		this.webMoneyRField = new JTextField();
		this.webMoneyRField.setText("R000000000000");
		this.webMoneyRField.setBounds(120, 83, 145, 20);
		this.panel.add(this.webMoneyRField);
		this.webMoneyRField.setColumns(10);
	}
}

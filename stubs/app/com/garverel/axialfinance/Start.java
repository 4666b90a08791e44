// Stand-in de l'application Axial Finance de l'éditeur, que lance Updater : annonce son démarrage et ouvre une fenêtre.
package com.garverel.axialfinance;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Start {

	public static void main(String[] args) {
		open("Axial Finance");
	}

	/** annonce le démarrage de l'application et ouvre sa fenêtre */
	public static void open(String name) {
		System.out.println(name + " (stand-in) démarrée, jnlp.codebase=" + System.getProperty("jnlp.codebase"));
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(name);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
	}
}

/*
 * Toggles replay of a capture file from a menu action. When idle, an action asks for a file,
 * builds a PcapSender aimed at the server host and runs it on a background thread through run().
 * When running, an action asks for confirmation and then stops the sender and interrupts that
 * thread. The running flag, the chosen file and the current sender are shared between these paths.
 * restartReplay reopens the same file at a new rate, and the menu button's text shows which action
 * comes next.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.pcap.PcapException;
import com.elbenia.sflowtrend.pcap.PcapSender;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Replays traffic from a .pcap file.
 *
 */
class PcapReader implements ActionListener, Runnable {

	private static final String threadName = "PCAP reader";
	private static String getTitle() {
		return Localisation.getText("pcap.title", SFlowTrendUI.getHomeName());
	}
	public static final String startText = Localisation.getText("menu.file.pcap.start");
	public static final String stopText = Localisation.getText("menu.file.pcap.stop");
	private File file;
	private File lastDirectory = null;
	private PcapSender replayer;
	Thread thread;
	/**
	 * Set once a sender has been built and the thread has started; cleared by stop, by any error
	 * dialog and when replay fails with an I/O error.
	 */
	private boolean running = false;
	private Component parent;
	private LocalClient controller;

	public PcapReader(Component parent, LocalClient controller) {
		this.parent = parent;
		this.controller = controller;
	}

	/**
	 * Replay goes to localhost for a local connection and otherwise to the connected remote host.
	 */
	private InetAddress resolveHost() throws UnknownHostException {
		String hostname = "localhost";
		if (!controller.isLocal())
			hostname = controller.getRemoteHost();
		return InetAddress.getByName(hostname);
	}

	public void actionPerformed(ActionEvent e) {
		if (running) {
			// check with user before stopping
			int result =
				JOptionPane.showConfirmDialog(parent,
				Localisation.getText("pcap.stop", file),
				getTitle(),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				stopReplay();
				if (e.getSource() instanceof AbstractButton)
					((AbstractButton) e.getSource()).setText(startText);
			}
		} else {
			// start replay
			try {
				// The agent model's poll interval is passed as the replay rate.
				int pollInterval = controller.getAgentModel().getPollInterval();
				RandomAccessFile file = chooseFile();
				if (file != null) {
					replayer = createReplayer(file, resolveHost(), pollInterval);
					if (replayer != null) {
						running = true;
						if (e.getSource() instanceof AbstractButton)
							((AbstractButton) e.getSource()).setText(stopText);
						// The button text is switched before the thread starts, so the next action
						// offers to stop.
						thread = new Thread(this, threadName);
						thread.start();
					} else {
						running = false;
					}
				} else {
					running = false;
				}
			} catch (UnknownHostException ex) {
				showError(Localisation.getText("pcapException.replayTarget"));
			}
		}
	}

	private void stopReplay() {
		if (replayer != null) {
			replayer.stop();
			thread.interrupt();
			running = false;
		}
	}

	/**
	 * Has no effect unless a replay is running; it stops the current sender and starts a new one
	 * on the same file with newRate.
	 */
	void restartReplay(int newRate) {
		if (running) {
			stopReplay();
			try {
				replayer = createReplayer(new RandomAccessFile(file, "r"), resolveHost(), newRate);
				if (replayer != null) {
					running = true;
					thread = new Thread(this);
					thread.start();
				}
			} catch (FileNotFoundException ex) {
				showError(Localisation.getText("exception.nofile", file));
				running = false;
			} catch (UnknownHostException ex) {
				showError(Localisation.getText("pcapException.replayTarget"));
				running = false;
			}
		}
	}

	private RandomAccessFile chooseFile() {
		RandomAccessFile raf = null;
		JFileChooser chooser = new JFileChooser();
		chooser.setApproveButtonText(Localisation.getText("dialog.ok"));
		chooser.setDialogTitle(getTitle());
		// remember the last directory chosen
		chooser.setCurrentDirectory(lastDirectory);
		int returnVal = chooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			// This stores the chosen file; JFileChooser uses the parent of a non-directory passed
			// to setCurrentDirectory, so the next dialog opens in that folder.
			lastDirectory = file.getAbsoluteFile();
			try {
				raf = new RandomAccessFile(file, "r");
			} catch (FileNotFoundException ex) {
				showError(Localisation.getText("exception.nofile", file));
			}
		}
		return raf;
	}

	PcapSender createReplayer(RandomAccessFile file, InetAddress host, int pollInterval) {
		PcapSender replayer = null;
		try {
			InetAddress dest = host;
			// A null host resolves to the loopback address.
			if (dest == null)
				dest = InetAddress.getByName(null);
			replayer = new PcapSender(dest, pollInterval, -1, file);
		} catch (IOException ex) {
			running = false;
			showError(Localisation.getText("exception.socket"));
		} catch (PcapException ex) {
			running = false;
			// The PcapException message is used as a localisation key, not shown as it stands.
			showError(Localisation.getText("exception.fileopen", this.file, Localisation.getText(ex.getMessage())));
		}
		return replayer;
	}

	/**
	 * Runs on the replay thread until the sender returns. An I/O failure clears running and shows
	 * an error; an OutOfMemoryError is handed to the reporter server when one exists.
	 */
	public void run() {
		try {
			replayer.run();
		} catch (IOException ex) {
			running = false;
			showError(Localisation.getText("exception.io") + " " + ex.getLocalizedMessage());
		} catch (OutOfMemoryError ex) {
			LocalServer server = SFlowTrend.getInstance().getReporter();
			if (server != null)
				server.handleOutOfMemory(ex);
		}
	}

	private void showError(String msg) {
		String title = Localisation.getText("exception.title", SFlowTrendUI.getHomeName());
		showMessage(msg, title);
		running = false;
	}

	private void showMessage(String msg, String title) {
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.PLAIN_MESSAGE);
	}
}

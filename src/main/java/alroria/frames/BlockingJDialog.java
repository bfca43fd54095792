package alroria.frames;

import alroria.util.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * A dialog that asks for exiting and returns the result. Modal, it shows itself from the
 * constructor and hands the chosen button back through a queue.
 */
public class BlockingJDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final BlockingQueue<DialogResult> res = new LinkedBlockingQueue<DialogResult>();

	private static int DEF_WIDTH = 350;
	private static int DEF_HEIGHT = 150;

	public BlockingJDialog(String title, String message) {
		setLayout(null);
		setSize(DEF_WIDTH, DEF_HEIGHT);
		setTitle(title);
		// Because the dialog is modal, setVisible(true) in the constructor blocks until a button
		// closes it, and the result is queued before popup() is called.
		setModal(true);

		JLabel label = new JLabel();
		// As HTML the message wraps inside the label's width.
		label.setText("<html>" + message + "</html>");
		label.setBounds(20, 10, DEF_WIDTH - 40, 60);

		JButton yesButton = new JButton();
		yesButton.setBounds(30, 80, 120, 30);
		yesButton.setText("Yes");

		JButton exitButton = new JButton();
		exitButton.setBounds(160, 80, 120, 30);
		exitButton.setText("Exit");

		add(label);
		add(yesButton);
		add(exitButton);

		// Closing from the title bar does nothing, so one of the two buttons must be used.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		yesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Disposing comes first so the modal wait ends before the result is put on the
					// queue.
					dispose();
					res.put(DialogResult.YES);
				} catch (InterruptedException e1) {
				}
			}

		});

		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					dispose();
					res.put(DialogResult.EXIT);
				} catch (InterruptedException e1) {
				}
			}

		});
		Utils.centerPopup(this);
		setVisible(true);
	}

	/**
	 * Blocks until a button is pressed; returns null if interrupted.
	 */
	public DialogResult popup() {
		DialogResult ret = null;
		try {
			ret = res.take();
		} catch (InterruptedException e) {
		}

		return ret;
	}
}

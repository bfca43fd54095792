/*
 * Shows a modal message with one OK button. Because the dialog is modal and made visible in the
 * constructor, creating it blocks until OK or the close box disposes it. It is centered over the
 * parent frame, or over the screen when the parent is null.
 */
package alroria.frames;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.eclipse.swt.graphics.Rectangle;

public class GeneralAlert extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	public GeneralAlert(final JFrame parentFrame, final String tit,
			final String msg) {
		super(parentFrame, tit, true);

		final JPanel messagePane = new JPanel();
		messagePane.add(new JLabel(msg));
		this.getContentPane().add(messagePane);

		final JPanel buttonPane = new JPanel();
		final JButton button = new JButton("OK");
		buttonPane.add(button);
		button.addActionListener(this);
		this.getContentPane().add(buttonPane, BorderLayout.SOUTH);

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.pack();
		if (parentFrame != null) {
			setDialogLocation(parentFrame);
		} else {
			this.setLocationRelativeTo(null);
		}
		this.setVisible(true);
	}

	public void actionPerformed(final ActionEvent e) {
		this.setVisible(false);
		this.dispose();
	}

	private void setDialogLocation(final JFrame parentFrame) {
		// The SWT Rectangle only holds the parent's position and size for the centering sum.
		final Rectangle frameBounds = new Rectangle(parentFrame.getLocation().x,
				parentFrame.getLocation().y, parentFrame.getSize().width,
				parentFrame.getSize().height);
		// Centering: a 400x300 parent at (0,0) and a 200x100 dialog give position (100,100).
		this.setLocation(frameBounds.x
				+ (frameBounds.width - this.getSize().width) / 2, frameBounds.y
				+ (frameBounds.height - this.getSize().height) / 2);
	}

	/**
	 * Demo start that shows the alert over a new, invisible frame.
	 */
	public static void main(final String[] args) {
		new GeneralAlert(new JFrame(), "title", "message");
	}
}

/*
 * Builds a fixed-size form that asks for the current password, a new one and the new one again. On
 * OK, btnOKActionPerformed checks the three fields in a set order and shows the
 * AuthenticationResult message of the first check that fails. If all checks pass, it sends MD5
 * hashes of the current and new passwords, with UserInfo.userName, to SyncAccess.resetPassword. An
 * answer that OnlineLogin.processLoginResponse accepts hides the form and passes the parsed answer
 * to Main.login. Closing the window ends the program.
 */
package alroria.frames;

import alroria.Main;
import alroria.UserInfo;
import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Asks a user whom the service told to change the password (error 110) for the current and a new
 * password, then logs in with the new one.
 */
public class ResetPassword extends JFrame {

	private static final long serialVersionUID = 1L;
	private JLabel jLabel1;
	private JLabel lblCurrentPassword;
	private JLabel lblNewPassword;
	private JLabel lblRetypePassword;
	private JPasswordField txbCurrentPassword;
	private JPasswordField txbNewPassword;
	private JPasswordField txbRetypePassword;
	private JButton btnOK;

	public ResetPassword() {
		initComponents();
		Utils.centerPopup(this);
	}

	private void initComponents() {

		jLabel1 = new JLabel();
		lblCurrentPassword = new JLabel();
		lblNewPassword = new JLabel();
		lblRetypePassword = new JLabel();
		txbCurrentPassword = new JPasswordField();
		txbNewPassword = new JPasswordField();
		txbRetypePassword = new JPasswordField();
		btnOK = new JButton();

		// EXIT_ON_CLOSE ends the whole JVM, not just this frame, so closing the form instead of
		// resetting quits the program.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("Reset Password");
		setResizable(false);

		// Style 1 is Font.BOLD. All four labels share this font and colour.
		jLabel1.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel1.setForeground(new Color(65, 94, 152));
		jLabel1.setText("Please choose a new password");

		lblCurrentPassword.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblCurrentPassword.setForeground(new Color(65, 94, 152));
		lblCurrentPassword.setLabelFor(txbCurrentPassword);
		lblCurrentPassword.setText("Current Password:");

		lblNewPassword.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblNewPassword.setForeground(new Color(65, 94, 152));
		lblNewPassword.setLabelFor(txbNewPassword);
		lblNewPassword.setText("New Password:");

		lblRetypePassword.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblRetypePassword.setForeground(new Color(65, 94, 152));
		lblRetypePassword.setLabelFor(txbRetypePassword);
		lblRetypePassword.setText("Retype Password:");

		// Only the width of 259 takes effect. The fields' column is built non-resizable and the
		// frame cannot be resized, so 259 sets the column's width. In the vertical group the
		// fields are pinned to their preferred height of 30.
		txbCurrentPassword.setPreferredSize(new Dimension(259, 30));
		txbNewPassword.setPreferredSize(new Dimension(259, 30));
		txbRetypePassword.setPreferredSize(new Dimension(259, 30));

		btnOK.setText("OK");
		btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnOKActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The title spans a row, with two columns under it: the labels, a fixed 20-pixel gap, then
		// the fields and the OK button. The OK button is fixed at 101 pixels wide. The false on
		// the field group makes that column keep its preferred width instead of stretching.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(lblCurrentPassword)
							.addComponent(lblNewPassword)
							.addComponent(lblRetypePassword))
						.addGap(20, 20, 20)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(txbCurrentPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbNewPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbRetypePassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE))))
				.addContainerGap())
		);
		// Each label sits on the BASELINE row of its field, so the label text lines up with the
		// field text. Fixed 18-pixel gaps follow the title and come before OK.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addGap(18, 18, 18)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbCurrentPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblCurrentPassword))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbNewPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblNewPassword))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbRetypePassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblRetypePassword))
				.addGap(18, 18, 18)
				.addComponent(btnOK)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// pack gives the frame the layout's preferred size. Because setResizable(false) was
		// called, that is also its final size.
		pack();
	}

	private void btnOKActionPerformed(ActionEvent evt) {

		String currentPassword = getPasswordText(txbCurrentPassword);
		String newPassword = getPasswordText(txbNewPassword);
		String retypePassword = getPasswordText(txbRetypePassword);

		// Only the first failing check shows a message, so the order decides which one the user
		// sees. For example, new "abc" with retype "abd" fails the length check (3 < 4) and
		// reports LoginPasswordLength, not the mismatch. The 45-character limit applies to all
		// three fields, but the minimum of 4 and the no-space rule apply only to the new password.
		// The retyped one only has to equal it.
		if (currentPassword.length() == 0 || newPassword.length() == 0 || retypePassword.length() == 0)
			Utils.ShowMessage(AuthenticationResult.LoginFillAllFields);

		else if (currentPassword.length() > 45 || newPassword.length() > 45 || retypePassword.length() > 45)
			Utils.ShowMessage(AuthenticationResult.LoginLongParameter);

		else if (newPassword.length() < 4 || newPassword.contains(" "))
			Utils.ShowMessage(AuthenticationResult.LoginPasswordLength);

		else if (!newPassword.equals(retypePassword))
			Utils.ShowMessage(AuthenticationResult.LoginPasswordNotMatch);

		else {
			// Both passwords go to the service as Utils.MD5 hashes, the same form the login sends.
			// The account comes from the shared UserInfo.userName, which must already hold the
			// name being reset.
			String response = SyncAccess.resetPassword(Utils.MD5(currentPassword), Utils.MD5(newPassword), UserInfo.userName);
			// As LoginTest checks, the service answers null when it refuses the current password.
			// That outcome is reported here as a wrong user name or password.
			if (response == null)
				Utils.ShowMessage(AuthenticationResult.InvalidUserNameOrPassword);
			else if (OnlineLogin.processLoginResponse(response)) {
				// The form is hidden before Main.login takes over with the login XML. The
				// service's reset answer is the same login XML an ordinary login gives.
				setVisible(false);
				Main.login(new XmlDoc(response));
			}
		}
	}

	private String getPasswordText(JPasswordField textField) {

		return new String(textField.getPassword());
	}
}

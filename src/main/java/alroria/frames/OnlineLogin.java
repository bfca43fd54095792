/*
 * Runs one window that either logs a user in or takes a new user through registration, by
 * switching which of six stacked panels is visible. Login sends the name and the Utils.MD5 result
 * of the password to SyncAccess.authenticateUser. processLoginResponse copies the reply into
 * UserInfo and SyncAccess and keeps the raw reply in userResponse, which later steps pass to
 * Main.login. Registration goes from the code check to the birth date, then to guardian details
 * when the user is under 14, then to the account form, and posts one XML element built from all
 * those panels. Panels keep their field values between steps, so later handlers reread inputs from
 * earlier panels.
 */
package alroria.frames;

import alroria.Hybrid;
import alroria.Main;
import alroria.UserInfo;
import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;

/**
 * Only one content panel is visible at a time. Each Show... method hides the others, clears the
 * fields it owns, and resizes and recenters the frame through SetSize.
 */
public class OnlineLogin extends JFrame {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Raw XML of the last successful login or registration reply. processLoginResponse empties it
	 * first and sets it only after every attribute has been read, so after a failed reply it stays
	 * empty.
	 */
	private static String userResponse = "";
	/**
	 * Set by the constructor. processLoginResponse is static and uses it to hide this frame when
	 * the server asks for a password reset, so an OnlineLogin must exist before that branch can
	 * run.
	 */
	private static OnlineLogin _self;  // allows global access
		
	
	/**
	 * Constructor
	 */
	public OnlineLogin() {
		// Assigned before anything else so the static code can reach this frame as soon as it
		// exists.
		_self = this;
		
		// Must run first: every component field used below is null until initComponents creates
		// it.
		initComponents();
		this.setLocationRelativeTo(null);
		// By this point pack() at the end of initComponents has given the frame a size.
		Utils.centerPopup( this);
		
		// setup lower panels
		ShowLoginPanel();
		// The registration link is hidden in offline mode, because every registration step calls
		// SyncAccess.
		lblJumpToRegistration.setVisible( !Main.isOffline());
	}

	/**
	 * The combo fields are declared with the raw JComboBox type, which is what the unchecked
	 * suppression covers.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {

		// Every panel and child component is created before any is configured, so each layout
		// below can refer to components of any panel.
		panelRegistration = new JPanel();
		lblFName = new JLabel();
		txbDesireFName = new JTextField();
		jLabel8 = new JLabel();
		jLabel7 = new JLabel();
		lblLName = new JLabel();
		txbDesireUserName = new JTextField();
		jLabel6 = new JLabel();
		txbDesireLName = new JTextField();
		txbDesiredUserPassword = new JPasswordField();
		txbRetypePassword = new JPasswordField();
		lblHelpUserName = new JLabel();
		lblTip = new JLabel();
		lblClassCode = new JLabel();
		txbClassCode = new JTextField();
		jPanel1 = new JPanel();
		btnCancel = new JButton();
		btnRegister = new JButton();
		panelLogin = new JPanel();
		jLabel9 = new JLabel();
		jLabel11 = new JLabel();
		jLabel12 = new JLabel();
		txbUserName = new JTextField();
		lblUserName = new JLabel();
		btnLogin = new JButton();
		txbUserPassword = new JPasswordField();
		lblJumpToRegistration = new JLabel();
		cmbUserName = new JComboBox<>();
		lblUserNames = new JLabel();
		panelRegistrationCode = new JPanel();
		jLabel3 = new JLabel();
		txbCode = new JTextField();
		lblHelpCode = new JLabel();
		lblTipCode = new JLabel();
		jPanel3 = new JPanel();
		btnCheckRegistrationCode = new JButton();
		btnCancelCode = new JButton();
		panelClassCode = new JPanel();
		jLabel4 = new JLabel();
		txbAssignClassCode = new JTextField();
		jPanel5 = new JPanel();
		btnAssignClassCode = new JButton();
		btnCancelClassCode = new JButton();
		panelBirthDate = new JPanel();
		jLabel5 = new JLabel();
		cbDay = new JComboBox<>();
		cbMonth = new JComboBox<>();
		cbYear = new JComboBox<>();
		lblAdultWarning = new JLabel();
		jPanel2 = new JPanel();
		btnBirthDate = new JButton();
		btnCancelBirthDate = new JButton();
		panelAdult = new JPanel();
		jLabel10 = new JLabel();
		lblFName1 = new JLabel();
		lblLName1 = new JLabel();
		jLabel13 = new JLabel();
		txbAdultID = new JTextField();
		txbAdultLastName = new JTextField();
		txbAdultFirstName = new JTextField();
		jPanel4 = new JPanel();
		btnAdult = new JButton();
		btnCancelAdult = new JButton();

		// Closing the window at any step ends the whole application, not just this window.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("User Registartion");
		// Only a starting size; SetSize replaces it each time a panel is shown.
		setPreferredSize(new Dimension(453, 340));
		setResizable(false);

		panelRegistration.setPreferredSize(new Dimension(453, 340));

		// Font style 1 is Font.BOLD. The same bold 14-point blue style is repeated for every field
		// label below.
		lblFName.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblFName.setForeground(new Color(65, 94, 152));
		lblFName.setLabelFor(txbDesireFName);
		lblFName.setText("First Name:");

		txbDesireFName.setPreferredSize(new Dimension(259, 30));

		jLabel8.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel8.setForeground(new Color(65, 94, 152));
		jLabel8.setLabelFor(txbRetypePassword);
		jLabel8.setText("Retype Password:");

		jLabel7.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel7.setForeground(new Color(65, 94, 152));
		jLabel7.setLabelFor(txbDesiredUserPassword);
		jLabel7.setText("Choose a Password:");

		lblLName.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblLName.setForeground(new Color(65, 94, 152));
		lblLName.setLabelFor(txbDesireLName);
		lblLName.setText("Last Name:");

		txbDesireUserName.setPreferredSize(new Dimension(259, 30));

		jLabel6.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel6.setForeground(new Color(65, 94, 152));
		jLabel6.setLabelFor(txbDesireUserName);
		jLabel6.setText("Choose a User Name:");

		txbDesireLName.setPreferredSize(new Dimension(259, 30));

		txbDesiredUserPassword.setPreferredSize(new Dimension(259, 30));

		txbRetypePassword.setPreferredSize(new Dimension(259, 30));

		lblHelpUserName.setBackground(new Color(255, 255, 255));
		lblHelpUserName.setForeground(new Color(254, 0, 0));
		lblHelpUserName.setLabelFor(txbDesireUserName);
		lblHelpUserName.setText("?");
		// The '?' label is hover-only: entering it shows the user name rule in lblTip and leaving
		// it clears the tip. Clicks do nothing.
		lblHelpUserName.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				lblHelpUserNameMouseEntered(evt);
			}
			@Override
			public void mouseExited(MouseEvent evt) {
				lblHelpUserNameMouseExited(evt);
			}
		});

		lblTip.setForeground(new Color(255, 0, 0));
		lblTip.setVerticalAlignment(SwingConstants.TOP);
		// The vertical layout gives this label a fixed 50-pixel row, so setting or clearing the
		// tip never moves the buttons below it.
		lblTip.setPreferredSize(new Dimension(600, 50));

		lblClassCode.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblClassCode.setForeground(new Color(65, 94, 152));
		lblClassCode.setLabelFor(txbClassCode);
		lblClassCode.setText("Class Code:");

		txbClassCode.setPreferredSize(new Dimension(259, 30));

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		btnRegister.setText("OK");
		// OK on the account form runs btnRegisterActionPerformed, which validates and submits the
		// whole registration.
		btnRegister.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnRegisterActionPerformed(evt);
			}
		});

		// Button strip for the account form: a 130-pixel indent, then OK at 101 pixels and Cancel
		// at 97. Every panel repeats the same strip with its own buttons.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(130, 130, 130)
				.addComponent(btnRegister, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnCancel)
					.addComponent(btnRegister))
				.addContainerGap())
		);

		// Labels form one column and fields a second column of equal, stretchable width. The '?'
		// help label sits to the right of the fields.
		GroupLayout panelRegistrationLayout = new GroupLayout(panelRegistration);
		panelRegistration.setLayout(panelRegistrationLayout);
		panelRegistrationLayout.setHorizontalGroup(
			panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelRegistrationLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(GroupLayout.Alignment.TRAILING, panelRegistrationLayout.createSequentialGroup()
						.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(lblFName)
							.addComponent(jLabel6)
							.addComponent(lblLName)
							.addComponent(jLabel8)
							.addComponent(jLabel7)
							.addComponent(lblClassCode))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
							.addComponent(txbClassCode, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbRetypePassword, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbDesiredUserPassword, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbDesireUserName, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbDesireFName, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbDesireLName, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblHelpUserName, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
					.addComponent(lblTip, GroupLayout.DEFAULT_SIZE, 0, Short.MAX_VALUE)
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		panelRegistrationLayout.setVerticalGroup(
			panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, panelRegistrationLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbDesireFName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblFName))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbDesireLName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblLName))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbDesireUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel6)
					.addComponent(lblHelpUserName))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbDesiredUserPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel7))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbRetypePassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel8))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelRegistrationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbClassCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblClassCode))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(lblTip, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		// Gives these five text fields one height. txbClassCode is not in the list and keeps its
		// own height.
		panelRegistrationLayout.linkSize(SwingConstants.VERTICAL, new Component[] {txbDesireFName, txbDesireLName, txbDesireUserName, txbDesiredUserPassword, txbRetypePassword});

		jLabel9.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel9.setForeground(new Color(65, 94, 152));
		jLabel9.setLabelFor(txbDesireFName);
		jLabel9.setText("Type your user name and password to log in");

		jLabel11.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel11.setForeground(new Color(65, 94, 152));
		jLabel11.setLabelFor(txbCode);
		jLabel11.setText("Already registered?");

		jLabel12.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel12.setForeground(new Color(65, 94, 152));
		jLabel12.setLabelFor(txbUserPassword);
		jLabel12.setText("Password:");

		txbUserName.setPreferredSize(new Dimension(259, 30));
		// Enter in the user name moves focus to the password; see txbUserNameKeyReleased.
		txbUserName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				txbUserNameKeyReleased(evt);
			}
		});

		lblUserName.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblUserName.setForeground(new Color(65, 94, 152));
		lblUserName.setLabelFor(txbUserName);
		lblUserName.setText("User Name:");

		btnLogin.setText("OK");
		// Also triggered by Enter in the password field through doClick.
		btnLogin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnLoginActionPerformed(evt);
			}
		});

		txbUserPassword.setPreferredSize(new Dimension(259, 30));
		// Enter in the password submits the login; see txbUserPasswordKeyReleased.
		txbUserPassword.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				txbUserPasswordKeyReleased(evt);
			}
		});

		lblJumpToRegistration.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblJumpToRegistration.setForeground(new Color(65, 94, 152));
		lblJumpToRegistration.setText("New user? Click here to register");
		lblJumpToRegistration.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Clicking the link starts registration at the registration code step.
		lblJumpToRegistration.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				lblJumpToRegistrationMouseClicked(evt);
			}
		});

		// Editable, so a name can be typed as well as picked from the list ShowLoginPanel loads.
		cmbUserName.setEditable(true);
		// These items never reach the user, because ShowLoginPanel removes all items before the
		// frame is shown.
		cmbUserName.setModel(new DefaultComboBoxModel<>( new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		cmbUserName.setPreferredSize(new Dimension(259, 30));

		lblUserNames.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblUserNames.setForeground(new Color(65, 94, 152));
		lblUserNames.setLabelFor(txbUserName);
		lblUserNames.setText("User Name:");

		// The user name text field and the user name combo sit in neighbouring rows.
		// ShowLoginPanel shows only one of them and moves the combo onto the text field's bounds.
		GroupLayout panelLoginLayout = new GroupLayout(panelLogin);
		panelLogin.setLayout(panelLoginLayout);
		panelLoginLayout.setHorizontalGroup(
			panelLoginLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelLoginLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(panelLoginLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel11)
					.addComponent(jLabel9)
					.addGroup(panelLoginLayout.createSequentialGroup()
						.addGroup(panelLoginLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel12)
							.addComponent(lblUserName)
							.addComponent(lblUserNames))
						.addGap(20, 20, 20)
						.addGroup(panelLoginLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(txbUserPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnLogin, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
							.addComponent(txbUserName, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(cmbUserName, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
					.addComponent(lblJumpToRegistration))
				.addContainerGap())
		);
		panelLoginLayout.setVerticalGroup(
			panelLoginLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelLoginLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel11)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabel9)
				.addGap(18, 18, 18)
				.addGroup(panelLoginLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblUserName))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelLoginLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(cmbUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblUserNames))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(panelLoginLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbUserPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel12))
				.addGap(18, 18, 18)
				.addComponent(btnLogin)
				.addGap(18, 18, 18)
				.addComponent(lblJumpToRegistration)
				.addContainerGap(23, Short.MAX_VALUE))
		);

		// The user name and password fields share one height.
		panelLoginLayout.linkSize(SwingConstants.VERTICAL, new Component[] {txbUserName, txbUserPassword});

		panelRegistrationCode.setPreferredSize(new Dimension(453, 340));

		jLabel3.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel3.setForeground(new Color(65, 94, 152));
		jLabel3.setLabelFor(txbCode);
		jLabel3.setText("Registration Code:");

		txbCode.setPreferredSize(new Dimension(259, 30));
		// Uses keyTyped rather than keyReleased, because only in keyTyped does a changed key char
		// alter the character inserted into the field.
		txbCode.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent evt) {
				txbCodeKeyTyped(evt);
			}
		});

		lblHelpCode.setBackground(new Color(255, 255, 255));
		lblHelpCode.setForeground(new Color(254, 0, 0));
		lblHelpCode.setLabelFor(txbCode);
		lblHelpCode.setText("?");
		// Hover-only help, like the user name '?' label: the tip shows in lblTipCode and is
		// cleared on exit.
		lblHelpCode.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent evt) {
				lblHelpCode_MouseExited(evt);
			}
			@Override
			public void mouseEntered(MouseEvent evt) {
				lblHelpCode_MouseEntered(evt);
			}
		});
		lblTipCode.setForeground(new Color(255, 0, 0));
		lblTipCode.setVerticalAlignment(SwingConstants.TOP);
		lblTipCode.setPreferredSize(new Dimension(600, 50));

		btnCheckRegistrationCode.setText("OK");
		// OK here sends the code to the server before any other registration step is shown.
		btnCheckRegistrationCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCheckRegistrationCodeActionPerformed(evt);
			}
		});

		btnCancelCode.setText("Cancel");
		btnCancelCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelCodeActionPerformed(evt);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addGap(130, 130, 130)
				.addComponent(btnCheckRegistrationCode, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancelCode, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnCancelCode)
					.addComponent(btnCheckRegistrationCode))
				.addContainerGap())
		);

		// The code field has a fixed width of 182 pixels, and the help label takes the rest of the
		// row.
		GroupLayout panelRegistrationCodeLayout = new GroupLayout(panelRegistrationCode);
		panelRegistrationCode.setLayout(panelRegistrationCodeLayout);
		panelRegistrationCodeLayout.setHorizontalGroup(
			panelRegistrationCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelRegistrationCodeLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(panelRegistrationCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(lblTipCode, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 0, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, panelRegistrationCodeLayout.createSequentialGroup()
						.addComponent(jLabel3)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(txbCode, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblHelpCode, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addComponent(jPanel3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		panelRegistrationCodeLayout.setVerticalGroup(
			panelRegistrationCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, panelRegistrationCodeLayout.createSequentialGroup()
				.addGap(60, 60, 60)
				.addGroup(panelRegistrationCodeLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txbCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel3)
					.addComponent(lblHelpCode))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(lblTipCode, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(48, Short.MAX_VALUE))
		);

		panelClassCode.setPreferredSize(new Dimension(453, 340));

		jLabel4.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel4.setForeground(new Color(65, 94, 152));
		jLabel4.setLabelFor(btnAssignClassCode);
		jLabel4.setText("Ask your teacher for your class code:");

		txbAssignClassCode.setPreferredSize(new Dimension(259, 30));
		// Same uppercase handling as the registration code field.
		txbAssignClassCode.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent evt) {
				txbAssignClassCodeKeyTyped(evt);
			}
		});

		btnAssignClassCode.setText("OK");
		// This panel follows a login whose reply set UserInfo.isMissingClassCode. OK sends the
		// typed code to the server.
		btnAssignClassCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnAssignClassCodeActionPerformed(evt);
			}
		});

		btnCancelClassCode.setText("Cancel");
		// Cancel skips the assignment and still logs in with the stored reply.
		btnCancelClassCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelClassCodeActionPerformed(evt);
			}
		});

		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel5Layout.createSequentialGroup()
				.addGap(130, 130, 130)
				.addComponent(btnAssignClassCode, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancelClassCode, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanel5Layout.setVerticalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
				.addContainerGap(22, Short.MAX_VALUE)
				.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnAssignClassCode)
					.addComponent(btnCancelClassCode))
				.addContainerGap())
		);

		GroupLayout panelClassCodeLayout = new GroupLayout(panelClassCode);
		panelClassCode.setLayout(panelClassCodeLayout);
		panelClassCodeLayout.setHorizontalGroup(
			panelClassCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelClassCodeLayout.createSequentialGroup()
				.addGroup(panelClassCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(panelClassCodeLayout.createSequentialGroup()
						.addGap(113, 113, 113)
						.addGroup(panelClassCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel4)
							.addComponent(txbAssignClassCode, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE))
						.addGap(0, 0, Short.MAX_VALUE))
					.addGroup(panelClassCodeLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
				.addContainerGap())
		);
		panelClassCodeLayout.setVerticalGroup(
			panelClassCodeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelClassCodeLayout.createSequentialGroup()
				.addGap(18, 18, 18)
				.addComponent(jLabel4)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(txbAssignClassCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 195, Short.MAX_VALUE)
				.addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		panelBirthDate.setPreferredSize(new Dimension(453, 340));

		jLabel5.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel5.setForeground(new Color(65, 94, 152));
		jLabel5.setLabelFor(btnAssignClassCode);
		jLabel5.setText("Introduce tu fecha de nacimiento:");

		// A DefaultComboBoxModel built from an array selects its first item, so each birth date
		// combo is set back to -1 right after its model is set. The day list starts with eight
		// entries and PopulateDays later extends it.
		cbDay.setModel(new DefaultComboBoxModel<>(new String[] { "01", "02", "03", "04", "05", "06", "07", "08" }));
		cbDay.setSelectedIndex(-1);
		// Day changes only refresh the age warning. Month and year changes also rebuild the day
		// list.
		cbDay.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				cbDayItemStateChanged(evt);
			}
		});

		cbMonth.setModel(new DefaultComboBoxModel<>(new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" }));
		cbMonth.setSelectedIndex(-1);
		cbMonth.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				cbMonthItemStateChanged(evt);
			}
		});

		// These years are replaced by PopulateYears each time the birth date panel is shown.
		cbYear.setModel(new DefaultComboBoxModel<>(new String[] { "2017", "2016" }));
		cbYear.setSelectedIndex(-1);
		cbYear.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				cbYearItemStateChanged(evt);
			}
		});

		lblAdultWarning.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblAdultWarning.setForeground(new Color(192, 0, 0));
		lblAdultWarning.setLabelFor(btnAssignClassCode);
		// ShowHideAdultWarning replaces this text whenever a date combo changes, and blanks it
		// while no full date is chosen.
		lblAdultWarning.setText("<html><p>Como tienes menos de 14 años, tu padre, madre o tutor legal debe seguir completando tu registro</p></html>");

		btnBirthDate.setText("OK");
		// OK checks that all three date parts are chosen, then branches on the user's age.
		btnBirthDate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnBirthDateActionPerformed(evt);
			}
		});

		btnCancelBirthDate.setText("Cancel");
		btnCancelBirthDate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelBirthDateActionPerformed(evt);
			}
		});

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addGap(130, 130, 130)
				.addComponent(btnBirthDate, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancelBirthDate, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap(21, Short.MAX_VALUE)
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnBirthDate)
					.addComponent(btnCancelBirthDate)))
		);

		GroupLayout panelBirthDateLayout = new GroupLayout(panelBirthDate);
		panelBirthDate.setLayout(panelBirthDateLayout);
		panelBirthDateLayout.setHorizontalGroup(
			panelBirthDateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelBirthDateLayout.createSequentialGroup()
				.addGroup(panelBirthDateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(panelBirthDateLayout.createSequentialGroup()
						.addGap(54, 54, 54)
						.addGroup(panelBirthDateLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addComponent(lblAdultWarning, GroupLayout.PREFERRED_SIZE, 365, GroupLayout.PREFERRED_SIZE)
							.addGroup(panelBirthDateLayout.createSequentialGroup()
								.addComponent(cbDay, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(cbMonth, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(cbYear, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
								.addGap(92, 92, 92))
					.addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 365, GroupLayout.PREFERRED_SIZE))
						.addGap(0, 59, Short.MAX_VALUE))
					.addGroup(panelBirthDateLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
				.addContainerGap())
		);

		// The day and month combos get the same width.
		panelBirthDateLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cbDay, cbMonth});

		panelBirthDateLayout.setVerticalGroup(
			panelBirthDateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelBirthDateLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel5)
				.addGap(18, 18, 18)
				.addGroup(panelBirthDateLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(cbDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(cbMonth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(cbYear, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addComponent(lblAdultWarning, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
				.addGap(82, 82, 82)
				.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		panelAdult.setPreferredSize(new Dimension(453, 340));

		jLabel10.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel10.setForeground(new Color(65, 94, 152));
		jLabel10.setLabelFor(btnAssignClassCode);
		jLabel10.setText("Datos del padre, madre o tutor:");

		lblFName1.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblFName1.setForeground(new Color(65, 94, 152));
		lblFName1.setLabelFor(txbDesireFName);
		lblFName1.setText("Nombre:");

		lblLName1.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		lblLName1.setForeground(new Color(65, 94, 152));
		lblLName1.setLabelFor(txbDesireLName);
		lblLName1.setText("Apellidos:");

		jLabel13.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
		jLabel13.setForeground(new Color(65, 94, 152));
		jLabel13.setLabelFor(txbDesireUserName);
		jLabel13.setText("DNI:");

		txbAdultID.setPreferredSize(new Dimension(259, 30));

		txbAdultLastName.setPreferredSize(new Dimension(259, 30));

		txbAdultFirstName.setPreferredSize(new Dimension(259, 30));

		btnAdult.setText("OK");
		// OK validates the guardian fields and then moves on to the account form.
		btnAdult.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnAdultActionPerformed(evt);
			}
		});

		btnCancelAdult.setText("Cancel");
		btnCancelAdult.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelAdultActionPerformed(evt);
			}
		});

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addGap(130, 130, 130)
				.addComponent(btnAdult, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancelAdult, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
				.addContainerGap(19, Short.MAX_VALUE)
				.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnCancelAdult)
					.addComponent(btnAdult))
				.addContainerGap())
		);

		GroupLayout panelAdultLayout = new GroupLayout(panelAdult);
		panelAdult.setLayout(panelAdultLayout);
		panelAdultLayout.setHorizontalGroup(
			panelAdultLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelAdultLayout.createSequentialGroup()
				.addGap(44, 44, 44)
				.addGroup(panelAdultLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 365, GroupLayout.PREFERRED_SIZE)
					.addGroup(panelAdultLayout.createSequentialGroup()
						.addGroup(panelAdultLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addGroup(panelAdultLayout.createSequentialGroup()
								.addComponent(lblFName1)
								.addGap(28, 28, 28))
							.addGroup(panelAdultLayout.createSequentialGroup()
								.addComponent(lblLName1)
								.addGap(18, 18, 18))
							.addGroup(GroupLayout.Alignment.LEADING, panelAdultLayout.createSequentialGroup()
								.addComponent(jLabel13)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
						.addGroup(panelAdultLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
							.addComponent(txbAdultID, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbAdultFirstName, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txbAdultLastName, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(jPanel4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		panelAdultLayout.setVerticalGroup(
			panelAdultLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelAdultLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel10)
				.addGap(39, 39, 39)
				.addGroup(panelAdultLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(lblFName1)
					.addGroup(panelAdultLayout.createSequentialGroup()
						.addComponent(txbAdultFirstName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(panelAdultLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(txbAdultLastName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(lblLName1))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(panelAdultLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(txbAdultID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabel13))))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 83, Short.MAX_VALUE)
				.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(33, 33, 33))
		);

		// All six panels are stacked vertically in one content-pane layout. Only one is visible at
		// a time, and the frame size set by SetSize decides how much space it gets.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(panelLogin, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(panelRegistration, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
			.addComponent(panelRegistrationCode, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(panelAdult, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
				.addContainerGap())
			.addComponent(panelClassCode, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
			.addComponent(panelBirthDate, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(panelLogin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(panelRegistration, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(panelRegistrationCode, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(panelClassCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(panelBirthDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(panelAdult, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		// Gives the frame an initial size so the constructor can center it.
		pack();
	}// </editor-fold>                        

	// Variables declaration - do not modify                     
	private JButton btnAdult;
	private JButton btnAssignClassCode;
	private JButton btnBirthDate;
	private JButton btnCancel;
	private JButton btnCancelAdult;
	private JButton btnCancelBirthDate;
	private JButton btnCancelClassCode;
	private JButton btnCancelCode;
	private JButton btnCheckRegistrationCode;
	private JButton btnLogin;
	private JButton btnRegister;
	/**
	 * Raw JComboBox type, so items go in and come out as Object. getSelectedMonth and
	 * getSelectedYear parse them back through toString.
	 */
	private JComboBox cbDay;
	private JComboBox cbMonth;
	private JComboBox cbYear;
	/**
	 * Filled by ShowLoginPanel only when more than one stored user exists.
	 */
	private JComboBox cmbUserName;
	private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
	private JLabel jLabel13;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JLabel lblAdultWarning;
	private JLabel lblClassCode;
	private JLabel lblFName;
	private JLabel lblFName1;
	private JLabel lblHelpCode;
	private JLabel lblHelpUserName;
	private JLabel lblJumpToRegistration;
	private JLabel lblLName;
	private JLabel lblLName1;
	private JLabel lblTip;
	private JLabel lblTipCode;
	private JLabel lblUserName;
	private JLabel lblUserNames;
	private JPanel panelAdult;
	private JPanel panelBirthDate;
	private JPanel panelClassCode;
	private JPanel panelLogin;
	private JPanel panelRegistration;
	private JPanel panelRegistrationCode;
	private JTextField txbAdultFirstName;
	private JTextField txbAdultID;
	private JTextField txbAdultLastName;
	private JTextField txbAssignClassCode;
	private JTextField txbClassCode;
	private JTextField txbCode;
	private JTextField txbDesireFName;
	private JTextField txbDesireLName;
	private JTextField txbDesireUserName;
	private JPasswordField txbDesiredUserPassword;
	private JPasswordField txbRetypePassword;
	private JTextField txbUserName;
	private JPasswordField txbUserPassword;
	// End of variables declaration
	
	/**
	 * Sets up the UI for login again and clears it. Loads the user list from Hybrid.
	 */
	private void ShowLoginPanel() {
		
		// Turns resizing back on after the setResizable(false) call in initComponents.
		setResizable( true);
		// The title includes the client version reported by SyncAccess.getVersion().
		setTitle("Burlington Digital Login              \t   V " + SyncAccess.getVersion() + " LIN" );

		// setup userlists
		Object[] userList = Hybrid.getUserList();
		txbUserPassword.setText("");
		txbUserName.setText("");
		// Emptying the combo before reloading keeps names from an earlier visit from piling up.
		cmbUserName.removeAllItems();
		cmbUserName.setSelectedIndex(-1);
		// The combo is moved onto the text field's position and size, so whichever one is visible
		// appears in the same spot.
		cmbUserName.setLocation( txbUserName.getLocation());
		cmbUserName.setSize( txbUserName.getSize());
		if( userList.length > 1) {
			
			// show the userlist combo
			for( Object user : userList)
				cmbUserName.addItem( user.toString());
			// Adding the first item to an empty DefaultComboBoxModel selects it automatically, so
			// the selection is cleared again and the user must choose.
			cmbUserName.setSelectedIndex(-1);
		}
		else if( userList.length == 1)
			txbUserName.setText( userList[0].toString());

		// Exactly one name input and its label are shown. With three stored names the combo is
		// visible and txbUserName is hidden; with one name it is the other way round.
		cmbUserName.setVisible( userList.length > 1);
		lblUserNames.setVisible( userList.length > 1);
		txbUserName.setVisible( userList.length <= 1);
		lblUserName.setVisible( userList.length <= 1);
		panelAdult.setVisible( false);
		panelRegistration.setVisible( false);
		panelRegistrationCode.setVisible( false);
		panelClassCode.setVisible( false);
		panelBirthDate.setVisible( false);
		panelLogin.setVisible( true);
		// The login panel uses a shorter 453x240 frame; every other panel uses 453x340.
		SetSize( new Dimension(453, 240));
	}

	/**
	 * Fill the year combobox with 100 consecutive birth years, starting at the current year.
	 */
	private void PopulateYears() {
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		cbYear.removeAllItems();
		// Index 0 is the current year and index 99 is 99 years earlier. Adding to the emptied
		// model selects the first year, and ShowBirthDatePanel clears that selection through
		// ResetBirthDatePanel.
		for (int i = 0; i < 100; i++)
			cbYear.addItem(String.format("%04d", currentYear - i));
	}
	
	/**
	  * Reset the combos in the BirthDate panel to default state.
	  */
	private void ResetBirthDatePanel() {
		
		// Clearing a combo that had a selection fires its item listener, which rebuilds the days
		// and the warning. Clearing one that had none fires nothing.
		cbDay.setSelectedIndex(-1);
		cbMonth.setSelectedIndex(-1);
		cbYear.setSelectedIndex(-1);
		// Called directly because the listeners above may not have fired, and the day list must
		// still match the now empty month and year, which means 31 days.
		PopulateDays();
	}

	/**
	 * Rebuilds cbDay to hold exactly as many entries as the chosen month has days, and keeps the
	 * chosen day when it still exists. No month allows 31 days. A month without a year allows that
	 * month's longest length. A month and a year let Calendar give the real length, which settles
	 * leap years.
	 */
	private void PopulateDays() {
		
		int selectedIndex = cbDay.getSelectedIndex();
		// The selection is cleared before any item is removed, because removing the selected item
		// makes DefaultComboBoxModel move the selection to a neighbour and fire events for it.
		cbDay.setSelectedIndex(-1);
		int daysInMonth = 31;
		int month = getSelectedMonth();
		if (month != -1) {
			if (cbYear.getSelectedIndex() != -1) {
				Calendar cal = Calendar.getInstance();
				// Calendar months are 0-based, hence month - 1. Day 1 keeps the date valid in
				// every month before getActualMaximum is read.
				cal.set(getSelectedYear(), month - 1, 1, 0, 0);
				daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			} else {
				// Without a year, February allows 29 days so a 29th can be picked first. Choosing
				// the year later rebuilds the list and drops that day if the year's February has
				// 28.
				switch (month) {
				case 2:
					daysInMonth = 29;
					break;
				
				case 4:
				case 6:
				case 9:
				case 11:
					daysInMonth = 30;
					break;
				}
			}
		}
		// Items are removed from the end. Going from 31 days to 30 removes index 30, which is the
		// entry for day 31.
		if (daysInMonth < cbDay.getItemCount())
			for (int i = cbDay.getItemCount() - 1; i >= daysInMonth; i--)
				cbDay.removeItemAt(i);
		// Appends only the missing days, each with a two-digit label; going from 28 to 31 adds
		// '29', '30' and '31'. Day n always sits at index n-1, which getSelectedDate relies on.
		for (int i = cbDay.getItemCount() + 1; i <= daysInMonth; i++)
			cbDay.addItem(String.format("%02d", i));
		// The old day comes back only if it still exists. If day 31 (index 30) was chosen and the
		// user switches to a 30-day month, the day stays unselected and must be picked again.
		if (selectedIndex < cbDay.getItemCount())
			cbDay.setSelectedIndex(selectedIndex);
	}

	/**
	 * Returns 1 to 12 parsed from the two-digit label, or -1 when no month is chosen.
	 */
	private int getSelectedMonth() {
		
		if (cbMonth.getSelectedIndex() == -1)
			return -1;
		return Integer.parseInt(cbMonth.getSelectedItem().toString());
	}

	/**
	 * Returns the year parsed from the label, or -1 when no year is chosen.
	 */
	private int getSelectedYear() {
		
		if (cbYear.getSelectedIndex() == -1)
			return -1;
		return Integer.parseInt(cbYear.getSelectedItem().toString());
	}

	/**
	 * Start of registration. It clears the code and resets the birth date and guardian panels, so
	 * values from an earlier attempt cannot reach a new one.
	 */
	private void ShowRegistrationCodePanel() {
		
		setTitle("Burlington Digital Registration");		
		txbCode.setText("");
		ResetBirthDatePanel();
		ResetAdultPanel();
		panelLogin.setVisible( false);
		panelRegistration.setVisible( false);
		panelClassCode.setVisible( false);
		panelBirthDate.setVisible( false);
		panelAdult.setVisible( false);
		panelRegistrationCode.setVisible( true); 
		// Focus goes to the code field so typing can start at once.
		txbCode.requestFocus();
		SetSize( new Dimension(453, 340));
	}

	/**
	 * Clears only the account fields. txbCode, txbClassCode, the date combos and the guardian
	 * fields are left as they are, because btnRegisterActionPerformed reads them all when it
	 * submits.
	 */
	private void ShowRegistrationPanel() {
		
		setTitle("Burlington Digital Registration");
		txbDesireFName.setText("");
		txbDesireLName.setText("");
		txbDesireUserName.setText("");
		txbDesiredUserPassword.setText("");
		txbRetypePassword.setText("");
		panelBirthDate.setVisible(false);
		panelAdult.setVisible(false);
		panelLogin.setVisible( false);
		panelRegistrationCode.setVisible( false);
		panelClassCode.setVisible( false);
		panelRegistration.setVisible( true); 
		SetSize( new Dimension(453, 340));
	}

	/**
	 * Shown after a successful login whose reply flagged a missing class code. userResponse
	 * already holds that reply for this panel's OK and Cancel handlers.
	 */
	private void ShowClassCodePanel() {
		
		setTitle("Burlington Digital Registration");
		txbAssignClassCode.setText("");
		panelBirthDate.setVisible( false);
		panelAdult.setVisible(false);
		panelLogin.setVisible( false);
		panelRegistration.setVisible( false);
		panelRegistrationCode.setVisible( false);
		panelClassCode.setVisible( true); 
		SetSize( new Dimension(453, 340));
	}

	/**
	 * Resizes the frame and centers it on screen
	 */
	private void SetSize(Dimension frameSize) {
		
		Utils.setFrameSize( this, frameSize);
		Utils.centerPopup( this);
	}

	/**
	 *  Process the response and place the userInfo parameters in the UserInfo class.
	 * @param response A string containing 'error:' followed by an error id enumerator, or the user info XML
	 * @return true if the response represents a successful login
	 */
	public static boolean processLoginResponse(String response) {

		// Cleared first so that a failed reply never leaves an earlier user's XML behind for
		// Main.login.
		userResponse = "";
		if (response.startsWith("error:")) {
			// The text after the prefix must be an integer; for example, 'error:3' gives id 3. Any
			// other text makes Integer.valueOf throw NumberFormatException.
			Integer errorId = Integer.valueOf(response.substring("error:".length()));
			AuthenticationResult ar = AuthenticationResult.getEnum( errorId);
	        // A password reset result replaces this frame with a ResetPassword window instead of a
	        // message, and the method still reports failure.
	        if( ar == AuthenticationResult.ResetPassword) {
        		_self.setVisible(false);
    			new ResetPassword().setVisible(true);
    			return false;
	        }
			Utils.ShowMessage(ar);
			return false;
		}
		// On success the reply is an XML document, and its root element carries every value as an
		// attribute.
		XmlDoc doc = new XmlDoc(response);
		Element eUserInfo = doc.getW3cDoc().getDocumentElement();
		UserInfo.userName = eUserInfo.getAttribute("UserLoginName");
		UserInfo.userPass = eUserInfo.getAttribute("UserLoginPassword");
		// UserID, UserType, HybridMaxActivityCount and ServiceTimeout go through Integer.parseInt.
		// A missing or non-numeric attribute throws partway through, and UserInfo is left partly
		// filled.
		UserInfo.userID = Integer.parseInt( eUserInfo.getAttribute("UserID"));
		UserInfo.type = Integer.parseInt( eUserInfo.getAttribute("UserType"));
		UserInfo.firstName = eUserInfo.getAttribute("UserFirstName");
		UserInfo.lastName = eUserInfo.getAttribute("UserLastName");
		UserInfo.isDemo = eUserInfo.getAttribute("UserFirstName").equals("1");
		UserInfo.resBasePath = eUserInfo.getAttribute("ResourcesBasePath");
		UserInfo.isMissingClassCode = eUserInfo.getAttribute("IsMissingClassCode").equals("1");
		UserInfo.setUserKey( eUserInfo.getAttribute("UserKey"));
		UserInfo.setHybridMaxActivityCount( Integer.parseInt( eUserInfo.getAttribute("HybridMaxActivityCount")));
		// The reply also supplies the URLs and timeout SyncAccess uses for later calls, so these
		// change with every login or registration.
		SyncAccess.TestUrl = eUserInfo.getAttribute("TestUrl");
		SyncAccess.UpdateSiteUrl = eUserInfo.getAttribute("UpdateUrl");
		SyncAccess.SurpriseUrl = eUserInfo.getAttribute("SurpriseUrl");
		SyncAccess.BBSiteURL = eUserInfo.getAttribute("BBSiteUrl");
		SyncAccess.DictionarySiteURL = eUserInfo.getAttribute("DictionarySiteUrl");
		SyncAccess.LmsUrl = eUserInfo.getAttribute("LmsUrl");
		SyncAccess.setDefaultTimeOut( Integer.parseInt( eUserInfo.getAttribute("ServiceTimeout")));
		SyncAccess.setAppLatestVersion( eUserInfo.getAttribute("AppVersion"));
		// Stored only after every attribute was read, so userResponse holds a reply only when
		// parsing got this far.
		userResponse = response;
		
		Hybrid.saveLiveLoginResponse(response);
		return true;
	}

	/**
	 * Shared by the validation handlers: focus moves to the empty field and the fill-all-fields
	 * message is shown.
	 */
	private void ShowEmptyFieldMessage(JComponent component) {
		
		component.requestFocus();
		Utils.ShowMessage(AuthenticationResult.LoginFillAllFields);
	}
	
	/**
	 * Same as ShowEmptyFieldMessage, but for fields over the 45-character limit the handlers
	 * check.
	 */
	private void ShowLongFieldMessage( JComponent component) {
		component.requestFocus();
		Utils.ShowMessage(AuthenticationResult.LoginLongParameter);
	}
	
	private void lblHelpCode_MouseEntered(MouseEvent evt) {
		lblTipCode.setText( "Code provided by teacher");
	}
	
	private void lblHelpCode_MouseExited(MouseEvent evt) {
		lblTipCode.setText( "");
	}
	
	/**
	 * Registration code as uppercase
	 */
	private void txbCodeKeyTyped(KeyEvent evt) {

		// Wraps the char in a one-character String to use String.toUpperCase, then takes the first
		// char back. A letter whose upper case has two chars keeps only the first, so 'ß' becomes
		// "SS" and then 'S'.
		evt.setKeyChar( new String(new char [] {evt.getKeyChar()}).toUpperCase().charAt(0));
	}
	
	private void btnLoginActionPerformed(ActionEvent evt) {

		// take user/password
		UserInfo.userName = txbUserName.getText();
		// Reads the name from whichever input ShowLoginPanel made visible. An empty combo
		// selection becomes an empty string instead of null.
		if( cmbUserName.isVisible())
			UserInfo.userName = Objects.toString(cmbUserName.getSelectedItem(), "");
		
		// The password goes through Utils.MD5 before it is sent. On success doLogin has already
		// filled UserInfo and userResponse.
		if( doLogin( UserInfo.userName, Utils.MD5( getPasswordText( txbUserPassword)))) {
        	// The class code step is offered only while this frame is on screen, the app is online
        	// and the reply flagged a missing code. Otherwise the stored reply goes straight to
        	// Main.login.
        	if( isVisible() && !Main.isOffline() && UserInfo.isMissingClassCode)
        		ShowClassCodePanel();
        	else {
    			// The frame is hidden before Main.login takes over.
    			setVisible(false);
    			XmlDoc doc = new XmlDoc( userResponse); 
    			Main.login( doc);
        	}
		}
	}

	/**
	 * Public entry that authenticates and applies the reply in one call. The result comes from
	 * processLoginResponse, so UserInfo and SyncAccess change as a side effect, and the password
	 * reset branch still needs _self.
	 */
	public static Boolean doLogin(String userName, String password) {
		
		return processLoginResponse( SyncAccess.authenticateUser( userName, password));
	}
	
	private void lblJumpToRegistrationMouseClicked(MouseEvent evt) {

		ShowRegistrationCodePanel();
	}
	
	/**
	 * Order matters here. PopulateYears refills the year list, which selects its first entry, and
	 * ResetBirthDatePanel then clears that selection and the other combos.
	 */
	private void ShowBirthDatePanel() {
		
		setTitle("Burlington Digital Registration");
		panelAdult.setVisible( false);
		panelLogin.setVisible( false);
		panelRegistration.setVisible( false);
		panelClassCode.setVisible( false);
		panelRegistrationCode.setVisible( false);
		panelBirthDate.setVisible( true);
		PopulateYears();
		ResetBirthDatePanel();  // also repopulates the days
		SetSize( new Dimension( 453, 340));
	}
	
	private void txbUserNameKeyReleased(KeyEvent evt) {

		// VK_ENTER equals '\n', the char that Enter produces, so comparing it with getKeyChar
		// detects the Enter key. Enter moves on to the password and does not submit.
		if( evt.getKeyChar() == KeyEvent.VK_ENTER)
			txbUserPassword.requestFocus();
	}
	
	private void txbUserPasswordKeyReleased(KeyEvent evt) {

		if( evt.getKeyChar() == KeyEvent.VK_ENTER) {
			// doClick runs btnLoginActionPerformed at once. Focus then returns to the user name,
			// which matters only when login failed and the frame is still showing.
			btnLogin.doClick();
			txbUserName.requestFocus();
		}
	}
	
	private void btnCancelCodeActionPerformed(ActionEvent evt) {

		ShowLoginPanel();
	}
	
	private void btnCheckRegistrationCodeActionPerformed(ActionEvent evt) {

		// The code must be 1 to 45 characters before the server is asked, and only a code the
		// server accepts leads on to the birth date step.
		if( txbCode.getText().length() == 0)
			ShowEmptyFieldMessage( txbCode);
		
		else if( txbCode.getText().length() > 45)
			ShowLongFieldMessage( txbCode);
		
		else {
			// The reply is either 'error:' plus an id, which is shown as a message, or XML whose
			// root holds TemplateID and HasClassCode.
			String response = SyncAccess.CheckRegistrationCode( txbCode.getText());
			if (response.startsWith("error:"))
				Utils.ShowMessage(AuthenticationResult.getEnum(Integer.valueOf(response.substring("error:".length()))));
			else {
				XmlDoc doc = new XmlDoc(response);
				Element eCodeInfo = doc.getW3cDoc().getDocumentElement();
				// TemplateID must be numeric, or parseInt throws.
				Integer templateID = Integer.parseInt(eCodeInfo.getAttribute("TemplateID"));
				Boolean hasClassCode = eCodeInfo.getAttribute("HasClassCode").equals("1");
				// The birth date panel is shown now. The account form settings below are made here
				// because that form appears later and keeps them.
				ShowBirthDatePanel();
				// HasClassCode '1' shows the class code row, and btnRegisterActionPerformed sends
				// ClassCode only while that field is visible.
				lblClassCode.setVisible(hasClassCode);
				txbClassCode.setVisible(hasClassCode);
				// Template 1 shows the last name row. Template 2 hides it and relabels the first
				// field, which also makes btnRegister skip its empty last-name check. Any other id
				// leaves the rows as an earlier code left them.
				switch( templateID) {
				case 1:
					lblLName.setVisible(true);
					txbDesireLName.setVisible(true);
					lblFName.setText("First Name:");
					break;
				case 2:
					lblLName.setVisible(false);
					txbDesireLName.setVisible(false);
					lblFName.setText("Official Number:");
					break;
				}
			}
		}
	}
	
	/**
	 * Enforces uppercase
	 */
	private void txbAssignClassCodeKeyTyped(KeyEvent evt) {

		// Same single-char uppercase conversion as txbCodeKeyTyped.
		evt.setKeyChar( new String( new char [] {evt.getKeyChar()}).toUpperCase().charAt(0));
	}
	
	private void btnCancelClassCodeActionPerformed(ActionEvent evt) {

        // Skips the assignment. userResponse still holds the reply of the login that led here.
        setVisible(false);
        XmlDoc doc = new XmlDoc(userResponse); 
        Main.login(doc);
	}
	
	private void btnAssignClassCodeActionPerformed(ActionEvent evt) {

		// The code is sent as typed, with no length check. The server returns an id that getEnum
		// maps; only OK continues, and anything else shows a message and leaves the panel open for
		// another try.
		AuthenticationResult ar = AuthenticationResult.getEnum( SyncAccess.AssignStudentClassCode( txbAssignClassCode.getText()));
		if( ar == AuthenticationResult.OK) {
			setVisible(false);
            Main.login( new XmlDoc(userResponse));
		}
		else
			Utils.ShowMessage(ar);
	}
	
	private void cbYearItemStateChanged(ItemEvent evt) {

		// A new year can change February's length, so the days are rebuilt before the warning is
		// recomputed.
		PopulateDays();
		ShowHideAdultWarning();		
	}
	
	private void cbMonthItemStateChanged(ItemEvent evt) {

		// The month decides how many days are offered, so the list is rebuilt before the warning
		// is recomputed.
		PopulateDays();
		ShowHideAdultWarning();		
	}
	
	private void cbDayItemStateChanged(ItemEvent evt) {

		// The day does not change the day count, so only the warning needs updating.
		ShowHideAdultWarning();		
	}
	
	private void btnBirthDateActionPerformed(ActionEvent evt) {

		// Each part is checked in turn, and the first unset one gets focus without a message.
		if( cbDay.getSelectedIndex() == -1) {
			cbDay.requestFocus();
			return;
		}
		if( cbMonth.getSelectedIndex() == -1) {
			cbMonth.requestFocus();
			return;
		}
		if( cbYear.getSelectedIndex() == -1) {
			cbYear.requestFocus();
			return;
		}
		Calendar birthDate = getSelectedDate();
		// getSelectedDate returns null only when a part is unset, which the checks above already
		// rule out.
		if (birthDate == null)
			return;
		// CheckIfBirthDateBelow14 changes this Calendar, which is not used afterwards.
		if (CheckIfBirthDateBelow14(birthDate))
			ShowAdultPanel();
		else
			ShowRegistrationPanel();
	}
	
	private void btnCancelBirthDateActionPerformed(ActionEvent evt) {

		ShowLoginPanel();
	}
	
	private void btnRegisterActionPerformed(ActionEvent evt) {

		// Validation stops at the first failing rule, in form order. The code from the first step
		// is checked again because it is sent with the form. The empty last-name rule applies only
		// while that field is visible; the 45-character limits apply to every field.
		if( txbCode.getText().length() == 0)
			ShowEmptyFieldMessage( txbCode);
		
		else if( txbCode.getText().length() > 45)
			ShowLongFieldMessage( txbCode);		
			
		else if( txbDesireFName.getText().length() == 0)
			ShowEmptyFieldMessage( txbDesireFName);

		else if( txbDesireFName.getText().length() > 45)
			ShowLongFieldMessage( txbDesireFName);		

		else if( txbDesireLName.getText().length() == 0
				&& txbDesireLName.isVisible())
			ShowEmptyFieldMessage(txbDesireLName);

		else if( txbDesireLName.getText().length() > 45)
			ShowLongFieldMessage( txbDesireLName);		
		else {
					
			// letters (including accented ones), digits, '_' and '-', at least 4 characters
			String chars = "a-zA-Z";		
			// The character class is anchored by ^ and $ and needs {4,}, so the whole name must be
			// four or more allowed characters. 'abc' is too short, and 'ab cd' fails on the space.
			// The '-' just before ']' is a literal hyphen.
			String pattern = "^[" + chars + "\u00e9\u00e9\u00f3\u00fc\u00ed\u00e1\u00e7\u00e0\u00e8\u00ea\u00f1\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1\u1e37\u1e37\u1e25\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00d1\u1e36\u1e37\u1e24\u00e0\u00e8\u00f2\u00ef\u00fc\u00e9\u00ed\u00f3\u00fa\u00e7\u0140l\u00c0\u00c8\u00d2\u00cf\u00dc\u00c9\u00cd\u00d3\u00da\u00c7\u013fl\u00e1\u00e9\u00ed\u00f3\u00fa\u00fcchll\u00f1\u00c1\u00c9\u00cd\u00d3\u00da\u00dcChLl\u00d1\u00e1\u00e9\u00ed\u00f3\u00fa\u00ef\u00fc\u00f1\u00c1\u00c9\u00cd\u00d3\u00da\u00cf\u00dc\u00d1d\u0301\u013a\u0155t\u0301D\u0301\u0139\u0154T" + "0-9_-]{4,}$";
			// A name that fails the pattern gets the wrong-username message, and unlike the other
			// rules focus is not moved.
			if(!txbDesireUserName.getText().matches(pattern))
				Utils.ShowMessage(AuthenticationResult.LoginWrongUsername);
				
			else if( txbDesireUserName.getText().length() > 45)
				ShowLongFieldMessage( txbDesireUserName);
					
			else if( getPasswordText( txbDesiredUserPassword).length() == 0)
				ShowEmptyFieldMessage( txbDesiredUserPassword);

			else if( getPasswordText( txbDesiredUserPassword).length() > 45)
				ShowLongFieldMessage( txbDesiredUserPassword);

			else if( !getPasswordText( txbDesiredUserPassword).equals( getPasswordText( txbRetypePassword))) {
				// Both password fields are compared as full strings, and focus returns to the
				// first one.
				Utils.ShowMessage(AuthenticationResult.LoginPasswordNotMatch);
				txbDesiredUserPassword.requestFocus();
			}
			else {	
				// The request is a single Registration element, and every value is an attribute on
				// it.
				XmlDoc doc = new XmlDoc("<Registration/>");
				Element eRegisterInfo = doc.getW3cDoc().getDocumentElement();
				doc.addAttribute( eRegisterInfo, "Code", txbCode.getText());
				doc.addAttribute( eRegisterInfo, "FirstName", txbDesireFName.getText());
				// LastName is always sent, and it is empty when template 2 hid the field.
				doc.addAttribute( eRegisterInfo, "LastName", txbDesireLName.getText());
				doc.addAttribute( eRegisterInfo, "LoginName", txbDesireUserName.getText());
				// The password is sent as typed here, whereas login sends the Utils.MD5 result.
				doc.addAttribute( eRegisterInfo, "Password", getPasswordText( txbDesiredUserPassword));
				if( txbClassCode.isVisible())
					doc.addAttribute( eRegisterInfo, "ClassCode", txbClassCode.getText());
				// The date comes from the combos of the earlier step, which stay set because
				// ShowRegistrationPanel leaves them alone.
				Calendar birthDate = getSelectedDate();
				// Must come before the age check, because CheckIfBirthDateBelow14 adds 14 years to
				// this same Calendar. Swapping the two lines would send a date 14 years later than
				// the one chosen.
				doc.addAttribute( eRegisterInfo, "BirthDate", new SimpleDateFormat("yyyy-MM-dd").format( birthDate.getTime()));
				// Guardian fields are sent only for users under 14, the same test that sent them
				// through the guardian panel.
				if (CheckIfBirthDateBelow14(birthDate)) {
					doc.addAttribute( eRegisterInfo, "AdultFirstName", txbAdultFirstName.getText());
					doc.addAttribute( eRegisterInfo, "AdultLastName", txbAdultLastName.getText());
					doc.addAttribute( eRegisterInfo, "AdultID", txbAdultID.getText());
				}
				// The reply has the same shape as a login reply, so processLoginResponse both
				// checks it and fills UserInfo. On success the user goes straight into Main.login
				// without a separate login.
				String response = SyncAccess.userRegistration( Utils.xmlToString( eRegisterInfo));
				if( processLoginResponse( response)) {
					setVisible(false);
					XmlDoc rDoc = new XmlDoc( response);
					Main.login( rDoc);
				}
			}
		}
	}
	
	private void btnCancelActionPerformed(ActionEvent evt) {

		ShowLoginPanel();
	}
	
	private void lblHelpUserNameMouseExited(MouseEvent evt) {
		lblTip.setText( "");
	}
	
	private void lblHelpUserNameMouseEntered(MouseEvent evt) {
		// This text only describes the rule; the actual check is the pattern in
		// btnRegisterActionPerformed.
		lblTip.setText( "User name must be at least 4 characters without spaces");
	}
	
	private void btnCancelAdultActionPerformed(ActionEvent evt) {

		ShowLoginPanel();
	}
	
	private void btnAdultActionPerformed(ActionEvent evt) {

		// validate fields
		txbAdultFirstName.setText(txbAdultFirstName.getText().trim());
		// Each field is trimmed in place, so the trimmed text is what registration later sends.
		// The first empty field gets focus, and no message is shown.
		if(txbAdultFirstName.getText().length() == 0) {
			txbAdultFirstName.requestFocus();
			return;
		}
		txbAdultLastName.setText(txbAdultLastName.getText().trim());
		if(txbAdultLastName.getText().length() == 0) {
			txbAdultLastName.requestFocus();
			return;
		}
		txbAdultID.setText(txbAdultID.getText().trim());
		if(txbAdultID.getText().length() == 0) {
			txbAdultID.requestFocus();
			return;
		}
		// Guardian values stay in their fields for btnRegisterActionPerformed;
		// ShowRegistrationCodePanel and ShowAdultPanel are what clear them.
		ShowRegistrationPanel();
	}

    /**
     * @param args the command line arguments
     */
	public static void main(String args[]) {
        
		// The frame is built on the Swing event thread, where Swing components are meant to be
		// created.
		EventQueue.invokeLater(new Runnable() {
			
        	@Override
        	public void run() {
        		new OnlineLogin().setVisible(true);
        	}
        });
	}

	/**
	 * Copies the char[] from getPassword into a String one char at a time. An empty field gives an
	 * empty string.
	 */
	private String getPasswordText( JPasswordField textField) {
		
		String result = "";
		for( char c : textField.getPassword())
			result += c;
		return result;
	}

	private void ShowHideAdultWarning() {
		// While any date part is unset the Calendar is null and the check is false, so the warning
		// stays blank until a full date under 14 years old is chosen.
		Calendar birthDate = getSelectedDate();
		boolean adult = CheckIfBirthDateBelow14(birthDate);
		lblAdultWarning.setText(adult ? "<html><p>Como tienes menos de 14 años, tu padre, madre o tutor legal debe seguir completando tu registro</p></html>" : "");
		// The frame is resized and recentered on every date change.
		SetSize( new Dimension(453, 340));
	}

	/**
	 * Note: adds 14 years to the given calendar.
	 */
	private boolean CheckIfBirthDateBelow14(Calendar birthDate) {
		
			if (birthDate != null) {
				birthDate.add(Calendar.YEAR, 14);
				// Under 14 means the current time is still before the 14th birthday. Someone born
				// on day D of month M in year Y counts as under 14 until midnight starting day D
				// of month M in year Y+14.
				return Calendar.getInstance().compareTo(birthDate) < 0;
			}
			// A null date counts as not under 14.
			return false;
	}
	
	/**
	 * Builds a Calendar at midnight of the chosen day, or returns null when any part is unset. The
	 * day comes from the index, since item n-1 holds day n. Index 4, month '03' and year Y give
	 * cal.set(Y, 2, 5, 0, 0, 0), the 5th of March.
	 */
	private Calendar getSelectedDate() {
		
		int year = getSelectedYear();
		int month = getSelectedMonth();
		int day = cbDay.getSelectedIndex() + 1;
		if (year == -1 || month == -1 || day == 0)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day, 0, 0, 0);
		return cal;
	}

	/**
	 * Reached only from the birth date panel, so that is the only panel it hides. Resetting first
	 * means going back and forth never shows old guardian data.
	 */
	private void ShowAdultPanel() {
		
		ResetAdultPanel();
		panelBirthDate.setVisible(false);
		panelAdult.setVisible(true);
		SetSize( new Dimension(453, 340));
	}

	/**
	 * Runs when registration starts and each time the guardian panel is shown.
	 */
	private void ResetAdultPanel() {
		
		txbAdultFirstName.setText("");
		txbAdultLastName.setText("");
		txbAdultID.setText("");
	}
}

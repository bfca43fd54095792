/*
 * Builds the book-selection window from the user's subscription XML. loadSubs makes a button for
 * each subscribed book whose folder exists under books/, plus a second button when a multimedia
 * package is installed, and puts them in one column inside a scroll pane. The resize handler then
 * sizes the frame to the buttons. Clicking a book calls loadBook, which enters the book through
 * SyncAccess, fills BookSettings and opens the whiteboard. When no button is made, or entering the
 * book fails, the process exits.
 */
package alroria.frames;

import alroria.BookSettings;
import alroria.Hybrid;
import alroria.Main;
import alroria.UserInfo;
import alroria.system.MySystem;
import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import nl.ikarus.nxt.priv.imageio.icoreader.obj.ICOFile;

import org.w3c.dom.NodeList;

/**
 * Popup with optional books for user to choose which to enter: one button per installed book,
 * plus one per multimedia package.
 */
public class ChooseBook extends JFrame {
	/**
	 * Button size and spacing, also used to work out the panel and frame sizes.
	 */
	final int BUTTON_HEIGHT = 56;
	final int BUTTON_WIDTH = 450;
	final int GAP = 5;
	/**
	 * Holds the Subscription element count while parsing, then is replaced by the number of
	 * buttons made.
	 */
	public int subsCount = 0;
	private static final long serialVersionUID = 1L;
	private JPanel jPanel1;
	private JScrollPane scrollPane;

	public ChooseBook() {
		setSize(new Dimension(BUTTON_WIDTH + GAP, 300));
		initComponents();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setTitle("Choose Book");
		Utils.centerPopup(this);
		// Closing the window goes through MySystem.exit instead of relying only on EXIT_ON_CLOSE.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent evt) {
				MySystem.exit(0);
			}
		});
	}

	private void initComponents() {

		jPanel1 = new JPanel();
        scrollPane = new JScrollPane();

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        // Resizing the scroll pane triggers a recalculation of the frame size from the number of
        // buttons.
        scrollPane.addComponentListener(new ComponentAdapter() {
	        public void componentResized(final ComponentEvent e) {
	        	scrollPaneComponentResized(e);
	        }
	    });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
        );

        pack();
	}

	/**
	 * Runs only once a panel is in the viewport. Each button takes 61 px, the last one 56. For
	 * example, 3 buttons give 61*2 + 56 = 178 px. Five buttons give exactly 300, and with more
	 * than 5 the height stays at 300 and the rest scrolls.
	 */
	private void scrollPaneComponentResized(final ComponentEvent e) {
		if(scrollPane.getComponentCount() > 0 && ((JViewport) scrollPane.getComponent(0)).getComponentCount() > 0) {
			final JPanel myPanel =(JPanel) ((JViewport) scrollPane.getComponent(0)).getComponent(0);
			final int compCount = myPanel.getComponentCount();
			myPanel.setSize(BUTTON_WIDTH+GAP, (BUTTON_HEIGHT+5)*(compCount - 1)+BUTTON_HEIGHT);
			
			Dimension newFrameDim;
			if(compCount > 5){
				newFrameDim = new Dimension(BUTTON_WIDTH+GAP, 300);
			}else{
				newFrameDim = new Dimension(BUTTON_WIDTH+GAP, (BUTTON_HEIGHT+5)*(compCount - 1)+BUTTON_HEIGHT);
			}
			scrollPane.setPreferredSize(newFrameDim);
			scrollPane.setSize(newFrameDim);
			scrollPane.revalidate();
			Utils.setFrameSize(this, newFrameDim);
		}
	}

	public void loadSubs(final XmlDoc subs_xml) {
		this.setLayout(null);

		// BookName, BookType, BookID, CryptKeyValue, BookVersion and SubscriptionValidTillDate are
		// read without null checks. MultimediaName and DisabledTabs are optional and default to
		// "".
		final NodeList sub_list = subs_xml.doXPath("//Subscriptions/Subscription");
		subsCount = sub_list.getLength();

		List<JButton> buttonList = new ArrayList<JButton>();
		// fill a button for each Book the User Bought
		for (int i = 0; i < subsCount; ++i) {
			final String bookName = sub_list.item(i).getAttributes().getNamedItem("BookName").getNodeValue();
			final String bookType = sub_list.item(i).getAttributes().getNamedItem("BookType").getNodeValue();
			String multimediaName = "";
			if(sub_list.item(i).getAttributes().getNamedItem("MultimediaName") != null) {
				multimediaName = sub_list.item(i).getAttributes().getNamedItem("MultimediaName").getNodeValue();
			}
			final String bookID = sub_list.item(i).getAttributes().getNamedItem("BookID").getNodeValue();
			final String cryptKey = sub_list.item(i).getAttributes().getNamedItem("CryptKeyValue").getNodeValue();
			final String lastBookVersion = sub_list.item(i).getAttributes().getNamedItem("BookVersion").getNodeValue();
			final String validTill = sub_list.item(i).getAttributes().getNamedItem("SubscriptionValidTillDate").getNodeValue();
			String tabs = "";
			if(sub_list.item(i).getAttributes().getNamedItem("DisabledTabs") != null) {
				tabs = sub_list.item(i).getAttributes().getNamedItem("DisabledTabs").getNodeValue();				
			}
			final String disabledTabs = tabs;
			
			// Subscriptions without a local books/<id> folder get no button.
			if (new File("books/" + bookID).exists()) {
				final JButton bookButton = new JButton();
				bookButton.setIconTextGap(10);
				bookButton.setHorizontalAlignment(SwingConstants.LEFT);
				bookButton.setMargin(new Insets(1, 1, 1, 1));
				bookButton.setText("<html>" + bookName.replaceAll("\\n",  "<br/>") + "</html>");
				bookButton.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
				ICOFile icofile = null;
				// A missing or unreadable icon.ico only leaves the button without an icon. Only
				// the first ICO entry is used.
				try (FileInputStream iconStream = new FileInputStream("books/"+ bookID + "/icon.ico")) {
					icofile = new ICOFile(ImageIO.createImageInputStream(iconStream));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (icofile != null) {
					try {
						bookButton.setIcon(new ImageIcon(icofile.getEntry(0).getBitmap().getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				bookButton.addMouseListener(new MouseAdapter() {
					public void mouseReleased(final MouseEvent evt) {
						// isEnabled and setEnabled act on the frame, so further clicks are ignored
						// until setVisible enables it again.
						if(isEnabled()){
							MySystem.out.println("Click");
							setEnabled(false);
							// When offline, book types 1 and 5 first show a modal disclaimer, and
							// loading continues after it is closed.
							if(Main.isOffline() && ("1".equals(bookType) || "5".equals(bookType))){
								new GeneralAlert(null, "Error (" + AuthenticationResult.OfflineDisclaimer.value + ") Please Note:", AuthenticationResult.OfflineDisclaimer.message);
							}
							loadBook(bookID, cryptKey, lastBookVersion, validTill, bookType, disabledTabs);
						}
					}
				});
				buttonList.add(bookButton);
				// Subscription has multimedia & file exists
				if (multimediaName.length() > 0 && new File("books/" + bookID + "/multimedia/multimedia.swf").exists()) {
					final JButton multimediaButton = new JButton();
					multimediaButton.setIconTextGap(10);
					multimediaButton.setHorizontalAlignment(SwingConstants.LEFT);
					multimediaButton.setMargin(new Insets(1, 1, 1, 1));
					multimediaButton.setText("<html>"
							+ multimediaName.replaceAll("\\n", "<br/>")
							+ "</html>");
					multimediaButton.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
					ICOFile imgfile = null;
					try (FileInputStream iconStream = new FileInputStream("books/"+ bookID + "/icon.ico")) {
						imgfile = new ICOFile(ImageIO.createImageInputStream(iconStream));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (imgfile != null) {
						try {
							multimediaButton.setIcon(new ImageIcon(imgfile.getEntry(0).getBitmap().getImage()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Unlike the book button, this one does not disable the frame before acting.
					multimediaButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							Main.loadMultimedia(bookID);
						}
					});
					buttonList.add(multimediaButton);
				}
			}
		}
		// The count now includes multimedia buttons, so the grid has one row per button.
		subsCount = buttonList.size();
		if (subsCount > 0) {
			final JPanel myPanel = new JPanel();
			myPanel.setLayout(new GridLayout(subsCount, 1, GAP, 0));
			for (int i = 0; i < subsCount; ++i) {
				myPanel.add(buttonList.get(i));
			}
			scrollPane.setViewportView(myPanel);
			requestFocus(false);
		} else {
			// User doesn't have any books
			AuthenticationResult returnedCode = AuthenticationResult.NoBooksForUser;
			// With no usable book, the message is shown and the process exits.
			JOptionPane.showMessageDialog(this, returnedCode.message, "Error (" + returnedCode.value + ")", JOptionPane.INFORMATION_MESSAGE);
			MySystem.exit(0);
			setVisible(false);
		}
	}
	
	/**
	 * Every call to show or hide the frame re-enables it, which undoes the disable done on a book
	 * click.
	 */
	public void setVisible(boolean visible){
		super.setVisible(visible);
		this.setEnabled(true);
	}

	/**
	 * Proceeds when the server accepts the entry or the user is hybrid; otherwise it returns
	 * without changing any settings. The crypt key is set before the book ID because setBookID
	 * decrypts version.xml with it. For an offline hybrid user, the result of loading the pending
	 * queue replaces the server code.
	 */
	public void loadBook(final String bookID, final String cryptKey, final String lastBookVersion, final String validTill, final String bookType, final String disabledTabs) {
		AuthenticationResult returnedCode = AuthenticationResult.getEnum(SyncAccess.enterBook(Integer.parseInt(bookID), false));
		if (returnedCode == AuthenticationResult.OK || UserInfo.getIsHybrid()) {
			BookSettings.setCryptKey(cryptKey);
			BookSettings.setBookID(Integer.parseInt(bookID));
			BookSettings.setContentLatestVersion(lastBookVersion);
			BookSettings.setValidTill(validTill);
			BookSettings.setBookVersion(Integer.parseInt(bookType));
			BookSettings.setDisabledTabs(disabledTabs);
			if (Main.isOffline() && UserInfo.getIsHybrid()) {
				returnedCode = Hybrid.loadPendingQueue();
			}
			
			setVisible(false);
			// On success while online, queued offline data is sent before the whiteboard opens.
			// Any other code is shown and the process exits.
			if (returnedCode == AuthenticationResult.OK) {
				if (!Main.isOffline())
					Hybrid.sendOfflineQueue();
				Main.loadWhiteboard(bookID, cryptKey);
			} else {
				Utils.ShowMessage(returnedCode);
				MySystem.exit(0);
			}
		}
	}

	/**
	 * Standalone start that shows an empty chooser on the event thread.
	 */
	public static void main(final String[] args) {
		/* Create and display the form */
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ChooseBook().setVisible(true);
			}
		});
	}
}

/*
 * Hosts an embedded browser page on a UI thread of its own, in a shell that is full screen or a
 * fixed 1024x800 in debug mode. startUI must run first: it builds the display, the shell, the
 * close and expand buttons, a hidden web link pane and the main browser, then runs the event loop
 * until the shell is disposed. Other threads reach the widgets only through display.asyncExec or
 * syncExec; after a syncExec call returns, its queue already holds the result. Sizing keeps the
 * content's aspect ratio and shows it either at its original size or scaled to fill the screen.
 */
package alroria.swt.shells;

import alroria.BookSettings;
import alroria.Main;
import alroria.system.MySystem;
import alroria.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SwtSwfPanel {

	private Browser browser;
	private WebLinkBrowser webLink;
	private int screenWidth;
	private int screenHeight;
	private Shell shell;
	private Composite panel;
	/**
	 * Relative path, so it resolves against the working directory.
	 */
	private final String pathToFlashPlug = "xulrunner/plugins/libflashplayer.so";
	private boolean isVisible = false;
	private Display display;
	private Button mmCloseButton;
	private Point originalSize;
	private Button dockFillButton;
	private Image expandImage;
	private Image shrinkImage;
	/**
	 * Starts true, is cleared when the UI thread begins, and is set true again once the event loop
	 * has ended.
	 */
	private boolean isDisposed = true;
	public Thread uiThread;

	/**
	 * Returns normally only if the plugin file exists; otherwise it reports the problem and calls
	 * MySystem.exit with 0.
	 */
	public SwtSwfPanel() {
		if (new File(pathToFlashPlug).exists())
			return;

		MySystem.err.println("flash plugin not found");
		MySystem.exit(0);
	}

		
	/**
	 * isMM selects the multimedia layout, with the close button visible and an 800x600 original
	 * size instead of the book's size.
	 */
	public void startUI(final String swfUrl, final boolean isMM) {
		uiThread = new Thread(new Runnable() {
			
			
			public void run() {				
				isDisposed = false;
				display = new Display();
				// screen size: full screen, fixed size in debug mode
				screenWidth = display.getClientArea().width;
				screenHeight = display.getClientArea().height;
				if (Main.getIsDebug()) {
					screenWidth = 1024;
					screenHeight = 800;
				}

				shell = new Shell(display);
				shell.setLayout(null);
				if (Main.getIsDebug()) {
					shell.setSize(screenWidth, screenHeight);
					
				} else {
					shell.setFullScreen(true);
				}
				shell.setText("Acme Publishing - Digital Book");
				// The shell opens before any children exist; with no layout, every child gets its
				// position from the explicit bounds set later in setSwfSize.
				shell.open();
								

				mmCloseButton = new Button(shell, SWT.NONE);
				mmCloseButton.setVisible(isMM);
				mmCloseButton.setFont(new Font(display, "", 18, SWT.NONE));
				if (new File("images/close.png").exists())
					mmCloseButton.setImage(new Image(display, "images/close.png"));
				else
					mmCloseButton.setText("X");
				mmCloseButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// Hides the shell instead of disposing it, so the event loop keeps running
						// and setWhiteboard can show the shell again.
						shell.setVisible(false);
						Main.showChooseBook();
					}
				});
				// Both images are loaded only if both files exist, so the two fields are either
				// both set or both null.
				if (new File("images/arrow-expand.png").exists() && new File("images/arrow-shrink.png").exists()) {
					expandImage = new Image(display, "images/arrow-expand.png");
					shrinkImage = new Image(display, "images/arrow-shrink.png");						
				}
								
				// dock fill button
				dockFillButton = new Button(shell, SWT.NONE);
				dockFillButton.setSize(37, 37);
				dockFillButton.setVisible(false);
				dockFillButton.setFont(new Font(display, "", 12, SWT.NONE));
				if (expandImage == null || shrinkImage == null)
					dockFillButton.setText("<>");
				else
					dockFillButton.setImage(expandImage);
				dockFillButton.setToolTipText("Expand");
				dockFillButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						Image image = dockFillButton.getImage();
						// Reads the current mode from the button itself: the shrink image or the
						// "><" text means filled, so a click switches to the other mode.
						boolean isFill = dockFillButton.getText() == "><" || (image != null && image.equals(shrinkImage));
						setSwfSize(!isFill);
					}
				});

				
				// browser panel
				panel = new Composite(shell, SWT.NONE);

				
				// insert web link browser
				webLink = new WebLinkBrowser(panel);
				webLink.setVisible(false, "about:blank");
				
				// insert swf browser
				browser = new Browser(panel, SWT.MOZILLA);
				// The certificate file is copied before the first page is requested.
				copyCertOverride();										
				browser.setUrl(swfUrl);
				browser.setVisible(true);
				isVisible = true;
				
												
				// Multimedia content is laid out at a fixed 800x600 original size, a book at its
				// type's size.
				setSwfSize(isMM ? new Point(800, 600) : BookSettings.getSize());
									
				// The event loop and the display disposal run while holding MySystem.exitLock, so
				// other code that synchronizes on that lock waits until this thread has finished.
				synchronized (MySystem.exitLock) {
					while (!shell.isDisposed()) {
						if (!display.readAndDispatch())
							display.sleep();
					}
					if (!display.isDisposed()) {
						display.dispose();
					}
					isDisposed = true;
					System.out.println("swf exit.");
				}
				
			}

		}, "SwtSwfPanel");
		
		
		uiThread.start();
	}
	

	/**
	 * Copies ssl/cert_override.txt into .mozilla/eclipse under the user's home directory.
	 */
	private void copyCertOverride() {
		String home = MySystem.getProperty("user.home");
		Utils.copyfile("ssl/cert_override.txt", home + "/.mozilla/eclipse/cert_override.txt");
	}
	
	
	
	/**
	 * Needs originalSize, which the public setSwfSize(Point) sets. For a 1920x1080 screen and an
	 * 800x600 original: swfMatch is 1.333, paddingX is (1920 - 1440) / 2 = 240, paddingY is (1080
	 * - 1440) / 2 = -180, which is clamped to 0; both ratios come out at 1.8, so the filled size
	 * is 1440x1080.
	 */
	private void setSwfSize(boolean dockFill) {
		double swfMatch = originalSize.x * 1.0 / originalSize.y;
		double paddingX = (screenWidth - screenHeight * swfMatch) / 2;
		double paddingY = (screenHeight - screenWidth / swfMatch) /2;
		
		if (paddingX < 0) paddingX = 0;
		if (paddingY < 0) paddingY = 0;
		
		double xRatio = (screenWidth - 2 * paddingX) / originalSize.x;
		double yRatio = (screenHeight - 2 * paddingY) / originalSize.y;
			
		Point newSize = new Point((int)(originalSize.x * xRatio), (int)(originalSize.y * yRatio));
				
		Point size = dockFill ? newSize : originalSize;
		
		// The sizes are computed on the calling thread but applied later on the UI thread, so this
		// returns before the layout has changed.
		display.asyncExec(new Runnable() {			
			public void run() {
				if (dockFillButton != null) {
					// Filling only makes sense when the screen is larger than the original in both
					// directions; otherwise the button is hidden.
					dockFillButton.setVisible(screenWidth > originalSize.x && screenHeight > originalSize.y);
					if (expandImage == null || shrinkImage == null) 						
						dockFillButton.setText(dockFill ? "><" : "<>");
					else 
						dockFillButton.setImage(dockFill ? shrinkImage : expandImage);
					dockFillButton.setToolTipText(dockFill ? "Shrink" : "Expand");
					dockFillButton.setBounds(screenWidth - 37, screenHeight - 37, 37, 37);
				}
				
				if (mmCloseButton != null) {
					// The close button scales by the same ratios, so at 1.8 it becomes 72x72; it
					// sits 1 pixel inside the top right corner of the centred content.
					int width = (int)(40 * (dockFill ? xRatio : 1));
					double height = (dockFill ? yRatio : 1) * 40;					
					mmCloseButton.setBounds(size.x + (screenWidth - size.x) / 2 - width - 1, (screenHeight - size.y) / 2 + 1, width, (int) height);
				}										
				
				// Centres the content, for example 800x600 on a 1920x1080 screen lands at (560,
				// 240).
				panel.setBounds((screenWidth - size.x) / 2, (screenHeight - size.y) / 2, size.x, size.y);

				browser.setBounds(0, 0, size.x, size.y);
				// Resizes the page element with id "swf" to match the panel and logs the value
				// execute returns.
				MySystem.out.println("scale: " + browser.execute("document.getElementById(\"swf\").width =" + String.valueOf(size.x) 
						+ "; document.getElementById(\"swf\").height =" + String.valueOf(size.y) + ";"));
				
			}
		});				
	}
	
	
	
	
	
	
	
	/**
	 * Ignored until startUI's thread has created the display. Otherwise it stores the new original
	 * size and goes back to the unfilled layout.
	 */
	public void setSwfSize(Point originalSize) {
		if (display == null)
			return;
		this.originalSize = originalSize;
		setSwfSize(false);
	}
	/**
	 * Minimizes the shell asynchronously on the UI thread.
	 */
	public void minimize(boolean isMM) {
		display.asyncExec(new Runnable() {			
			public void run() {
				shell.setMinimized(true);
			}
		});
	}
	
	/**
	 * Returns zeros until the UI thread has measured the screen.
	 */
	public Point getScreenSize() {
		return new Point(screenWidth, screenHeight);
	}
	
	
	/**
	 * Because syncExec waits for the runnable to finish, the returned queue already holds 1.
	 */
	public BlockingQueue<Integer> hidePanelSync() {
		final LinkedBlockingQueue<Integer> block = new LinkedBlockingQueue<Integer>();
		display.syncExec(new Runnable() {			
			public void run() {
				shell.setVisible(false);	
				isVisible = false;
				try {
					block.put(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return block;
	}
	
	
	
	public void execJavaScript(final String javaScript) {
		display.asyncExec(new Runnable() {			
			public void run() {				
				browser.execute("javascript:" + javaScript);
			}
		});
	}

	
	/**
	 * Builds a keypress event whose character code is that of the first character of key,
	 * dispatches it to the page body, and then shows an alert in the page.
	 */
	public void sendKeyToBrowser(final String key) {
		display.asyncExec(new Runnable() {			
			public void run() {
				String script = "javascript: var evt = document.createEvent('KeyboardEvent'); evt.initKeyEvent ('keypress', true, true, window," +
						"0, 0, 0, 0, 0, '<KEY>'.charCodeAt(0)); document.body.dispatchEvent(evt); alert('key sent')";
				script = script.replace("<KEY>", key);
				browser.execute(script);
			}
		});
	}
	
	
	
	/**
	 * Only a request to show does anything: it launches the firefox binary from a relative folder
	 * with its own profile and the URL as a single argument. If launching fails, a message box is
	 * shown.
	 */
	public void showWeblinkBrowser(Boolean visible, final String url) {
		if (webLink == null)
			return;
		
		if (visible) {
			try {
				String command = "firefox/firefox -profile firefox-profile -new-window -url " +  url;
				System.out.println(command);
				// the url is passed as a single argument
				Runtime.getRuntime().exec(new String[] { "firefox/firefox", "-profile", "firefox-profile", "-new-window", "-url", String.valueOf(url) });
			} catch (IOException e) {
				showMessageBox("Alert", "Please make sure firefox is insatlled.", SWT.OK);
			}
		}	
	}
	
	/**
	 * False before startUI has created the pane.
	 */
	public Boolean isWebLinkVisible() {
		if (webLink == null)
			return false;
		return webLink.getIsVisible();
	}
		
	
	public void setThemeColor(final RGB rgb) {
		if (webLink == null)
			return;
		display.asyncExec(new Runnable() {												
			public void run() {
				webLink.setThemeColor(rgb);
			}
		});		
	}
	
	
	public static void main(String[] args) {
	}
	
	
	
	/**
	 * The queue holds the value MessageBox.open returned, which is the id of the button the user
	 * pressed.
	 */
	public BlockingQueue<Integer> showMessageBox(final String title, final String msg, final int style) {
		final LinkedBlockingQueue<Integer> block = new LinkedBlockingQueue<Integer>();
		display.syncExec(new Runnable() {
			public void run() {
				MessageBox box = new MessageBox(shell, style);
				box.setText(title);
				box.setMessage(msg);
				try {
					block.put(box.open());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return block;
	}
		
	/**
	 * Reuses the running shell for a new page. It resets to the unfilled original size, shows the
	 * close button only for multimedia, hides the web link pane and shows the shell. The pane is
	 * hidden through the one-argument Control.setVisible, so WebLinkBrowser's own flag and URL are
	 * not changed.
	 */
	public void setWhiteboard(final String swUrl, final boolean isMM) {
		setSwfSize(isMM ? new Point(800, 600) : BookSettings.getSize());
		display.syncExec(new Runnable() {
			public void run() {
				System.out.println("ISMM: " + isMM);
				if (mmCloseButton != null) {
					mmCloseButton.setVisible(isMM);
				}				
				webLink.setVisible(false);
				browser.setUrl(swUrl);
				shell.setVisible(true);
				isVisible = true;
			}
		});		
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	public boolean getIsDisposed() {
		return isDisposed;
	}
	
	/**
	 * Returns null if the display is already gone. Otherwise it disposes the pane and the shell,
	 * which ends the event loop in startUI.
	 */
	public BlockingQueue<Integer> disposeShellSync() {
		if (display.isDisposed())
			return null;
		final LinkedBlockingQueue<Integer> block = new LinkedBlockingQueue<Integer>();
		display.syncExec(new Runnable() {
			public void run() {
				webLink.dispose();
				shell.dispose();
				try {
					block.put(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return block;
	}
	
	/**
	 * Uses asyncExec, so the queue may still be empty on return; callers must take() to wait for
	 * the answer.
	 */
	public BlockingQueue<Boolean> isShellVisible() {
		final LinkedBlockingQueue<Boolean> block = new LinkedBlockingQueue<Boolean>();
				
		display.asyncExec(new Runnable() {
			public void run() {
				try {
					block.put(shell.isVisible());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return block;					
	}
	
	public BlockingQueue<Integer> showAlert(String title, String message) {
		return showMessageBox(title, message, SWT.ICON_INFORMATION | SWT.OK);
	}
	

}

/*
 * Opens a window showing an embedded browser at the address Main builds from the given name; the
 * window is a fixed 800x600 in debug mode and full screen otherwise. The constructor runs the
 * event loop itself, so it returns only after the X button disposes the shell, and then disposes
 * the display.
 */
package alroria.swt.shells;

import alroria.Main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MutlimediaViewer {

	private final int width = 800;
	private final int height = 600;
	public MutlimediaViewer(String swName) {
		String swUrl = Main.getSwUrl(swName, true);
		
		Display display = new Display();
		
		final int screenWidth = Main.getIsDebug() ? width : display.getClientArea().width;
		final int screenHeight = Main.getIsDebug() ? height : display.getClientArea().height;		
		final Shell shell = new Shell(display);
		
		shell.setLayout(null);
		
		if (Main.getIsDebug()) {
			shell.setSize(width, height);			
		} else {
			shell.setFullScreen(true);
		}
		
		
		shell.setText("Acme Publishing - Mutlimedia Viewer");
		
		// Centres the 800x600 area on the screen. In debug mode the screen is the same size, so x
		// and y are 0; on a 1920x1080 client area x is 560 and y is 240.
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;		
		
		shell.open();
		
		Button closeButton = new Button(shell, SWT.NONE);
		closeButton.setFont(new Font(display, "", 18, SWT.NONE));
		closeButton.setText("X");
		// A 40-pixel square placed 1 pixel inside the top right corner of the centred area.
		closeButton.setBounds(x + width - (40 + 1), y + 1, 40, 40);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shell.dispose();
			}						
		});
		
		
		final Browser browser = new Browser(shell, SWT.MOZILLA);
		browser.setBounds(x, y, width, height);					
		browser.setUrl(swUrl);
						
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}		
		display.dispose();
	}
	
}

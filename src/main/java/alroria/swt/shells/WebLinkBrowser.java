/*
 * A bordered pane that floats over a parent composite, with a draggable title strip, close and
 * resize buttons, an address field with a GO button, and an embedded browser. Layout is absolute:
 * every set*Bounds helper derives its positions from the pane's current size, so the pane itself
 * must be sized first, which setBounds(boolean) does by running setPanelBounds before the rest.
 * Enter or GO loads the typed address through setVisible(true, url), which also puts the pane back
 * to its full size.
 */
package alroria.swt.shells;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WebLinkBrowser extends Composite {

	private Text navigation;
	private Button go;
	private Browser browser;
	private final int PAD = 10;
	private Composite panel;
	private Control title;
	private boolean isVisible = false;
	private final Button close;
	private final Button min;
	private final int BORDER_WIDTH = 3;
	private boolean minimized = false;

	public WebLinkBrowser(Composite panel) {
		super(panel, 1);
		this.panel = panel;
		setLayout(null);
		// The pane is sized before any children are created, so their bounds are computed from its
		// real size.
		setPanelBounds(false);
				
		close = new Button(this, SWT.NONE);
		setCloseBounds(false);
		
		min = new Button(this, SWT.NONE);
		setMinBounds(false);
		
		if (new File("images/close_btn.png").exists())
			close.setImage(new Image(getDisplay(), "images/close_btn.png"));
		if (new File("images/maximize_btn.png").exists())
			min.setImage(new Image(getDisplay(), "images/maximize_btn.png"));
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				if (close.getImage() != null)
					close.getImage().dispose();
				if (min.getImage() != null)
					min.getImage().dispose();
			}
		});
		
		
		close.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent arg0) {
				setVisible(false, "about:blank");
			}
			
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		
		// Each click flips between the full panel size and the smaller centred box; setVisible
		// goes back to the full size.
		min.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				minimized = !minimized;
				setBounds(minimized);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		
		navigation = new Text(this, SWT.BORDER);
		navigation.addKeyListener(new KeyListener() {			
			
			public void keyReleased(KeyEvent event) {
				if (event.keyCode == SWT.CR) {
					// Clears the current content before the typed address is loaded.
					browser.setText("");
					setVisible(true, navigation.getText());
				}
			}
			
			public void keyPressed(KeyEvent arg0) {
				
			}
		});
		
		go = new Button(this, SWT.NONE);
		go.setText("GO");
		
		title = new Composite(this, SWT.NONE);
		setTitleBounds(false);				
		
		go.addSelectionListener(new SelectionListener() {			
			public void widgetSelected(SelectionEvent arg0) {
				browser.setText("");
				setVisible(true, navigation.getText());				
			}			
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
				
		browser = new Browser(this, SWT.MOZILLA);
		browser.setUrl("about:blank");
		
		browser.addLocationListener(new LocationListener() {
			
			public void changing(LocationEvent arg0) {
			}
			
			public void changed(LocationEvent arg0) {
				
				
			}
		});
		setBrowserBounds(false);
		
		// A value of -1 means no drag is in progress; mouseDown records the press point inside the
		// title strip.
		final Point offset = new Point(-1, -1);
		
		title.addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent arg0) {
				offset.x = -1;
				offset.y = -1;
			}
			
			public void mouseDown(MouseEvent arg0) {
				offset.x = arg0.x;
				offset.y = arg0.y;
			}
			
			public void mouseDoubleClick(MouseEvent arg0) {
				
			}
		});
		title.addMouseMoveListener(new MouseMoveListener() {
			
			public void mouseMove(MouseEvent arg0) {
				if (offset.x != -1) {
						

					// Event coordinates are relative to the title strip, which moves with the
					// pane, so the difference from the press point is the distance to move.
					int x = getLocation().x + (arg0.x - offset.x);
					int y = getLocation().y + (arg0.y - offset.y);					
					// Keeps at least 50 pixels of the pane inside the parent horizontally and
					// keeps the top between 5 and 50 pixels above the parent's bottom edge. An
					// out-of-range axis keeps its old value while the other axis still moves.
					if (x < -1 * (getSize().x - 50)	|| x > panel.getSize().x - 50) x = getLocation().x;
					if (y < 5 || y > panel.getSize().y - 50) y = getLocation().y;
					
					setLocation(x, y);
					redraw();
					title.redraw();			
					close.redraw();
					min.redraw();
				}
			}
		});
		
		setThemeColor(new RGB(200, 200, 200));
	}

	
	/**
	 * For a pane 1004 wide, rightOfField is min(800, 803) = 800, the field is 1004 - 6 - 800 = 198
	 * wide, and GO starts at x 204. The browser sits below the 25-pixel title strip and is 58
	 * pixels shorter than the pane.
	 */
	private void setBrowserBounds(boolean isLarge) {
		int removeTitleHeight = 25;
		
		// The address field leaves 800 pixels on the right, or four fifths of a narrower window,
		// and the GO button starts at that point.
		int rightOfField = Math.min(800, getSize().x * 4 / 5);
		navigation.setBounds(BORDER_WIDTH, BORDER_WIDTH, getSize().x - BORDER_WIDTH * 2 - rightOfField, 25);
		go.setBounds(getSize().x - rightOfField, BORDER_WIDTH, 45, 25);
		browser.setBounds(BORDER_WIDTH, BORDER_WIDTH + removeTitleHeight, getSize().x - BORDER_WIDTH * 2, getSize().y - 30 - BORDER_WIDTH - removeTitleHeight);		
	}
	
	private void setTitleBounds(boolean isLarge) {
		title.setBounds(BORDER_WIDTH, BORDER_WIDTH, getSize().x - BORDER_WIDTH * 2, 25);
	}


	/**
	 * Sits one 20-pixel button to the left of the close button; both are 5 pixels in from the top
	 * and right edges.
	 */
	private void setMinBounds(boolean isLarge) {
		int btnSize = 20;
		min.setBounds(getSize().x - btnSize * 2 - (BORDER_WIDTH + 2), BORDER_WIDTH + 2, btnSize, btnSize);	
	}


	private void setCloseBounds(boolean isLarge) {
		int btnSize = 20;
		close.setBounds(getSize().x - btnSize - (BORDER_WIDTH + 2), BORDER_WIDTH + 2, btnSize, btnSize);
	}


	/**
	 * In a 1024x800 parent the full size is 1004x780 at (10, 10). The small box, built with
	 * integer division, is 10 * 50 = 500 by 7 * 50 = 350 and is placed at (334, 260).
	 */
	private void setPanelBounds(boolean isLarge) {
		if (isLarge) {
			int width = getMaxWidth() / 100 * 50;
			int height = getMaxHeight() / 100 * 50;
			setBounds(getMaxWidth() / 3, getMaxHeight() / 3, width, height);			
		} else {
			setBounds(PAD, PAD, getMaxWidth(), getMaxHeight());
		}
	}

	private int getMaxHeight() {
		return panel.getSize().y - PAD * 2;
	}


	private int getMaxWidth() {
		return panel.getSize().x - PAD * 2;
	}
	
	/**
	 * The order matters: the child helpers read the pane size that setPanelBounds has just set.
	 */
	private void setBounds(boolean isLarge) {
		setPanelBounds(isLarge);
		setTitleBounds(isLarge);
		setCloseBounds(isLarge);
		setMinBounds(isLarge);					
		setBrowserBounds(isLarge);		
	}


	
	/**
	 * Stores the flag, clears the minimized state and goes back to the full size; hiding also
	 * empties the address field. The URL is loaded whether the pane is being shown or hidden.
	 */
	public void setVisible(boolean isVisible, String url) {
		this.isVisible = isVisible;
		super.setVisible(isVisible);
		minimized = false;
		setBounds(false);
		setPanelBounds(false);
		if (!isVisible)
			navigation.setText("");
		browser.setUrl(url);
	}
	
	public boolean getIsVisible() {
		return isVisible;
	}
	
	/**
	 * Creates a new Color each time it is called and applies it to the title strip and both
	 * buttons.
	 */
	public void setThemeColor(RGB rgb) {
		Color color = new Color(getDisplay(), rgb);
		title.setBackground(color);
		min.setBackground(color);
		close.setBackground(color);
	}

	/**
	 * Standalone demo that shows the pane in a 1024x800 shell until that shell is closed.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setBounds(0, 0, 1024, 800);
		shell.setLayout(null);
		shell.open();
		new WebLinkBrowser(shell).setVisible(true, "http://www.google.com");
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

}

/*
 * A modal-style dialog for positioning and sizing the label's background image, working on a
 * `Rectangle` copy in `bounds` and pushing every change back with `backgroundItem.setBounds` and
 * `labelDesignerPanel.showBackground`. Arrow buttons nudge the image one pixel per step, repeating
 * from a `java.util.Timer` while held. The size spinner changes the width and derives the height
 * from `ratio`, so the aspect ratio holds. The grid check snaps the image to the grid and can
 * restore the saved size. Loading runs a file chooser on the event thread and replaces the image,
 * bounds and ratio.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;

public class BackgroundDialog extends JDialog
{
	private LabelDesignerPanel      labelDesignerPanel  = null;
	private JCheckBox               showBackgroundCheck = null;
	private JCheckBox               setToGridSizeCheck = null;
	private JSpinner                backgroundSizeSpinner = null;
	private BackgroundItem          backgroundItem      = null;
	private JPanel                  movePanel           = null;
	private JToolBar                northPanel          = null;
	/**
	 * Working copy of the item's bounds; every edit changes this rectangle and then passes it to
	 * `setBounds`, because `getBounds` hands back a separate `Rectangle`.
	 */
	private Rectangle               bounds              = null;
	/**
	 * Width divided by height of the image, or -1 while no background exists, which makes the
	 * spinner listener ignore changes.
	 */
	private double                  ratio               = -1;
	/**
	 * Set only when an image is loaded here and, at that point, the same object as `bounds`;
	 * unchecking grid size restores onto it.
	 */
	private Rectangle               originalBounds	    = null;
	/**
	 * Created here so that a mouse release arriving before any press still has a timer to cancel.
	 */
	private Timer timer = null;
	/**
	 * Width and height saved before snapping to the grid (or taken from a loaded image), used to
	 * restore the size when the grid check is cleared.
	 */
	private double width = 0;
	private double height = 0;
	
	/**
	 * Timer task that repeatedly moves the background up while the button is held.
	 */
	private class MoveBackgroundNorthTask extends TimerTask
	{
		public void run()
		{
			moveBackgroundNorth();
		}
	}

	/**
	 * Timer task that repeatedly moves the background down while the button is held.
	 */
	private class MoveBackgroundSouthTask extends TimerTask
	{
		public void run()
		{
			moveBackgroundSouth();
		}
	}

	/**
	 * Timer task that repeatedly moves the background right while the button is held.
	 */
	private class MoveBackgroundEastTask extends TimerTask
	{
		public void run()
		{
			moveBackgroundEast();
		}
	}

	/**
	 * Timer task that repeatedly moves the background left while the button is held.
	 */
	private class MoveBackgroundWestTask extends TimerTask
	{
		public void run()
		{
			moveBackgroundWest();
		}
	}

	/**
	 * Constructor
	 */
	BackgroundDialog(LabelDesignerPanel labelDesignerPanel)
	{
        super(GaldaFen.getMainFrame());

        this.labelDesignerPanel = labelDesignerPanel;
        // May be null when the panel has no background yet; most handlers test for that.
        this.backgroundItem = labelDesignerPanel.getBackgroundItem();
        
		timer = new Timer();
		
		if(backgroundItem != null)
		{
			backgroundItem.setSelected(true);
	        labelDesignerPanel.setBackgroundSelected(true);
			bounds = backgroundItem.getBounds();
	        // For a 300 x 200 image this gives 1.5, later used to derive height from a new width.
	        ratio = (double) bounds.width / bounds.height;
		}

        setTitle("Maintain Background");

        setResizable(false);
        
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setContentPane(contentPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        contentPanel.add(getNorthPanel(), BorderLayout.NORTH);
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(new JLabel("<HTML> Use the arrow buttons<br>to position <br>the background<br> on the label</HTML>"), BorderLayout.WEST);
      	centerPanel.add(getMovePanel(), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new ButtonAreaLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JButton loadButton = new JButton("Load Background");
        loadButton.setMnemonic('l');
        loadButton.addActionListener(
        		new ActionListener()
        		{
        			public void actionPerformed(ActionEvent event)
        			{
        				loadButtonActionPerformed(event);
        			}        	
        		}
        		);
        buttonPanel.add(loadButton);

        JButton okButton = new JButton("Ok");
        okButton.setMnemonic('o');
        okButton.addActionListener(
        		new ActionListener()
        		{
        			public void actionPerformed(ActionEvent event)
        			{
        				okButtonActionPerformed(event);
        			}        	
        		}
        		);
        buttonPanel.add(okButton);
        
        JButton cancelButton  = new JButton("Cancel");
        cancelButton.setMnemonic('c');
		cancelButton.addActionListener(
				new ActionListener()
        		{
					public void actionPerformed(ActionEvent event)
					{
						cancelButtonActionPerformed(event);
					}        	
        		}
        		);
        buttonPanel.add(cancelButton);

        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        // The toolbar, move panel and spinner must exist before `pack` so their preferred sizes
        // are measured.
        pack();
        setLocationRelativeTo(GaldaFen.getMainFrame());
   }
	
	/**
	 * Get the north panel.
	 * 
	 * @return The north panel.
	 */
    private JToolBar getNorthPanel()
    {
    	if(northPanel == null)
    	{
    		northPanel = new JToolBar();
    		northPanel.setFloatable(false);
    		northPanel.setLayout(new FlowLayout());
    		// Order matters: the grid check's listener reads `showBackgroundCheck` and
    		// `backgroundSizeSpinner`, which are both created in this toolbar build before the
    		// dialog can be shown.
    		northPanel.add(getShowBackgroundCheck());
    		northPanel.add(getSetToGridSizeCheck());
    	    northPanel.add(new JSeparator(JSeparator.VERTICAL));
    		northPanel.add(new JLabel("Adjust Background Size"));
    		northPanel.add(getBackgroundSizeSpinner());
    	}
    	
    	return northPanel;
    }
	
	/**
	 * Get the show background check.
	 * 
	 * @return The show background check.
	 */
    private JCheckBox getShowBackgroundCheck()
    {
    	if(showBackgroundCheck == null)
    	{
    		showBackgroundCheck = new JCheckBox("Show Background");
    		showBackgroundCheck.setOpaque(false);
    		showBackgroundCheck.setSelected(true);
    		showBackgroundCheck.addActionListener(
    				new ActionListener()
    				{
    					public void actionPerformed(ActionEvent event)
    					{
    						// Redraws with the background shown or hidden according to the check.
    						labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
    					}
    					
    				}
    		);
    	}
    	
    	return showBackgroundCheck;
    }
    
	/**
	 * Get the set to grid size check.
	 * 
	 * @return The set to grid size check.
	 */
    private JCheckBox getSetToGridSizeCheck()
    {
    	if(setToGridSizeCheck == null)
    	{
    		setToGridSizeCheck = new JCheckBox("Set to Grid Size");
    		setToGridSizeCheck.setOpaque(false);
    		setToGridSizeCheck.setSelected(false);
    		setToGridSizeCheck.addActionListener
    		(
    				new ActionListener()
    				{
    					public void actionPerformed(ActionEvent event)
    					{
    						// Redraws first, then applies the snap or the restore.
    						labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
    						
    						if(backgroundItem != null && setToGridSizeCheck.isSelected())
    						{
    							bounds = labelDesignerPanel.getBackgroundItem().getBounds();

    							// Keeps the pre-snap size so clearing the check can put it back.
    							width = bounds.getWidth();
    							height = bounds.getHeight();
    							
    							// The panel resizes the background item itself; the result is read
    							// back from the item.
    							labelDesignerPanel.setImageToGridLineBounds();

    							Rectangle snapped = labelDesignerPanel.getBackgroundItem().getBounds();

    							// Setting the spinner fires its listener, which rewrites the old
    							// `bounds` from the width and `ratio`; the next two lines then
    							// replace that with the exact snapped rectangle, so they must stay
    							// after this call.
    							backgroundSizeSpinner.setValue(snapped.width);

    							bounds = snapped;
    							backgroundItem.setBounds(bounds);

    							labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
    						}
    						else if(backgroundItem != null && setToGridSizeCheck.isSelected() == false && originalBounds != null)
    						{
								originalBounds.width = (int) width;
								originalBounds.height = (int) height;

								bounds = originalBounds;
								backgroundItem.setBounds(originalBounds);

    							labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());

    							// Setting the spinner last fires its listener on `originalBounds`,
    							// which recomputes the height from the width and `ratio`.
    							backgroundSizeSpinner.setValue((int) width);
    						}
    					}
    				}
    		);
    	}
    	
    	return setToGridSizeCheck;
    }
    
	/**
	 * Get the background size spinner.
	 * 
	 * @return The background size spinner.
	 */
    private JSpinner getBackgroundSizeSpinner()
    {
    	if(backgroundSizeSpinner == null)
    	{
    		backgroundSizeSpinner = new JSpinner();
    		// Keeps the width between 1 and 1000 pixels in steps of 1; it starts at 1.
    		backgroundSizeSpinner.setModel(new SpinnerNumberModel(1, 1, 1000, 1));
    		backgroundSizeSpinner.setValue(Integer.valueOf(bounds != null ? bounds.width : 1));  		
    		backgroundSizeSpinner.setPreferredSize(new Dimension(40, 16));
    		backgroundSizeSpinner.addChangeListener
    				(
    						new ChangeListener()
    						{
								public void stateChanged(ChangeEvent event)
								{
			            			if(ratio != -1 && backgroundItem != null)
			            			{
				            			// A null value is turned into 0 before conversion; the
				            			// width is then taken from the spinner.
				            			bounds.width = SQLUtils.fieldToInt(backgroundSizeSpinner.getValue() == null ? Integer.valueOf(0) : backgroundSizeSpinner.getValue());	
				            			// The height follows the width with rounding to the
				            			// nearest pixel: with `ratio` 1.5 and width 150, 150 / 1.5
				            			// + 0.5 = 100.5, which truncates to 100.
				            			bounds.height = (int) (bounds.width / ratio + 0.5);
				            			
					            		backgroundItem.setBounds(bounds);
					            		
					            		labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
			            			}
								}
    						}
    				);
    	}
    	
    	return backgroundSizeSpinner;
    }
    
	/**
	 * Get the move panel.
	 * 
	 * @return The move panel.
	 */
    private JPanel getMovePanel()
    {
    	if(movePanel == null)
    	{
    		movePanel = new JPanel();
    		// Buttons sit in a 3 x 3 grid with the centre cell empty: up at (1,0), left at (0,1),
    		// right at (2,1) and down at (1,2).
    		movePanel.setLayout(new GridBagLayout());
    		
    		GridBagConstraints constraints = null;
    		    		
    		constraints = new GridBagConstraints();
    		constraints.gridx = 1;
    		constraints.gridy = 0;
    		
    		JButton up = new JButton();
    		// Resolved relative to this class's package on the classpath.
    		URL imageURL = getClass().getResource("images/up.png");
    		up.setIcon(new ImageIcon(imageURL));
    		up.setMnemonic('o');
    		
    		up.addMouseListener
    		(
    				new MouseListener()
    				{
    					public void mouseReleased(MouseEvent event)
    					{
    						// Stops the repeat started by the press.
    						timer.cancel();
    					}
    					
    					public void mousePressed(MouseEvent event)
    					{
    						// One step happens at once, so a short click moves exactly one pixel.
    						moveBackgroundNorth();
    						
    						// A new `Timer` is made on each press because a cancelled
    						// `java.util.Timer` cannot schedule again.
    						timer = new Timer();
							MoveBackgroundNorthTask task = new MoveBackgroundNorthTask();
							// After a 200 ms delay the step repeats every 20 ms until release,
							// about 50 pixels a second.
							timer.schedule(task, 200, 20);
    					}
    					
        		        public void mouseExited(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseEntered(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseClicked(MouseEvent event) 
        		        {
        		        }
    				}
    		);

    		movePanel.add(up, constraints);

    		constraints = new GridBagConstraints();
    		constraints.gridx = 1;
    		constraints.gridy = 2;
    		
    		JButton down = new JButton();
    		imageURL = getClass().getResource("images/down.png");
    		down.setIcon(new ImageIcon(imageURL));
    		down.setMnemonic('o');
    		
    		down.addMouseListener
    		(
    				new MouseListener()
    				{
    					public void mouseReleased(MouseEvent event)
    					{
    						timer.cancel();
    					}
    					
    					public void mousePressed(MouseEvent event)
    					{
    						// Same press-and-hold scheme as the up button, moving down.
    						moveBackgroundSouth();
    						
    						timer = new Timer();
							MoveBackgroundSouthTask task = new MoveBackgroundSouthTask();
							timer.schedule(task, 200, 20);
    					}
    					
        		        public void mouseExited(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseEntered(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseClicked(MouseEvent event) 
        		        {
        		        }
    				}
    		);

    		movePanel.add(down, constraints);

    		constraints = new GridBagConstraints();
    		constraints.gridx = 2;
    		constraints.gridy = 1;
    		
    		JButton right = new JButton();
    		imageURL = getClass().getResource("images/right.png");
    		right.setIcon(new ImageIcon(imageURL));
    		right.setMnemonic('o');
    		
    		right.addMouseListener
    		(
    				new MouseListener()
    				{
    					public void mouseReleased(MouseEvent event)
    					{
    						timer.cancel();
    					}
    					
    					public void mousePressed(MouseEvent event)
    					{
    						// Same press-and-hold scheme, moving right.
    						moveBackgroundEast();
    						
    						timer = new Timer();
							MoveBackgroundEastTask task = new MoveBackgroundEastTask();
							timer.schedule(task, 200, 20);
    					}
    					
        		        public void mouseExited(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseEntered(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseClicked(MouseEvent event) 
        		        {
        		        }
    				}
    		);

    		movePanel.add(right, constraints);

    		constraints = new GridBagConstraints();
    		constraints.gridx = 0;
    		constraints.gridy = 1;
    		
    		JButton left = new JButton();
    		imageURL = getClass().getResource("images/left.png");
    		left.setIcon(new ImageIcon(imageURL));
    		left.setMnemonic('o');
    		
    		left.addMouseListener
    		(
    				new MouseListener()
    				{
    					public void mouseReleased(MouseEvent event)
    					{
    						timer.cancel();
    					}
    					
    					public void mousePressed(MouseEvent event)
    					{
    						// Same press-and-hold scheme, moving left.
    						moveBackgroundWest();
    						
    						timer = new Timer();
							MoveBackgroundWestTask task = new MoveBackgroundWestTask();
							timer.schedule(task, 200, 20);
    					}
    					
        		        public void mouseExited(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseEntered(MouseEvent event) 
        		        {
        		        } 
        		        
        		        public void mouseClicked(MouseEvent event) 
        		        {
        		        }
    				}
    		);

    		movePanel.add(left, constraints);
     	}
    	
    	return movePanel;
    }
    
    /**
     * Moves the background up one pixel; in screen coordinates a smaller y is higher. Does nothing
     * while no background exists.
     */
    private void moveBackgroundNorth()
    {
		if(bounds != null)
		{
			bounds.y--;
    		backgroundItem.setBounds(bounds);
    		labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
		}
    }
    
    /**
     * Moves the background down one pixel by raising y.
     */
    private void moveBackgroundSouth()
    {
		if(bounds != null)
		{
			bounds.y++;
    		backgroundItem.setBounds(bounds);
    		labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
		}
    }
    
    /**
     * Moves the background right one pixel by raising x.
     */
    private void moveBackgroundEast()
    {
		if(bounds != null)
		{
			bounds.x++;
    		backgroundItem.setBounds(bounds);
    		labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
		}
    }

    /**
     * Moves the background left one pixel by lowering x.
     */
    private void moveBackgroundWest()
    {
		if(bounds != null)
		{
			bounds.x--;
    		backgroundItem.setBounds(bounds);
    		labelDesignerPanel.showBackground(showBackgroundCheck.isSelected());
		}
    }
    
	/**
	 * Handle the load button action.
	 * 
	 * @param event A reference to the <CODE>JButton's</CODE> event. 
	 */
    protected void loadButtonActionPerformed(ActionEvent event)
	{
    	// Shows an indeterminate, non-interruptible progress dialog whose work is only to queue
    	// the file chooser.
    	new ProgressDialog
		(
			new ProgressWorker()
			{
	   			public String getDescription()
				{
					return "Please Wait Loading";
				}

				public boolean isIndeterminate()
				{
					return true;
				}
				
				public boolean isInteruptable()
				{
					return false;
				}
				
				public void run()
				{
					chooser();
				}        		
			}
		).doWork();
	}

    /**
     * Opens an image chooser and, if a readable image is picked, makes it the background at its
     * natural size, resetting `bounds`, `originalBounds`, `ratio`, the spinner and the saved width
     * and height.
     */
    public void chooser()
    {
		// Puts the chooser and all Swing updates on the event thread.
		EventQueue.invokeLater
		(
			new Runnable() 
			{
				public void run()
				{
					final String[] formatNames = unique(ImageIO.getReaderFormatNames());
					              
					JFileChooser chooser = new JFileChooser();
					
					// Only the image filter below is offered.
					chooser.setAcceptAllFileFilterUsed(false);
										
				    chooser.setFileFilter
				    ( 
				    		new FileFilter() 
				    		{
				    			public boolean accept(File file) 
				    			{
				    				// Directories pass so the user can browse into them.
				    				if(file.isDirectory())
				    				{
				    					return true;
				    				}
				    				
				    				for(String formatName : formatNames) 
				    				{
				    					// A file passes when its lower-cased name ends with one of
				    					// the reader format names, so both "Photo.PNG" and
				    					// "photo.png" pass for "png".
				    					if (file.getName().toLowerCase().endsWith(formatName))
				    					{
				    						return true;
				    					}
				    		        }
				    				
				    				return false;
				            	}

				    			public String getDescription() 
				    			{
				                    String description = "";
				                    
				                	for(String formatName : formatNames) 
				    				{
				                		// Builds the filter label from every format name, each
				                		// with a leading space.
				                		description += " " + formatName;
				    		        }

				                	return description;
				                }
				           }
				      );
				                
					// Returns without change when the chooser is cancelled or nothing is chosen.
					if(chooser.showOpenDialog(GaldaFen.getMainFrame()) == JFileChooser.CANCEL_OPTION ||
						chooser.getSelectedFile() == null)
					{
						return;
					}
					
					String filename = chooser.getSelectedFile().getAbsolutePath();
					try
					{
						// `ImageIO.read` gives null when no installed reader handles the file,
						// which is reported below as a load failure.
						BufferedImage backgroundImage = ImageIO.read(new File(filename));
						if(backgroundImage == null)
						{
							Application.showError(BackgroundDialog.this, "Failed to load the image.");
						}
						else
						{
							// The new rectangle sits at 0,0 with the image's own size.
							bounds = new Rectangle();
							bounds.height = backgroundImage.getHeight();
							bounds.width = backgroundImage.getWidth();
							
							// Both fields now refer to one rectangle, so later spinner edits also
							// change `originalBounds`.
							originalBounds = bounds;
			                
							ratio = (double) bounds.width / bounds.height;
			                
							labelDesignerPanel.setBackgroundImage(backgroundImage);
						
							// The item is read from the panel again after the image is set, then
							// given the image's size.
							backgroundItem = labelDesignerPanel.getBackgroundItem();
							backgroundItem.setBounds(bounds);
			                
							backgroundSizeSpinner.setValue(bounds.width);
			                
			                labelDesignerPanel.setBackgroundSelected(true);
			                
			                backgroundSizeSpinner.setValue(originalBounds.width);
			                
			    			width = originalBounds.getWidth();
			    			// Saved so that clearing the grid check restores the loaded image's
			    			// size.
			    			height = originalBounds.getHeight();			                
		                }
					}
					catch(IOException exception)
					{
						Application.showValidationError(exception.getMessage());
					}
				}
			}
		);
    }
    
    /**
     * Lower-cases each string and drops duplicates: {"JPG", "jpg", "png"} becomes {"jpg", "png"}.
     * Order is not kept, and an empty array gives an empty array.
     */
    public static String[] unique(final String[] strings)
    {
        final Set<String> resultSet = new HashSet<String>();
        for (int i = 0; i < strings.length; i++)
        {
            resultSet.add(strings[i].toLowerCase());
        }
        return resultSet.toArray(new String[0]);
    }

    /**
	 * Handle the  cancel button action.
	 * 
	 * @param event A reference to the <CODE>JButton's</CODE> event. 
	 */
    protected void cancelButtonActionPerformed(ActionEvent event)
	{
		// Clears the selection and closes; moves and size changes already made stay on the item.
		if(backgroundItem != null)
		{
			backgroundItem.setSelected(false);
		}

        labelDesignerPanel.setBackgroundSelected(false);
        
        dispose();
	}

    /**
	 * Handle the  ok button action.
	 * 
	 * @param event A reference to the <CODE>JButton's</CODE> event. 
	 */
    protected void okButtonActionPerformed(ActionEvent event)
	{
    	// Without a background the dialog stays open and explains how to continue.
    	if(backgroundItem == null)
    	{
    		Application.showValidationError
    		(
    				"A background has <b>not</b> been loaded:-<br><br> <b><i>Try</i></b> <u>L</u>oad Background <b><i>or</b></i> <u>C</u>ancel "
    		);
    		return;
    	}
    	
    	// Deselects the background in both the item and the panel before closing.
    	backgroundItem.setSelected(false);

        labelDesignerPanel.setBackgroundSelected(false);
        
        dispose();
	}
}

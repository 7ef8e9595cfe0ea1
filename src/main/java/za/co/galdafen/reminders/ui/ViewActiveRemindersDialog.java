package za.co.galdafen.reminders.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * This dialog will display all UNCOMPLETED reminders for the current practice.
 * Their contact details can be updated (the information gathered when a
 * message has been published).
 * 
 *
 */
public class ViewActiveRemindersDialog extends JDialog {

    private JPanel mainPanel;
    private JPanel buttonPanel;
    private TitledPanel messagesPanel;
    private ButtonGroup buttonGroup;
    private JRadioButton noContact;
    private JRadioButton patientPhoned;
    private JRadioButton patientCameIn;
    private JRadioButton patientOther;
    private JRadioButton practicePhoned;
    private JRadioButton practiceMailed;
    private JRadioButton practiceFaxed;

    private JTextArea messageText;
    private JTextArea noteText;

    /**
     * Only the OK button clears this flag; closing the window or pressing Cancel leaves it true.
     */
    private boolean cancelled = true;	// unless user clicks on the OK button.

    private JXTable table;
    private RemindersTableModel tableModel;
    private final static String CHOOSE_ROW_ACTION = "chooseRow";
    private Reminder reminder;
    
	/**
	 * Preferred widths for columns 0 to 6, in pixels. The model must have at least seven columns,
	 * or setColumnWidth fails.
	 */
	private final static int[] colWidths = {130, 40, 45, 15, 15, 290, 35};	// Default column widths.

    public ViewActiveRemindersDialog(JFrame owner) {
        super(owner, "Active Reminders", true);
        initialize();
        pack();
        setLocationRelativeTo(owner);
        refresh();
    }

    private void initialize() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        setContentPane(getMainPanel());
    }

    private void refresh() {
    }

    private void okButtonActionPerformed() {
        cancelled = false;
        dispose();
    }

    private void cancelButtonActionPerformed() {
        dispose();
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new VerticalLayout());
            mainPanel.setBorder(new EmptyBorder(3, 5, 3, 5));
            mainPanel.add(getRadioButtons());
            mainPanel.add(getRemindersPanel());
            mainPanel.add(getMessagesPanel());
            mainPanel.add(getButtonPanel());
        }
        return mainPanel;
    }
    
    private JScrollPane getRemindersPanel() {
		try {
			// A cache failure is only logged and the table starts empty, as noActiveReminders
			// treats a failed lookup as having nothing to show.
			table = new JXTable(tableModel = new RemindersTableModel(Reminder.getActiveRemindersForPractice()));
		} catch (CacheException ce) {
			LogUtils.logException(ce);
			table = new JXTable(tableModel = new RemindersTableModel(new Reminder[0]));
		}
		table.setPreferredScrollableViewportSize(new Dimension(600, 80));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);

		table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {	
			public void actionPerformed(ActionEvent ae) {
				reminderChosen();
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// Any click, including a single one, loads the clicked reminder into the details
				// area.
				if(event.getClickCount() > 0) {
					reminderChosen();			
				}
			}
		});
			
		for(int i = 0; i < colWidths.length; i++) {
			setColumnWidth(i, colWidths[i]);
		}

		DefaultTableCellRenderer cbRenderer = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(
					JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) 
			{
				setHorizontalAlignment(SwingConstants.CENTER);
				return super.getTableCellRendererComponent(table, value, 
						isSelected, hasFocus, row, column);
			}
		};
		
		table.getColumnModel().getColumn(2).setCellRenderer(cbRenderer);
		table.getColumnModel().getColumn(3).setCellRenderer(cbRenderer);
		
		JScrollPane pane = new JScrollPane(table);
		pane.setViewportView(table);
		pane.setPreferredSize(new Dimension(700, 220));
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		return pane;
    }
    
	private void setColumnWidth(int colNo, int width) {
		table.getColumnModel().getColumn(colNo).setPreferredWidth(width);
	}
    
	private void reminderChosen() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow > -1) {
            // Converts the view row to a model row, because JXTable can sort or filter the rows
            // shown.
            reminder = tableModel.getReminderAt(table.convertRowIndexToModel(selectedRow));
            if(reminder == null) {
            	return;
            }
            String interval = "";
            String repeats = "";
            String smsText = "";
            String emailText = "";
            if(reminder.isSMS()) {
            	smsText = " SMS " ;
            }
            if(reminder.isEmail()) {
            	emailText = " Email ";
            }            
            if(reminder.getMaxRepeats() > 0) {
            	repeats = "    Repeats " + reminder.getMaxRepeats();
            }
            
            if(reminder.getInterval() > 0) {
            	interval = "Interval " + reminder.getInterval();
            }
            
            // Assumes every active reminder has a patient; a reminder with a null patient would
            // throw here.
            String RemType = reminder.getPatient().getDisplayName()+ "       " + smsText + emailText 
            		+ "  " + reminder.getSendDate() + "   " + interval + repeats;
            
            messagesPanel.setTitle(RemType);
            messagesPanel.repaint();
            
            // The contact buttons start disabled and are enabled only once a reminder is chosen,
            // so a contact type always has a target.
            patientPhoned.setEnabled(true);
            patientCameIn.setEnabled(true);
            patientOther.setEnabled(true);
            practicePhoned.setEnabled(true);
            practiceMailed.setEnabled(true);
            practiceFaxed.setEnabled(true);
            noContact.setEnabled(true);
            
            patientPhoned.setSelected(false);
            patientCameIn.setSelected(false);
            patientOther.setSelected(false);
            practicePhoned.setSelected(false);
            practiceMailed.setSelected(false);
            practiceFaxed.setSelected(false);
            // No Contact is the default; codes 1 to 6 select the matching button, and any other
            // code leaves No Contact selected.
            noContact.setSelected(true);
                        
            if (reminder.getContactType() > 0) {
            	if (reminder.getContactType() == Reminder.CONTACT_TYPE_PATIENT_PHONED ) {
            		patientPhoned.setSelected(true);
            	} else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PATIENT_CAME_IN) {
               		patientCameIn.setSelected(true);
            	} else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PATIENT_OTHER) {
            		patientOther.setSelected(true);
            	} else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PRACTICE_PHONED) {
            		practicePhoned.setSelected(true);
            	} else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PRACTICE_MAILED) {
            		practiceMailed.setSelected(true);
            	} else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PRACTICE_FAXED) {
             		practiceFaxed.setSelected(true);
            	}
            }
            
            messageText.setText(reminder.getMessage());
            noteText.setText(reminder.getNote());      
        }	
    }

    private JPanel getMessagesPanel() {
        if (messagesPanel == null) {
            messagesPanel = new TitledPanel();
            messagesPanel.setLayout(new VerticalLayout());
            messageText = new JTextArea();
            messageText.setEditable(false);
            messageText.setLineWrap(true);
            messageText.setWrapStyleWord(true);
            JScrollPane pane = new JScrollPane(messageText);
            pane.setPreferredSize(new Dimension(560, 40));
            pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            pane.setBorder(MesBorders.getStandardBorder());
            messagesPanel.add(pane);
            noteText = new JTextArea();
            noteText.setEditable(false);
            JScrollPane pane1 = new JScrollPane(noteText);
            pane1.setPreferredSize(new Dimension(560, 80));
            pane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            pane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            pane1.setBorder(MesBorders.getStandardBorder());
            messagesPanel.add(pane1);
      }
        return messagesPanel;
    }

    private JPanel getRadioButtons() {
        JPanel rbPanel = new JPanel();
        rbPanel.setLayout(new FlowLayout());
        noContact = new JRadioButton("No Contact");
        noContact.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });
        patientPhoned = new JRadioButton("Phoned");
        patientPhoned.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });
        patientCameIn = new JRadioButton("Came In");
        patientCameIn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });
        patientOther = new JRadioButton("Other");
        patientOther.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });
        practicePhoned = new JRadioButton("Phoned");
        practicePhoned.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });
        practiceMailed = new JRadioButton("Mailed");
        practiceMailed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });
        practiceFaxed = new JRadioButton("Faxed");
        practiceFaxed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                contactActionPerformed(ae);
            }
        });

        patientPhoned.setEnabled(false);
        patientCameIn.setEnabled(false);
        patientOther.setEnabled(false);
        practicePhoned.setEnabled(false);
        practiceMailed.setEnabled(false);
        practiceFaxed.setEnabled(false);
        noContact.setEnabled(false);

        buttonGroup = new ButtonGroup();
        buttonGroup.add(noContact);
        buttonGroup.add(patientPhoned);
        buttonGroup.add(patientCameIn);
        buttonGroup.add(patientOther);
        buttonGroup.add(practicePhoned);
        buttonGroup.add(practiceMailed);
        buttonGroup.add(practiceFaxed);
        rbPanel.add(noContact);
        rbPanel.add(new FieldLabel("Patient:"));
        rbPanel.add(patientPhoned);
        rbPanel.add(patientCameIn);
        rbPanel.add(patientOther);
        rbPanel.add(new FieldLabel("Practice:"));
        rbPanel.add(practicePhoned);
        rbPanel.add(practiceMailed);
        rbPanel.add(practiceFaxed);
        return rbPanel;
    }

	/**
	 * Maps the selected button to a contact code: 0 for no contact, 1 to 3 for patient phoned,
	 * came in or other, and 4 to 6 for practice phoned, mailed or faxed. These codes must match
	 * those read back in reminderChosen. The change is made only in memory on the chosen reminder
	 * until updateReminders writes it.
	 */
	private void contactActionPerformed(ActionEvent ae)
	{
		int contactType = Reminder.CONTACT_TYPE_NO_CONTACT;

		if (noContact.isSelected()) {
			contactType = Reminder.CONTACT_TYPE_NO_CONTACT;
        } else if (patientPhoned.isSelected()) {
        	contactType = Reminder.CONTACT_TYPE_PATIENT_PHONED;
        } else if (patientCameIn.isSelected()) {
        	contactType = Reminder.CONTACT_TYPE_PATIENT_CAME_IN;
        } else if (patientOther.isSelected()) {
        	contactType = Reminder.CONTACT_TYPE_PATIENT_OTHER;
        } else if (practicePhoned.isSelected()) {
        	contactType = Reminder.CONTACT_TYPE_PRACTICE_PHONED;
        } else if (practiceMailed.isSelected()) {
        	contactType = Reminder.CONTACT_TYPE_PRACTICE_MAILED;
        } else if (practiceFaxed.isSelected()) {
        	contactType = Reminder.CONTACT_TYPE_PRACTICE_FAXED;        	        	  
        }

		if(reminder != null) {
			reminder.setContactType(contactType);
		}
	}
    
    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());
            JButton okButton = new JButton("Ok");
            okButton.setMnemonic('o');
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    okButtonActionPerformed();
                }
            });
            buttonPanel.add(okButton);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic('c');
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    cancelButtonActionPerformed();
                }
            });
            buttonPanel.add(cancelButton);
        }
        return buttonPanel;
    }

	/**
	 * Returns true on a cache failure as well as on an empty list, so a failed lookup is treated
	 * as having nothing to show.
	 */
	public boolean noActiveReminders() {
		Reminder[] reminders = null;
		
		try {
			reminders = Reminder.getActiveRemindersForPractice();
			
			if (reminders.length <= 0) {
				return true;
			} else {
				return false;
			}
			
		} catch (CacheException ce) {
			LogUtils.logException(ce);
		}
		return true;
	}

	/**
	 * Writes every row, changed or not. The first validation or I/O error stops the loop, so the
	 * rows after it are not written.
	 */
	public void updateReminders() {
		try {
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				tableModel.getReminderAt(i).write();
			}
		} catch (ValidationException ve) {
			GaldaFen.showValidationError(ve.getMessage());
		} catch (IOException ioe) {
			GaldaFen.showException(ioe);
		}
	}
	
	public boolean cancelled() {
		return cancelled;
	}

}

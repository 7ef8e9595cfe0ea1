package za.co.galdafen.variables;

import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.IntegerTextField;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.pelvito.imeta.IMetaNode;

/**
 * Checks whether the specified metadata path
 * is indexed or whether it should be, if it is a list.
 */
public class ArrayIndexResolver {
  /**
   * The lists below run parallel to the path elements, with one slot per element. A slot holds
   * null where that element is not a list.
   */
  protected IMetaNode rootMetaNode;
  protected String metaPath;
  protected String indexedPath;

  class ResolverDialog extends JDialog {
    protected JButton cancelButton;
    protected JButton acceptButton;
    protected ArrayList<JTextField> indexFields;
    protected JPanel validationPanel;
    protected ArrayList<IMetaNode> arrays;
    /**
     * This stays null unless Accept passes validation, which is how a cancelled dialog is
     * detected.
     */
    protected ArrayList<Long> indexes = null;

    private ResolverDialog(ArrayList<IMetaNode> arrays) {
      // The dialog is modal, so setVisible(true) blocks until it is disposed.
      super(GaldaFen.getMainFrame(), true);

      this.arrays = arrays;

      setTitle(Strings.getString("ArrayIndexResolverDialog.IndexesRequired"));
      setResizable(false);

      JPanel mainPanel = new JPanel();
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      mainPanel.setLayout(new GridBagLayout());
      this.setContentPane(mainPanel);

      Insets indexEntryInsets = new Insets(0, 5, 2, 0);

      // Only non-null list nodes are counted here. The count picks the singular or plural wording
      // of the prompt.
      int arrayCount = 0;

      JPanel pnlArrays = new JPanel(new GridBagLayout());
      pnlArrays.setBorder(BorderFactory.createEmptyBorder(5, 0, 15, 0));

      indexFields = new ArrayList<JTextField>();

      // Horizontal Fill
      pnlArrays.add(new JLabel(), new GridBagConstraints(0, // gridx
                                                          0, // gridy
                                                          1, // gridwidth
                                                          arrays.size(), // gridheight
                                                          1.0, // weightx
                                                          0.0, // weighty
                                                          GridBagConstraints.CENTER, // anchor
                                                          GridBagConstraints.HORIZONTAL, // fill
                                                          new Insets(0, 0, 0, 0), // insets
                                                          3, // ipadx
                                                          0 // ipady
          ));

      // Horizontal Fill
      pnlArrays.add(new JLabel(), new GridBagConstraints(3, // gridx
                                                          0, // gridy
                                                          1, // gridwidth
                                                          arrays.size(), // gridheight
                                                          1.0, // weightx
                                                          0.0, // weighty
                                                          GridBagConstraints.CENTER, // anchor
                                                          GridBagConstraints.HORIZONTAL, // fill
                                                          new Insets(0, 0, 0, 0), // insets
                                                          3, // ipadx
                                                          0 // ipady
          ));

      // Null entries still add a null field, so the field at index i always matches path element
      // i.
      for (IMetaNode array : arrays) {
        if (array != null) {
          // Field label

          pnlArrays.add(new FieldLabel(array.getCaption()), new GridBagConstraints(1, // gridx
              GridBagConstraints.RELATIVE, // gridy
              1, // gridwidth
              1, // gridheight
              0.0, // weightx
              0.0, // weighty
              GridBagConstraints.WEST, // anchor
              GridBagConstraints.NONE, // fill
              new Insets(0, 0, 0, 0), // insets
              0, // ipadx
              0 // ipady
          ));

          // Index entry text field.

          indexFields.add(new IntegerTextField(1));
          indexFields.get(indexFields.size() - 1).setHorizontalAlignment(SwingConstants.RIGHT);
          indexFields.get(indexFields.size() - 1).setColumns(3);

          pnlArrays.add(indexFields.get(indexFields.size() - 1), new GridBagConstraints(2, // gridx
              GridBagConstraints.RELATIVE, // gridy
              1, // gridwidth
              1, // gridheight
              0.0, // weightx
              0.0, // weighty
              GridBagConstraints.EAST, // anchor
              GridBagConstraints.HORIZONTAL, // fill
              indexEntryInsets, // insets
              0, // ipadx
              0 // ipady
          ));

          // Each field and its label take the next row through RELATIVE, so they line up row by
          // row. The filler labels in columns 0 and 3 span every row and keep the columns centred.
          ++arrayCount;
        } else
          indexFields.add(null);
      }

      // Set up the button panel with accept/cancel buttons.

      JPanel buttonPanel = new JPanel(new ButtonAreaLayout());

      buttonPanel.add(acceptButton = new JButton(Strings.getString("Accept")));
      acceptButton.setMnemonic('A');
      acceptButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          acceptArrayIndexes();
        }
      });

      buttonPanel.add(cancelButton = new JButton(Strings.getString("Cancel")));
      cancelButton.setMnemonic('C');
      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          dispose();
        }
      });

      // Set up validation panel (hidden if no errors!)

      validationPanel = new JPanel();
      validationPanel.setLayout(new BorderLayout());
      validationPanel.setPreferredSize(new Dimension(200, 60));
      validationPanel.setVisible(false);

      String prompt = "Please indicate your choice by typing a number for ";

      if (arrayCount > 1)
        prompt += "each of the items below.";
      else
        prompt += "the item below.";

      Insets inset = new Insets(0, 0, 0, 0);
      mainPanel.add(new JLabel(prompt), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, // gridwidth
          1, // gridheight
          1.0, // weightx
          0.0, // weighty
          GridBagConstraints.NORTH, // anchor
          GridBagConstraints.HORIZONTAL, // fill
          inset, // insets
          0, // ipadx
          0 // ipady
      ));

      mainPanel.add(pnlArrays, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, // gridwidth
          1, // gridheight
          1.0, // weightx
          1.0, // weighty
          GridBagConstraints.NORTH, // anchor
          GridBagConstraints.BOTH, // fill
          inset, // insets
          0, // ipadx
          0 // ipady
      ));

      mainPanel.add(buttonPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, // gridwidth
          1, // gridheight
          1.0, // weightx
          0.0, // weighty
          GridBagConstraints.NORTH, // anchor
          GridBagConstraints.HORIZONTAL, // fill
          new Insets(0, 0, 5, 0), // insets
          0, // ipadx
          0 // ipady
      ));

      mainPanel.add(validationPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, // gridwidth
          1, // gridheight
          1.0, // weightx
          0.0, // weighty
          GridBagConstraints.NORTH, // anchor
          GridBagConstraints.HORIZONTAL, // fill
          inset, // insets
          0, // ipadx
          0 // ipady
      ));

      pack();
    }

    /**
     * Validate the textual indexes entered in the index fields of the form.
     *
     * @return true if all of the indexes are valid.
     */
    protected boolean validateIndexes() {
      // Any text that is not an integer, or an integer below 1, is reported as an error. Indexes
      // are therefore 1-based.
      EntityValidationSupport valSupport = new EntityValidationSupport(this, "ArrayIndexResolver");

      for (int arrayIdx = 0; arrayIdx < indexFields.size(); ++arrayIdx)
        if (indexFields.get(arrayIdx) != null)
          try {
            int index = Integer.parseInt(indexFields.get(arrayIdx).getText());

            if (index < 1)
              throw new ArrayIndexOutOfBoundsException(index);
          } catch (Exception ex) {
            valSupport.addError("Index", "<html>The index for <b>"
                + arrays.get(arrayIdx).getCaption() + "</b> is invalid.</html>");
          }

      // Create new validation result model.

      DefaultValidationResultModel resultModel = new DefaultValidationResultModel();
      resultModel.setResult(valSupport.getResult());

      // Create the report view from the result model.

      validationPanel.removeAll();
      validationPanel.add(ValidationResultViewFactory.createReportList(resultModel),
          BorderLayout.NORTH);

      validationPanel.setVisible(valSupport.getResult().hasErrors());

      // Re-pack in case the size of the validation panel changed.

      pack();

      return !valSupport.getResult().hasErrors();
    }

    /**
     * Validates the entered indexes and if everything checks out, then
     * stores the indexes and closes the dialog.
     */
    protected void acceptArrayIndexes() {
      // The indexes are only stored when every field passes validation. A failed Accept leaves the
      // dialog open.
      if (!validateIndexes())
        return;

      indexes = new ArrayList<Long>();

      for (JTextField itemField : indexFields)
        if (itemField != null)
          indexes.add(new Long(itemField.getText()));
        else
          indexes.add(null);

      dispose();
    }

    public ArrayList<Long> getIndexes() {
      return indexes;
    }
  }

  public ArrayIndexResolver(IMetaNode rootMetaNode, String metaPath) {
    this.rootMetaNode = rootMetaNode;
    this.metaPath = metaPath;
  }

  /**
   * If the meta path contains list nodes, resolves their indexes by
   * prompting the user.
   *
   * @return true if the array indexes have been resolved by prompting the user (if necessary).
   */
  public boolean resolveIndexes() {
    // Returns false only when the dialog closes without accepted indexes. In that case indexedPath
    // is left unchanged.
    VariablesMetaData metaData = VariablesMetaData.getInstance();

    String unwrappedMetaPath = VariablesMetaData.unwrapIfField(metaPath);
    // A field-wrapped path is unwrapped for scanning and wrapped again after the indexes are
    // inserted.
    boolean unwrapped = !metaPath.equals(unwrappedMetaPath);

    // Scan the path and locate any array/list nodes.

    String[] pathElements = unwrappedMetaPath.split("\\.");
    ArrayList<IMetaNode> arrays = new ArrayList<IMetaNode>();
    String curPath = "";
    boolean hasArrays = false;

    for (String pathElement : pathElements) {
      // Each prefix of the path is looked up in turn. For "a.b.c" the lookups are "a", "a.b" and
      // "a.b.c".
      curPath += pathElement;

      IMetaNode curNode = metaData.getMetaNode(rootMetaNode, curPath);

      if (metaData.isList(curNode)) {
        arrays.add(curNode);
        hasArrays = true;
      } else
        arrays.add(null);

      curPath += ".";
    }

    // If there are any array nodes in the meta path, then prompt the user to enter an index for each.

    if (!hasArrays) {
      // A path with no list nodes is returned exactly as given, still wrapped if it was a field.
      indexedPath = metaPath;
      return true;
    }

    ResolverDialog resolver = showResolverDialog(arrays);

    if (resolver.getIndexes() == null) // Dialog was closed without getting user to enter indexes?
      return false;

    // Now reconstruct the metadata path including the indexes.

    ArrayList<Long> indexes = resolver.getIndexes();

    // The index lists are the same length as pathElements. For example, "a.b" with index 2 on "a"
    // becomes "a[2].b".
    for (int pathElementIdx = 0; pathElementIdx < indexes.size(); ++pathElementIdx) {
      if (indexes.get(pathElementIdx) != null)
        pathElements[pathElementIdx] = pathElements[pathElementIdx] + "[" + indexes.get(pathElementIdx) + "]";
    }

    String indexedPath = "";

    for (int pathElementIdx = 0; pathElementIdx < pathElements.length - 1; ++pathElementIdx)
      indexedPath += pathElements[pathElementIdx] + ".";

    // Do not append an extra . on the last path element.

    indexedPath += pathElements[pathElements.length - 1];

    // If the initial path was a field, we will need to reinstate the field wrappings.

    if (unwrapped)
      indexedPath = VariablesMetaData.wrapAsField(indexedPath);

    this.indexedPath = indexedPath;

    return true;
  }

  /**
   *
   * @return true if {@link #resolveIndexes()} has been called and indexes have been resolved.
   */
  public boolean isResolved() { return indexedPath != null; }

  /**
   *
   * @return the indexed path or null, if {@link #isResolved()} is not true.
   */
  public String getIndexedPath() { return indexedPath; }

  /**
   * Shows the array resolver dialog centred on the main frame.
   * @param arrays the list nodes of the path, null for elements that are not lists
   * @return the dialog, once it has been closed
   */
  protected ResolverDialog showResolverDialog(ArrayList<IMetaNode> arrays) {
    ResolverDialog resolver = new ResolverDialog(arrays);

    // The dialog is centred on the main frame. With a frame at x=100 and width 800, and a dialog
    // 200 wide, x = 100 + 400 - 100 = 400.
    Rectangle frameBounds = GaldaFen.getMainFrame().getBounds();
    Point p = new Point();

    p.x = frameBounds.x + (frameBounds.width >>> 1) - (resolver.getWidth() >> 1);
    p.y = frameBounds.y + (frameBounds.height >>> 1) - (resolver.getHeight() >> 1);

    resolver.setLocation(p);
    // This call blocks until the modal dialog is disposed, so the dialog is returned with its
    // indexes already set or still null.
    resolver.setVisible(true);

    return resolver;
  }
}

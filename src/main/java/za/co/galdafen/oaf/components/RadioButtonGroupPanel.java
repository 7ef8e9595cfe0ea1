package za.co.galdafen.oaf.components;

import javax.swing.JRadioButton;

import org.jdesktop.swingx.JXRadioGroup;

import za.co.galdafen.utils.Copyright;

/**
 * The <code>RadioButtonGroupPanel</code> is a JPanel that holds a group of
 * Radio Buttons. The <code>RadioButtonGroupPanel</code> will act as a
 * <code>ButtonGroup</code>, such that only one Radio Button can be selected at
 * a time.
 */
@Copyright("2008 Example Software Ltd. All rights reserved")
public class RadioButtonGroupPanel extends JXRadioGroup<JRadioButton> {

}

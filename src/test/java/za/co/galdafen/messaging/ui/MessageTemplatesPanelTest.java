/*
 * Checks that handing the template table model a list that already has rows sends exactly one
 * event to its listeners, so a table showing it repaints with the new rows.
 */
package za.co.galdafen.messaging.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.jdesktop.observablecollections.ObservableCollections;
import org.junit.Test;

public class MessageTemplatesPanelTest {

	@Test
	public void settingAFilledListTellsTheTable() {
		MessageTemplatesPanel.TableModel model = new MessageTemplatesPanel.TableModel();
		List<TableModelEvent> events = new ArrayList<>();
		model.addTableModelListener(events::add);
		List<MessageTemplateViewModel> rows = new ArrayList<>();
		// One row with null fields is enough; only the event count is checked.
		rows.add(new MessageTemplateViewModel(null, null));
		model.setTemplates(ObservableCollections.observableList(rows));
		assertEquals(1, events.size());
	}
}

package za.co.galdafen.printing.linedocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.utils.Utils;

/**
 * A label saved by the designer is read back from the labels folder of the application folder,
 * the place printing loads it from.
 */
public class LineDocumentDefinitionTest {
	private String oldHome;
	private File home;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty(Utils.APPLICATION_FOLDER_PROPERTY);
		home = Files.createTempDirectory("labels-test").toFile();
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());
	}

	@After
	public void tearDown() {
		if (oldHome == null)
			System.clearProperty(Utils.APPLICATION_FOLDER_PROPERTY);
		else
			System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, oldHome);
	}

	@Test
	public void writtenLabelLoadsBackFromTheLabelsFolder() throws Exception {
		LineDocumentDefinition saved = new LineDocumentDefinition("test_label", 89, 36, 3, 2);
		LabelLine first = new LabelLine();
		first.setFontSize(12);
		first.addLineItem(new StaticText(true, false, 0, 4, "Courier New", "Name"));
		first.addLineItem(new Field(false, true, 5, 20, "", "Courier New", "$F{patient.name}"));
		LabelLine second = new LabelLine();
		second.setFontSize(17);
		saved.setLines(new LabelLine[] { first, second });
		saved.write();

		assertTrue(new File(new File(home, "labels"), "test_label.xml").isFile());

		LineDocumentDefinition loaded = new LineDocumentDefinition("test_label", 0, 0, 0, 0);
		LabelLine[] lines = loaded.load();
		assertEquals(89, loaded.getWidth());
		assertEquals(36, loaded.getHeight());
		assertEquals(2, lines.length);
		assertEquals(12, lines[0].getFontSize());
		assertEquals(17, lines[1].getFontSize());
		assertEquals(2, lines[0].getLineItems().size());
		StaticText text = (StaticText) lines[0].getLineItems().get(0);
		assertEquals("Name", text.getText());
		assertTrue(text.isBold());
		Field field = (Field) lines[0].getLineItems().get(1);
		assertEquals("$F{patient.name}", field.getName());
		assertEquals(5, field.getOffset());
		assertEquals(20, field.getLength());
		assertTrue(field.isUnderline());
	}
}

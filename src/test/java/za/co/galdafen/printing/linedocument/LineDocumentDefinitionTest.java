package za.co.galdafen.printing.linedocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.administration.MedicineLabelData;
import za.co.galdafen.administration.MedicineLineDocument;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.labeldesigner.GridLines;
import za.co.galdafen.printing.labeldesigner.LabelDesignerPanel;
import za.co.galdafen.reporting.DefaultLabelManager;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.variables.VariablesManagerImpl;
import za.co.pelvito.IReactor;
import za.co.pelvito.Reactor;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.util.MapConfig;

/**
 * A label saved by the designer is read back from the labels folder of the application folder,
 * the place printing loads it from.
 */
public class LineDocumentDefinitionTest {
	/**
	 * The property's value before the test, restored in tearDown.
	 */
	private String oldHome;
	private File home;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty(Utils.APPLICATION_FOLDER_PROPERTY);
		// A new temporary folder per test, so labels and plug-in folders from one test never reach
		// another.
		home = Files.createTempDirectory("labels-test").toFile();
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());
	}

	@After
	public void tearDown() {
		// The property is cleared rather than set when it was absent before, since
		// System.setProperty rejects a null value.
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

		// The label is saved as labels/<name>.xml in the application folder.
		assertTrue(new File(new File(home, "labels"), "test_label.xml").isFile());

		// Zero sizes here mean the width and height asserted below can only have come from the
		// file.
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

	/**
	 * A label saved with text holding an ampersand and with no extras UI loads back as it was: the
	 * spaces around the escaped character stay, and the missing UI is not read back as the text
	 * "null" (which would open the extras dialog on every print).
	 */
	@Test
	public void savedLabelTextAndMissingUiLoadBackUnchanged() throws Exception {
		LineDocumentDefinition saved = new LineDocumentDefinition("practice_label", 89, 36, 3, 2);
		LabelLine line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 13, "Courier New", "Smith & Jones"));
		saved.setLines(new LabelLine[] { line });
		saved.write();

		LineDocumentDefinition loaded = new LineDocumentDefinition("practice_label", 0, 0, 0, 0);
		LabelLine[] lines = loaded.load();
		assertEquals("Smith & Jones", ((StaticText) lines[0].getLineItems().get(0)).getText());
		// A missing UI reads back as "", not as "null".
		assertEquals("", loaded.getUI());
	}

	/**
	 * Every field and text of each label definition setup/client.sh lays out ends inside the
	 * label's width in Courier New at the largest size GraphicsEncoder prints a line in (12 points:
	 * a column, the width of an 'm', is 0.6 em, 7.2 points), so nothing is clipped at its edge.
	 */
	@Test
	public void shippedLabelsFitTheirWidthInCourierNew() throws Exception {
		File labels = new File(home, "labels");
		// mkdirs returns false if the folder already exists, so this relies on the fresh temporary
		// folder.
		assertTrue(labels.mkdirs());
		// The relative path needs the project root as working folder; listFiles returns null if
		// the folder is missing.
		for (File file : new File("setup/client/labels").listFiles()) {
			Files.copy(file.toPath(), new File(labels, file.getName()).toPath());
		}
		for (String file : labels.list()) {
			LineDocumentDefinition definition = new LineDocumentDefinition(file.replace(".xml", ""), 0, 0, 0, 0);
			LabelLine[] lines = definition.load();
			// The width in millimetres is turned into points (÷ 25.4 × 72), then into 7.2-point
			// columns, and truncated: 89 mm gives 252.28 points, about 35.04, so 35 columns.
			int columns = (int) (definition.getWidth() / 25.4 * 72 / 7.2);
			for (int i = 0; i < lines.length; i++) {
				for (LineItem item : lines[i].getLineItems()) {
					// Every item on a shipped label is expected to be placed; any other kind fails
					// this cast.
					PlacedItem placed = (PlacedItem) item;
					assertTrue(file + " line " + i + " ends at column " + (placed.getOffset() + placed.getLength())
							+ " of " + columns, placed.getOffset() + placed.getLength() <= columns);
				}
			}
		}
	}

	/**
	 * The patient label setup/client.sh lays out, printed as the client prints it (Print Patient
	 * Label: DefaultLabelManager, its fields filled through the variables the core plug-in
	 * registers) to a plain-text line document.
	 */
	@Test
	public void shippedPatientLabelPrintsThePatient() throws Exception {
		startClient("patient_label");
		Patient patient = new Patient();
		patient.setSurname("Smith");
		patient.setFullNames("John");
		patient.setIdNumber("8001015009087");
		// Month 0 is January, matching the DOB 01/01/1980 expected below.
		patient.setDateOfBirth(new GregorianCalendar(1980, 0, 1).getTime());
		DefaultLabelManager labelManager = new DefaultLabelManager();
		labelManager.setPatient(patient);

		// The label is encoded with the LinePrinter.Encoding value that startClient sets.
		String text = new String(labelManager.buildLabel().encode(null), "US-ASCII");
		assertTrue(text, text.contains("Smith, John"));
		assertTrue(text, text.contains("DOB: 01/01/1980"));
		// The two spaces after "ID:" are as the shipped label lays them out.
		assertTrue(text, text.contains("ID:  8001015009087"));
		assertTrue(text, text.contains("Practice 1"));
	}

	/**
	 * The medicine label setup/client.sh lays out, filled as Label Printing (LabelPrinter) fills
	 * it, prints the three instruction lines typed on the form.
	 */
	@Test
	public void shippedMedicineLabelPrintsTheInstructions() throws Exception {
		startClient("medicine_label");
		MedicineLabelData data = new MedicineLabelData();
		data.setInstructions1("TAKE TWO TABLETS");
		data.setInstructions2("THREE TIMES A DAY");
		data.setInstructions3("AFTER MEALS");
		// The data source reads the label data and the practice from this node's attributes.
		InteractionNode node = Application.getInstance().getRootNode().getNode("label_printer");
		node.putAttribute("medicinelabel", data);
		node.putAttribute("practice", Practice.getInstance());
		LineDocument document = new MedicineLineDocument();
		document.setLabelDataSource(new LabelDataSource(node, "za.co.galdafen.medicine_view"));
		LineDocumentDefinition definition = new LineDocumentDefinition("medicine_label", 0, 0, 0, 0);
		// load's result is not needed here; the definition keeps its lines for the document.
		definition.load();
		document.setLabelDefinition(definition);

		String text = new String(document.encode(null), "US-ASCII");
		assertTrue(text, text.contains("TAKE TWO TABLETS") && text.contains("THREE TIMES A DAY") && text.contains("AFTER MEALS"));
	}

	/**
	 * A field dragged with the mouse from the Label Designer's tree onto a free row of the label
	 * is placed there and saved with the label.
	 */
	@Test
	public void fieldDraggedOntoTheLabelIsSaved() throws Exception {
		startClient("patient_label");
		LabelDesignerPanel designer = new LabelDesignerPanel();
		JFrame frame = new JFrame();
		frame.add(designer);
		frame.setSize(1000, 600);
		frame.setVisible(true);
		// A Robot sends real mouse events, so the drag goes through the platform's drag and drop;
		// it needs a display.
		Robot robot = new Robot();
		// The 40 ms between events gives the drag gesture time to be recognised.
		robot.setAutoDelay(40);
		robot.waitForIdle();
		JTree tree = find(designer, JTree.class);
		// The row dragged from; the assertion expects it to be the patient number field.
		Rectangle number = tree.getRowBounds(2);
		Point from = tree.getLocationOnScreen();
		// The drop target is the second child of the GridLines component's parent.
		Component grid = find(designer, GridLines.class).getParent().getComponent(1);
		Point to = grid.getLocationOnScreen();
		robot.mouseMove(from.x + number.x + 10, from.y + number.y + number.height / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(from.x + (to.x + 60 - from.x) * i / 10, from.y + (to.y + 80 - from.y) * i / 10);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// saved once the drop has ended and the label is painted again, as a user sees it
		robot.delay(1000);
		grid.repaint();
		robot.waitForIdle();
		// Saves the label with the dropped field to the labels folder.
		designer.commitChanges(false);
		frame.dispose();

		LabelLine[] lines = new LineDocumentDefinition("patient_label", 0, 0, 0, 0).load();
		// The dropped field is expected as the first item of the label's last line.
		assertEquals("$F{patient.number}", ((Field) lines[lines.length - 1].getLineItems().get(0)).getName());
	}

	private static <T> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			// The search is depth-first and returns the first match in component order; a child
			// that is not a Container throws ClassCastException.
			T found = type.isInstance(child) ? type.cast(child) : find((Container) child, type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * GaldaFen's start over the application folder, with the one label definition given.
	 */
	private void startClient(String label) throws Exception {
		File labels = new File(home, "labels");
		File core = new File(home, "plugins/shared/za.co.galdafen.plugin.core");
		// mkdirs returns false for existing folders, so this can run only once per test, over the
		// fresh folder.
		assertTrue(labels.mkdirs() && core.mkdirs() && new File(home, "plugins/galdafen").mkdirs());
		Files.copy(new File("setup/client/labels/" + label + ".xml").toPath(), new File(labels, label + ".xml").toPath());
		Files.copy(new File("setup/client/plugins/shared/za.co.galdafen.plugin.core/plugin.xml").toPath(),
				new File(core, "plugin.xml").toPath());
		// user.home also points at the temporary folder, so nothing is read from the real home
		// folder.
		System.setProperty("user.home", home.getPath());

		// GaldaFen's start: the container with the reactor over the Reactor metadata, the plug-ins,
		// then the variables manager
		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		table.put("za.co.pelvito.meta.codeBase", new File("setup/client").getAbsoluteFile().toURI() + "http");
		table.put("za.co.pelvito.meta.path", "xml/classes.xml");
		ObjectContainer container = new ObjectContainer();
		container.register(IReactor.class, "galdafen",
				new Reactor(new MapConfig(table), new MetaBase(new MapConfig(table)), new CompoundBase()));
		GaldaFen app = GaldaFen.getInstance();
		// setInstance, registerManager and loadPlugins are not public, so they are called through
		// reflection.
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		// The first argument is null because setInstance is invoked without an instance.
		instance.invoke(null, app);
		Method register = Application.class.getDeclaredMethod("registerManager", Class.class, Object.class);
		register.setAccessible(true);
		register.invoke(app, IObjectContainer.class, container);
		Method load = GaldaFen.class.getDeclaredMethod("loadPlugins", IObjectContainer.class);
		load.setAccessible(true);
		load.invoke(app, container);
		register.invoke(app, VariablesManager.class, VariablesManagerImpl.getInstance());

		Parameters.putString("LinePrinter.Encoding", "4");
		// A new practice becomes the current one; its name "Practice 1" is what the patient label
		// test expects to see printed.
		Practice practice = Practice.createNewPractice();
		practice.setName("Practice 1");
		Practice.setInstance(practice);
	}
}

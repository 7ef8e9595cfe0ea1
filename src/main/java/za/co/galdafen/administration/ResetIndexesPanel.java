/*
 * Shows one row per search-index builder, each with a status label, a checkbox and the builder's
 * extra information. rebuild walks the rows in order. For each checked row it wraps the builder in
 * a BuildIndexWorker, runs it through a ProgressDialog and sets the row's status to Done or Failed
 * from the worker's flag; unchecked rows show Not Required. The worker takes a Statement on the
 * cache connection, passes it to the builder and closes it afterwards.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.search.IndexBuilder;
import za.co.galdafen.core.search.MaterialNamesBuilder;
import za.co.galdafen.core.search.MedicineNameBuilder;
import za.co.galdafen.core.search.ProcedureLookupBuilder;
import za.co.galdafen.core.search.SurnamesBuilder;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.event.ProgressListener;

public class ResetIndexesPanel extends JPanel {
	/**
	 * Adapts one IndexBuilder to ProgressWorker: the description and progress listeners are
	 * forwarded to the builder, and the outcome is recorded in the inherited failed flag.
	 */
	private static class BuildIndexWorker extends ProgressWorker {
		private JLabel component;
		private IndexBuilder builder;

		public BuildIndexWorker(IndexBuilder builder) {
			this.builder = builder;
		}

		public boolean isInteruptable() {
			return false;
		}

		public JComponent getComponent() {
			// The label is built once and reused on later calls.
			if (component == null) {
				component = new JLabel(String.format("<html><h3>%s</h3></html>",
						builder.getDescription()));
				component.setHorizontalAlignment(SwingConstants.CENTER);
			}

			return component;
		}

		@Override
		public int getPriority() {
			return 3;
		}

		public void addProgressListener(ProgressListener lis) {
			builder.addProgressListener(lis);
		}

		public String getDescription() {
			return builder.getDescription();
		}

		public void removeProgressListener(ProgressListener lis) {
			builder.removeProgressListener(lis);
		}

		@Override
		public void run() {
			// Reset first, so the flag reflects only this run.
			this.failed = false;
			Statement stmt = null;
			try {
				stmt = CacheManager.getConnection().createStatement();
				builder.execute(stmt, true);
			} catch (SQLException e) {
				this.failed = true;
				GaldaFen.showException(e);
			} catch (CacheException e) {
				this.failed = true;
				GaldaFen.showException(e);
			} finally {
				// Runs whether or not the build succeeded; an error while closing the statement is
				// ignored.
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
					}
					stmt = null;
				}
			}

		}

	}

	private static class BuilderPanel extends JPanel {
		private IndexBuilder builder;
		private JCheckBox checkBox;
		private JLabel statusLabel;
		private JLabel extraInfoLabel;

		public BuilderPanel(IndexBuilder builder) {
			this.builder = builder;
			this.setLayout(new ColumnLayout(3, 3, 3));

			this.checkBox = new JCheckBox(String.format(
					"<HTML><b>%s</b></HTML>)", builder.getDescription()));
			// Toggling the box clears any earlier result. statusLabel is assigned just below,
			// which works because the listener only runs on a click, after construction has
			// finished.
			checkBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					statusLabel.setText("");
				}
			});
			this.add(statusLabel = new FieldLabel(""));
			statusLabel.setVerticalAlignment(SwingConstants.CENTER);
			statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			statusLabel.setPreferredSize(new Dimension(100, 18));

			this.add(checkBox);
			this.extraInfoLabel = new JLabel(builder.getExtraInformation());
			this.extraInfoLabel.setVerticalAlignment(SwingConstants.CENTER);
			this.add(extraInfoLabel);
		}

		protected JCheckBox getCheckBox() {
			return this.checkBox;
		}

		protected void setStatusText(String newText) {
			// Wrapped in html so that callers can pass markup such as the red Failed div.
			this.statusLabel.setText("<html>" + newText + "</html>");
		}

		protected IndexBuilder getBuilder() {
			return this.builder;
		}
	}

	private JPanel northPanel = null;
	private JPanel centerPanel = null;
	private JPanel southPanel = null;
	private BuilderPanel[] builderPanels;

	/**
	 * This is the default constructor
	 */
	public ResetIndexesPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setLayout(new BorderLayout(3, 3));
		this.add(getNorthPanel(), BorderLayout.NORTH);
		this.add(getCenterPanel(), BorderLayout.CENTER);
		this.add(getSouthPanel(), BorderLayout.SOUTH);
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setPreferredSize(new Dimension(100, 100));
		}
		return northPanel;
	}

	private JPanel getSouthPanel() {

		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			southPanel.setPreferredSize(new Dimension(100, 400));
			javax.swing.JLabel component1 = new LogoLabel("mesdim.gif");

			southPanel.add(component1, BorderLayout.CENTER);
		}
		return southPanel;
	}

	/**
	 * This method initializes the panel with one row per index builder
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new ColumnLayout(1));

			// Rows appear in this fixed order, and rebuild processes them in the same order.
			IndexBuilder[] builders = { new SurnamesBuilder(),
					new MedicineNameBuilder(), new MaterialNamesBuilder(),
					new ProcedureLookupBuilder() };

			// builderPanels is filled here, during construction through initialize, so rebuild can
			// rely on it being set.
			builderPanels = new BuilderPanel[builders.length];
			for (int builderCount = 0; builderCount < builders.length; builderCount++) {

				builderPanels[builderCount] = new BuilderPanel(
						builders[builderCount]);
				centerPanel.add(builderPanels[builderCount]);
			}
		}
		return centerPanel;
	}

	public void rebuild() {
		// Every status is cleared first, so no result from an earlier run stays beside a row.
		for (int i = 0; i < builderPanels.length; i++) {
			builderPanels[i].setStatusText("");
		}
		for (int i = 0; i < builderPanels.length; i++) {
			if (builderPanels[i].getCheckBox().isSelected()) {
				builderPanels[i].setStatusText("Busy...");
				BuildIndexWorker worker = new BuildIndexWorker(
						builderPanels[i].getBuilder());
				// The row's status is read from worker.failed() as soon as doWork returns.
				new ProgressDialog(worker).doWork();
				if (worker.failed()) {
					builderPanels[i]
							.setStatusText("<div color=\"red\">Failed.</div>");
				} else {
					builderPanels[i].setStatusText("<b>Done.</b>");
				}
			} else {
				builderPanels[i].setStatusText("Not Required.");
			}

		}
	}

}

/*
 * UI step for maintaining message templates. The panel is created lazily in getUI, and each
 * activate loads the current practice's templates off the Swing thread, then hands them over on
 * it. The view model is built once, on the first successful load, with the repository resolved in
 * that load and attached to the panel. Later activations only replace its template list.
 */
package za.co.galdafen.messaging.ui;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.MessageTemplate;
import za.co.galdafen.messaging.MessageTemplateRepository;
import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;

public class MaintainMessageTemplatesStep extends AbstractUIStep {

	private MessageTemplatesViewModel viewModel;
	private MessageTemplatesPanel ui;

	public MaintainMessageTemplatesStep(UIStep currentStep) {
		super(new SimpleTask("Maintain Message Templates"),
				"Maintain Message Templates", currentStep);

	}

	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new MessageTemplatesPanel();
		}
		return ui;
	}

	@Override
	public void activate() {
		// doInBackground runs on a worker thread, while done runs on the event thread, where the
		// panel and view model are touched.
		new SwingWorker<MessageTemplate[], Void>() {

			private MessageTemplateRepository repository;

			@Override
			protected MessageTemplate[] doInBackground() throws Exception {
				IObjectContainer container = Application.getInstance()
						.getManager(IObjectContainer.class);
				repository = container
						.resolve(MessageTemplateRepository.class);
				if (repository == null) {
					throw new Exception(
							"No MessageTemplateRepository registered.");
				}
				// Templates are looked up by the id of the practice stored under "practice" in the
				// application's current node.
				Practice practice = (Practice) Application.getInstance().getCurrentNode().get("practice");
				return repository.get(practice.getId());
			}

			@Override
			protected void done() {
				try {

					List<MessageTemplate> templates = Arrays.asList(get());
					if (viewModel == null) {
						viewModel = new MessageTemplatesViewModel(repository);
						ui.setViewModel(viewModel);
					} 
						viewModel.setTemplates(templates);
				} catch (InterruptedException e) {
					// Do nothing
				} catch (ExecutionException e) {
					// A failure in doInBackground, including the missing-repository exception,
					// arrives wrapped, and its cause is what gets shown.
					Application.showThrowable(ui,
							"Failed to get Template list", e.getCause());

				} catch (Exception e) {
					Application.showException(ui, e);
				}
			}

		}.execute();
		// This is called right after the worker starts, so the step activates before the templates
		// arrive.
		super.activate();
	}

	public static void main(String[] args) {

		GaldaFen.launch(new MaintainMessageTemplatesStep(null), new String[0]);

	}

}

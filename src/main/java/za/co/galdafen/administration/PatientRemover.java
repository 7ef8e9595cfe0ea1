/*
 * Deletes one or more patients after a confirmation that lists what each patient is linked to in
 * the Reactor graph. execute(confirmer) opens a Cache connection and a new Reactor session with
 * auto-commit off, then does the per-patient work through execute(cache, reactor, confirmer). For
 * each patient, that work deletes every Reactor node found by getReactorReferrences, detaches the
 * patient from its medical aid membership, and deletes the patient record through the same
 * connection. Reactor changes are saved and the Cache transaction committed only after all
 * patients succeed. Any exception rolls back Cache and is rethrown.
 */
package za.co.galdafen.administration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import za.co.galdafen.actor.Actor;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.reactor.ui.IReactorSession;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.ContextFilter;
import za.co.pelvito.query.KeyFilter;

public class PatientRemover {
    private IReactorSession uicontext;
    private Patient[] patients;

    public PatientRemover(IReactorSession uicontext, Patient... patients) {
        this.uicontext = uicontext;
        this.patients = patients;
    }

    public boolean execute(Actor confirmer) throws Exception {
        Connection cache = null;
        ISession reactor = null;
        // Both stores get auto-commit off, so their changes wait for the explicit save and commit
        // below.
        boolean autoCommit = false;
        try {
            cache = CacheManager.createConnection();
            cache.setAutoCommit(autoCommit);
            // A fresh, writable session, separate from the UI session that is used for lookups.
            reactor = uicontext.session().newSession();
            reactor.setReadOnly(false);
            reactor.setAutoCommit(autoCommit);
            // When the confirmation is declined, this returns false, and the save and commit below
            // still run with nothing to apply.
            boolean result = execute(cache, reactor, confirmer);
            reactor.save();
            cache.commit();
            // Auto-commit is restored before the connection is closed in finally.
            cache.setAutoCommit(true);
            return result;
        } catch (Exception ex) {
            // Only the Cache connection is rolled back. A rollback failure is logged so that the
            // original exception is still the one rethrown.
            if (cache != null) {
                try {
                    cache.rollback();
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
            }
            throw ex;
        } finally {
            if (cache != null) {
                try {
                    cache.close();
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
            }
            cache = null;
        }
    }

    /**
     * Does not commit; a caller passing its own connection and session must save and commit them.
     * Returns false without touching anything when the confirmer declines the message.
     */
    public boolean execute(Connection cache, ISession reactor, Actor confirmer) throws Exception,
            ValidationException, IOException {
        if (confirmer.confirm(buildMessage(), true)) {
            for (Patient patient : patients) {
                // Remove the references in Reactor
                List<INode> references = getReactorReferrences(patient);
                // References are looked up through the UI session but deleted through the given
                // session.
                deleteEdges(reactor, references);
                // The membership is rewritten before the patient record is deleted, both through
                // cache.
                removeMembership(cache, patient);
                // Delete from Cache
                patient.delete(cache);
            }
            return true;
        } else {
            return false;
        }
    }

    private void removeMembership(Connection cache, Patient patient) throws Exception {
        // Remove Medical aid mapping
        MedicalAidMembership membership = patient.getMedicalAidMembership();
        // A patient without a membership skips this step.
        if (membership != null) {
            membership.removeDependant(patient);
            // Both the dependant removal and the main-member clearing are applied before one write
            // through cache.
            if (membership.isMainMember(patient)) {
                membership.setMainMember(null);
            }
            membership.write(cache);
        }
    }

    private void deleteEdges(ISession reactor, List<INode> references) throws Exception {
        for (INode node : references) {
            reactor.deleteNode(node);
        }
    }

    /**
     * Builds the HTML text shown by the confirmer: each patient's name in bold, one line for each
     * linked-item caption found, a warning when any link exists, and the closing question. Reads
     * only through the UI session.
     */
    String buildMessage() throws Exception {
        HashSet<String> typesRef = new HashSet<String>();
        StringBuilder result = new StringBuilder();
        for (Patient p : patients) {
            IKey patientKey = getPatientKey(p);
            ISession reactor = uicontext.session();
            // Find the references that will orphaned
            List<INode> references = getReactorReferrences(p);
            // Find the type of object
            for (INode edge : references) {
                // Each reference joins the patient to another node, and the end that is not the
                // patient names the linked item. For example, an edge starting at the patient is
                // described by its end node.
                if (edge.startKey().equals(patientKey)) {
                    // The set keeps one caption however many links share it.
                    typesRef.add(reactor.getNode(edge.endKey()).getFace().getCaption());
                } else {
                    typesRef.add(reactor.getNode(edge.startKey()).getFace().getCaption());
                }
            }
            result.append("<b>" + p.getDisplayName() + "</b><br>");
            for (String type : typesRef) {
                result
                        .append("Patient is linked to at least one <b>" + type + "</b><br><br>");
            }
        }
        // The warning appears only when at least one link was found.
        if (typesRef.size() > 0) {
            result.append("These items will be <b>permanently</b> deleted or orphaned!<br><br>");
        }
        result.append("Are you sure you want to continue?</body></html>");
        return result.toString();
    }

    /**
     * Within the UI's reactor context, unites the nodes that start at the patient's key with those
     * that end at it, and returns them as one list; buildMessage reads each as an edge with a
     * start and an end key.
     */
    List<INode> getReactorReferrences(Patient p) throws Exception {
        IKey patientKey = getPatientKey(p);
        ContextFilter cf = new ContextFilter(uicontext.reactorContext());
        Adjacent endsWith = new Adjacent(cf).endsWith(new KeyFilter(patientKey));
        Adjacent startsWith = new Adjacent(cf).startsWith(new KeyFilter(patientKey));
        IKeySet set = uicontext.session().keySet(startsWith);
        set.addAll(uicontext.session().keySet(endsWith));
        return set.nodes();
    }

    @Deprecated
    private IKey getPatientKey(Patient patient) throws Exception {
        // The key is looked up by the fixed type name and the patient number.
        return uicontext.getReactorKey("za.co.galdafen.Patient", patient.getNumber());
    }
}

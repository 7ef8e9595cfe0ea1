package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillFieldsProvider;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This request is used to send a claim to the server. The server answers with a
 * {@link SubmitClaimResponse}.
 */
public class SubmitClaimRequest
    extends AbstractClientRequest
{
    /**
     * The (current) version id of this request.
     */
    public static final short VERSION = 12;

    /** Constant indicating that the SAMA unit of measure is in 'units'. */
    private static final int UOM_UNITS = 0;
    /** Constant indicating that the SAMA unit of measure is in 'minutes'. */
    private static final int UOM_MINUTES = 1;

    /**
     * A flag indicating that the claim has already been submitted to the server. Value:
     * <code>0</code>.
     */
    public static final int RESULT_ALREADYSUBMITTED = 0;

    /**
     * A flag indicating that the claim has not successfully been processed by the server. Value:
     * <code>1</code>.
     */
    public static final int RESULT_FAILURE = 1;

    /**
     * A flag indicating that the claim was successfully processed by the server. Value:
     * <code>2</code>.
     */
    public static final int RESULT_SUCCESS = 2;

    /**
     * A flag indicating that the practice is not authorised to send this sort of claim. Value: 3.
     */
    public static final int RESULT_NOT_SUPPORTED = 3;

    /**
     * A flag indicating that the bill has showed the default SAMA chargerate.
     */
    private static final byte CHG_RATE_IND_SAMA = 0x00;
    /**
     * A flag indicating that the bill has showed the COID faciliity type chargerate.
     */
    private static final byte CHG_RATE_IND_COID = 0x01;
    /**
     * A flag indicating that the bill has showed the CPT4 chargerate.
     */
    private static final byte CHG_RATE_IND_CPT4 = 0x02;

    /**
     * The claim that is being sent to the server.
     */
    private Claim claim;

    /**
     * Flag indicating whether or not the server should do a realtime claim submission.
     */
    private boolean realtime = true;

    public static final short PRE_LINE_LEVEL_VERSION = 11;

    /**
     * Constructs a new SubmitClaimRequest object to send to the server.
     * 
     * @param claim the claim that needs to be sent to the server.
     */
    public SubmitClaimRequest(Claim claim)
    {
        // Defaults to a real-time submission, which also makes the response send an
        // acknowledgement back.
        this(claim, true);
    }

    /**
     * Constructs a new SubmitClaimRequest object to send to the server.
     * 
     * @param claim the claim that needs to be sent to the server.
     * @param realtime <code>true</code> if the claim must be submitted to the payers in a real-time
     *        session; <code>false</code> if it may be submitted to payers in a batch session.
     */
    public SubmitClaimRequest(Claim claim, boolean realtime)
    {
        super();
        this.claim = claim;
        this.realtime = realtime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.comms.client.ClientRequest#getType()
     */
    public int getType()
    {
        // Must match the type the server expects for claim submissions and the type checked in
        // readResponse.
        return MSG_TYPE_SUBMIT_CLAIM;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.comms.client.ClientRequest#getVersion()
     */
    @Override
    public short getVersion()
    {
        return VERSION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.comms.client.ClientRequest#writeData(java.io.DataOutputStream)
     */
    protected void writeData(DataOutputStream out)
        throws IOException
    {
        Bill bill = claim.getBill();
        Patient patient = bill.getPatient();
        Account account = claim.getAccount();
        // The patient must have a medical aid membership with a main member; a null here fails
        // before anything is written.
        MedicalAidMembership med = patient.getMedicalAidMembership();
        Patient main = med.getMainMember();

        // The field order written here is the wire format the server reads for this request
        // version; reordering, adding or removing any write breaks the server's parsing unless
        // VERSION changes with it.
        out.writeBoolean(realtime);

        // start:server->database
        out.writeUTF(CacheManager.getServerNumber());

        out.writeLong(claim.getNumber());
        out.writeLong(bill.getBillNumber());

        // start:practice
        out.writeInt((int) Practice.getInstance().getId());
        // end:practice

        // start:provider
        writeDoctorInfo(out, bill.getDoctor());
        ReferringDoctor provider = bill.getReferringDoctor();
        writeReferringDoctor(out, provider);
        // end:provider

        // start:main member
        out.writeUTF(main.getFullNames());
        out.writeUTF(main.getInitials());
        out.writeUTF(main.getSurname());
        out.writeChar(main.getGender());
        out.writeLong(main.getDateOfBirth().getTime());
        out.writeUTF(main.getIdNumber() == null ? "" : main.getIdNumber());
        // end:main member

        // start:membership
        out.writeUTF(med.getNumber() == null ? "" : med.getNumber());
        out.writeUTF(bill.getMedicalAidOption().getCode());
        // Written as a single byte, 1 when the patient is the main member and 0 for a dependant.
        out.write(med.isMainMember(patient) ? 1 : 0);
        // end:membership

        // start:dependant
        out.writeUTF(patient.getFullNames());
        out.writeUTF(patient.getInitials());
        out.writeUTF(patient.getSurname());
        out.writeChar(patient.getGender());
        out.writeLong(patient.getDateOfBirth().getTime());
        out.writeUTF(patient.getIdNumber() == null ? "" : patient.getIdNumber());
        out.writeUTF(med.getDependantNumber(patient));
        // end:dependant

        // start:account
        out.writeLong(account.getNumber());
        // end:account

        // start:bill
        out.writeUTF(bill.getAuthorisationNumber() == null ? "" : bill.getAuthorisationNumber());

        // start:chargerate
        int chargeRateInd = CHG_RATE_IND_SAMA;

        // Only the exact codes "CPT4*" and "COID*" change the indicator; any other charge rate,
        // including a lowercase variant, is sent as SAMA.
        if (bill.getChargeRate().equals("CPT4*"))
        {
            chargeRateInd = CHG_RATE_IND_CPT4;
        }
        else if (bill.getChargeRate().equals("COID*"))
        {
            chargeRateInd = CHG_RATE_IND_COID;
        }
        // write(int) emits only the low byte, so the indicator occupies one byte on the wire.
        out.write(chargeRateInd);
        out.writeUTF(bill.getProcedureSourceList());
        // end:chargerate

        // start:diagnosis
        out.writeUTF(bill.getPrimaryDiagnosis().getCode());
        Diagnosis[] secondaryDiagnoses = bill.getSecondaryDiagnoses();
        // Null entries in the secondary diagnosis array are skipped, so the count is written first
        // and must equal the number of codes that follow; with all nulls, a count of 0 is written
        // and no codes.
        int nonNullSecondaryDiagnoses = 0;
        for (int i = 0; i < secondaryDiagnoses.length; i++)
        {
            if (secondaryDiagnoses[i] != null)
            {
                nonNullSecondaryDiagnoses++;
            }
        }
        out.writeInt(nonNullSecondaryDiagnoses);
        for (int i = 0; i < secondaryDiagnoses.length; i++)
        {
            if (secondaryDiagnoses[i] != null)
            {
                out.writeUTF(secondaryDiagnoses[i].getCode());
            }
        }
        // end:diagnosis

        // start:misc
        out.write(UOM_UNITS);
        // The ordinal depends on declaration order in the place-of-service enum, so reordering its
        // constants changes what the server receives.
        out.writeInt(bill.getPlaceOfService().ordinal());
        out.write((bill.getMedicalAidOption() != null && bill.getMedicalAidOption()
            .isWorkmansComp()) ? 1 : 0);
        out.writeLong(bill.getDateOfService().getTime());
        // Additional bill fields; a failure to build them is only logged
        Map<String, String> fields;
        try
        {
            // If building the map fails, a count of 0 is written and no fields follow.
            fields = AdditionalBillFieldsProvider.getAdditionalBillDetails(bill);
        } catch (Exception ex) {
          LogUtils.logException(ex);
          fields = Collections.emptyMap();
        }
        out.writeInt(fields.size());

        if (!fields.isEmpty())
        {
            for (Map.Entry<String, String> field : fields.entrySet())
            {
              out.writeUTF(field.getKey());
              out.writeUTF(field.getValue());
            }
        }

        // end:misc
        // end:bill

        // start:claimableItems
        List billItems = claim.getBill().getClaimableItems();
        // The item count is written as a short, so it holds only up to 32767 items before it
        // wraps.
        out.writeShort(billItems.size());
        for (Iterator it = billItems.iterator(); it.hasNext();)
        {
            ((BillItem) it.next()).writeToOutputStream(out);
        }
        // end:claimableItems
    }

    /**
     * Writes out a referring doctor to the specified data output stream.
     * 
     * @param out the stream to write to.
     * @param provider the provider to write out.
     * @throws IOException if there is a problem writing out to the stream.
     */
    private static void writeReferringDoctor(DataOutputStream out, ReferringDoctor provider)
        throws IOException
    {
        out.writeUTF(provider == null ? "" : provider.getMpNumber());
        out.writeUTF(provider == null ? "" : provider.getName());
        // A missing practice number on the referring doctor is sent as an empty string.
        out.writeUTF(provider == null ? "" : (provider.getPracticeNo() == null ? "" : provider
            .getPracticeNo()));
    }

    /**
     * Writes out a treating doctor to the specified data output stream.
     * 
     * @param out the stream to write to.
     * @param provider the provider to write out.
     * @throws IOException if there is a problem writing out to the stream.
     */
    private static void writeDoctorInfo(DataOutputStream out, Doctor provider)
        throws IOException
    {
        out.writeUTF(provider == null ? "" : provider.getMpNumber());
        out.writeUTF(provider == null ? "" : provider.getName());
        // Unlike the referring doctor, a treating doctor without its own practice number falls
        // back to this practice's number.
        out.writeUTF(provider == null ? "" : (provider.getPracticeNo() == null ? Practice
            .getInstance().getNumber() : provider.getPracticeNo()));
    }

    /**
     * Checks whether the server should do a realtime claim submission.
     * 
     * @return <code>true</code> if the server should do a realtime claim submission;
     *         <code>false</code> otherwise.
     */
    public boolean isRealtime()
    {
        return realtime;
    }

    /**
     * Sets whether the server should be requested to do a realtime claim submission.
     * 
     * @param realtime <code>true</code> to request that the server does a realtime claim
     *        submission; <code>false</code> otherwise.
     */
    public void setRealtime(boolean realtime)
    {
        this.realtime = realtime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.comms.client.AbstractClientRequest#readResponse(int,
     *      java.io.DataInputStream)
     */
    @Override
    public ServerResponse readResponse(int responseType, DataInputStream in)
    {
        // Any response type other than 8 yields null.
        if (responseType == MSG_TYPE_SUBMIT_CLAIM)
        {
            return new SubmitClaimResponse();
        }
        return null;
    }

    /**
     * Returns the claim that is being sent to the server.
     * 
     * @return the claim that is being sent to the server.
     */
    protected Claim getClaim()
    {
        return claim;
    }
}

/*
 * Base for age-analysis report sources. buildParams finds the single practice matching the
 * configured id, keeps it in practice and publishes it as a report parameter; getAccountNode then
 * narrows account lookups to that practice, so buildParams has to run first. getFieldValue asks
 * the subclass hook first, then maps fixed field names onto columns 0 to 5 of the current row:
 * five ageing buckets, an unallocated amount, and a rounded total of all six.
 */
package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.Builder;
import za.co.pelvito.query.ContextFilter;

abstract class AbstractAgeAnalysisDataSource extends AbstractReportDataSource {
   public final static int    SUSPENSE_ACCOUNT_NUMBER = -9999999;
   public final static String SUSPENSE                = "SUSPENSE";


   protected final AgeAnalysisSettings ageAnalysisSettings;
   protected INode practice;

   protected AbstractAgeAnalysisDataSource(ISession isession,
                                        Connection connection,
                                        AgeAnalysisSettings ageAnalysisSettings,
                                        Map<String, Object> parameters) {
      super(isession, connection, parameters);
      this.ageAnalysisSettings = ageAnalysisSettings;
   }

   /**
    * Looks up the account with the given id within the current practice.
    */
   protected INode getAccountNode(Long accountId) {
      // The account-id atom match is combined with a context filter on the practice key's context;
      // practice must already be set by buildParams, or the getKey call throws
      // NullPointerException.
      @SuppressWarnings({"unchecked", "rawtypes"})
      And filter = new And(new IFilter[]{
			new Builder(this.isession).atoms("za.co.galdafen.Account.accountId", accountId),
			new ContextFilter(new IKey.IContext[]{this.practice.getKey().context()})
      });
      IKeySet keySet = new KeySet(isession.cache(), filter);
      return keySet.getNode();
   }


   /**
    * Resolves the practice from the settings and exposes it as the "practice" parameter.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   protected void buildParams() {
      AtomFilter filter = new AtomFilter(isession.atom("za.co.galdafen.Practice.practiceId"));
      filter.setArgument(ageAnalysisSettings.getPracticeId());
      IKeySet keySet = new KeySet(isession.cache(), filter);

      // Zero matches and several matches both abort; e.g. a practice id present twice gives size 2
      // and an IllegalArgumentException.
      if (keySet.size() != 1) {
         throw new IllegalArgumentException("Expected exactly one practice for id " + ageAnalysisSettings.getPracticeId() + ", got " + keySet.size());
      }

      practice = keySet.nodes().get(0);
      // The map is created when the caller passed null, so the practice parameter always has
      // somewhere to go.
      if (parameters == null) {
         parameters = new HashMap<String, Object>();
      }

      parameters.put("practice", practice);
   }

   /**
    * Subclass hook consulted before the shared fields; any non-null result wins, so a subclass can
    * override current, total or any other name here.
    */
   protected abstract Object getAdditionalFieldValue(JRField jrField) throws JRException;

   @SuppressWarnings("boxing")
   @Override
   public Object getFieldValue(JRField jrField) throws JRException {
      Object result = getAdditionalFieldValue(jrField);
      if (result != null) {
         return result;
      }

      if (jrField.getName().equals("current")) {
         Double dbl = SQLUtils.fieldToDouble(records[row][0]);
         // Null, NaN and exactly zero all become null, so an empty bucket yields no value; e.g.
         // 0.0 gives null while 15.5 gives 15.5.
         return dbl == null ? null : Double.isNaN(dbl) ? null : dbl == 0.0d ? null : dbl;
      }

      if (jrField.getName().equals("period30")) {
         Double dbl = SQLUtils.fieldToDouble(records[row][1]);
         return dbl == null ? null : Double.isNaN(dbl) ? null : dbl == 0.0d ? null : dbl;
      }

      if (jrField.getName().equals("period60")) {
         Double dbl = SQLUtils.fieldToDouble(records[row][2]);
         return dbl == null ? null : Double.isNaN(dbl) ? null : dbl == 0.0d ? null : dbl;
      }

      if (jrField.getName().equals("period90")) {
         Double dbl = SQLUtils.fieldToDouble(records[row][3]);
         return dbl == null ? null : Double.isNaN(dbl) ? null : dbl == 0.0d ? null : dbl;
      }

      if (jrField.getName().equals("period120")) {
         Double dbl = SQLUtils.fieldToDouble(records[row][4]);
         return dbl == null ? null : Double.isNaN(dbl) ? null : dbl == 0.0d ? null : dbl;
      }

      if (jrField.getName().equals("total")) {
         // The total adds columns 0 to 5, including unallocated column 5, using 0.0 for null
         // cells; e.g. 100, 50, null, 0, 0 and -20 sum to 130 before Utils.roundDecimalValue.
         // Unlike the bucket fields, a zero total is not turned into null.
         double dbl = 0.0d;
         dbl += SQLUtils.fieldToDouble(records[row][0] == null   ? 0.0d : records[row][0]);
         dbl += SQLUtils.fieldToDouble(records[row][1] == null   ? 0.0d : records[row][1]);
         dbl += SQLUtils.fieldToDouble(records[row][2] == null   ? 0.0d : records[row][2]);
         dbl += SQLUtils.fieldToDouble(records[row][3] == null   ? 0.0d : records[row][3]);
         dbl += SQLUtils.fieldToDouble(records[row][4] == null   ? 0.0d : records[row][4]);
         dbl += SQLUtils.fieldToDouble(records[row][5] == null   ? 0.0d : records[row][5]);

         return Utils.roundDecimalValue(dbl);
      }
      if (jrField.getName().equals("unallocated")) {
         Double dbl = SQLUtils.fieldToDouble(records[row][5]);
         return dbl == null ? null : Double.isNaN(dbl) ? null : dbl == 0.0d ? null : dbl;
      }

      return null;
   }

}

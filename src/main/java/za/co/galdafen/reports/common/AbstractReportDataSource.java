/*
 * Shared build step for SQL-backed report sources. build runs checkParams, then executes the
 * subclass's query string on a new Statement from the held connection, and stores the whole result
 * in records for the inherited row cursor. SQL errors are logged rather than thrown, so after a
 * failure records keeps its earlier value, and callers test it for null.
 */
package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.reports.ReportDataSource;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.ISession;

public abstract class AbstractReportDataSource extends ReportDataSource {
   private final static Logger LOG = Logger.getLogger(AbstractReportDataSource.class.getName());


   protected final Connection connection;
   protected final ISession isession;

   protected AbstractReportDataSource(ISession isession, Connection connection, final Map<String, Object> parameters) {
      super(parameters);
      this.isession = isession;
      this.connection = connection;
   }

   /*
    * (non-Javadoc)
    *
    * @see za.co.galdafen.reports.ReportDataSource#build()
    */
   @Override
   public void build() {
      // Parameters are checked before any statement is opened or query text built.
      checkParams();

      Statement st = null;
      try {
         st = this.connection.createStatement();
         final String q = getQueryString();
         if (LOG.isLoggable(Level.INFO)) {
        	 LOG.info(q);
         }
         this.records = SQLUtils.resultToArray(st.executeQuery(q));
 
      } catch (SQLException e) {
         LogUtils.logException(e);
      } finally {
         // The statement is closed on both the success and error paths; a failure while closing is
         // only logged.
         if (st != null) {
            try {
               st.close();
            } catch (SQLException e) {
               LogUtils.logException(e);
            }
         }
      }
   }


}

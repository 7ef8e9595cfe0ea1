/*
 * Per-file-type callbacks that ImportManager calls: checkValid on the first line, formatFields and
 * the SQL getters per later line, then done once at the end.
 */
package za.co.galdafen.administration;

public interface Importer {

  public boolean checkValid(String fileType);

  public String getName();
  
  public String getExistSQL();

  public String getUpdateSQL();

  public String getInsertSQL();

  public Object[] formatFields(String[] tokens);

  public boolean getUpdate(Object[][] existing);

  public boolean isChildRecord();

  public void updateChildren();

  public void done();

}

/*
 * Supplies a name and a grid of rows for ExportManager to write out.
 */
package za.co.galdafen.administration;

public interface Export {

  public String getName();

  public Object[][] getData();
  
  public void setData(Object[][] results);

}

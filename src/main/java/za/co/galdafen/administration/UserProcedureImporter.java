/*
 * Imports "User Procedures" records one at a time and asks the user, through a shared modal
 * UpdateDialog, what to do when a record already exists. formatFields must run first for each
 * record: it keeps the raw fields and builds parms, which the exist, update and insert SQL getters
 * then format. getUpdate shows the dialog only until the user picks an "all" choice. After that
 * the choice is kept in updateAll or ignoreAll and answers every later duplicate without
 * prompting.
 */
package za.co.galdafen.administration;

import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.SQLUtils;

public class UserProcedureImporter implements Importer {

    private static final String NAME = "User Procedures";
    
    private String fields[];
    private Object parms[];
     boolean updateAll = false;
    boolean ignoreAll = false;

    /**
     * Header cells for the duplicate table in the dialog, in the same order as the incoming
     * fields. The trailing line break gives every header two lines of height.
     */
    private static final String colNames[] = 
    {
        "<html>Code<br>&nbsp;</html>",
        "<html>Type<br>&nbsp;</html>",
        "<html>Description<br>&nbsp;</html>",
        "<html>Proc List<br>&nbsp;</html>",
        "<html>Section<br>&nbsp;</html>",
        "<html>T<br>&nbsp;</html>",
        "<html>D<br>&nbsp;</html>",
        "<html>P<br>&nbsp;</html>",
        "<html>Unit<br>&nbsp;</html>",
        "<html>Price<br>&nbsp;</html>"    
    };
    
    /**
     * One dialog is built when the importer is created and reused for every duplicate, so it needs
     * the application frame to exist by then.
     */
    private UpdateDialog  dialog = new UpdateDialog  (Application.getInstance().getApplicationFrame());
    @Override
    public boolean checkValid(String name) {
        if (NAME.equals(name))
            return true;
        return false;
    }

    @Override
    public Object[] formatFields(String[] fields) {
       this.fields = fields;
       parms = new Object[fields.length];
       
       int i = 0;
       for(String field: fields){
           // Positions 4 and 7 (Section and P in colNames) always get the literal text "null", not
           // Java null, whatever the input holds. For example, ten fields give parms[4] = parms[7]
           // = "null", and the other eight go through valueToParam.
           switch(i){
               case 4:{
                   parms[i]="null";
                   break;
               }
               case 7:{
                   parms[i]="null";
                   break;
               }
               default:{
                   parms[i]= SQLUtils.valueToParam(field);
                   break;
               }
                   
           }
           i++;
       }
        return parms;
    }

    @Override
    public String getExistSQL()
    {
        return Strings.formatString("UserProcedure.Get", parms);
    }
    
    @Override
    public String getUpdateSQL()
    {
        return Strings.formatString("UserProcedure.Update", parms);
    }

    @Override
    public String getInsertSQL() {
        return Strings.formatString("UserProcedure.Insert", parms);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean getUpdate(Object[][] data) {
        // A sticky "all" choice from an earlier record wins before any prompt. updateAll is
        // checked first.
        if (updateAll)
        {
            return true;        
        }
  
        if (ignoreAll)
        {
            return false;
        }
    // Update the key
        if (fields.length > 3)
        {
            String key = "<b>Code</b> " + SQLUtils.fieldToString(fields[0]);
            key = key + " <b>Proc List</b> " + SQLUtils.fieldToString(fields[3]);
            dialog.setKey(key); 
        }
        
        // The raw fields, not the formatted parms, are shown as the new values beside the existing
        // row.
        dialog.setData(data,fields, colNames);
        dialog.setVisible(true);
        if (dialog.getUpdateAll()){
            updateAll = true;
            return true;
        }
        if (dialog.getIgnoreAll()){
            ignoreAll = true;
            return false;
        }              
        return dialog.getUpdate();           
        
    }

    @Override
    public boolean isChildRecord() {
        return false;
    }

    @Override
    public void updateChildren() {
    //No children, do nothing
    }

    @Override
    public void done() {
       
    }
  
}

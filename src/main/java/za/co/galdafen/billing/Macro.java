package za.co.galdafen.billing;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Material;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Object representation of a Macro.
 */
public final class Macro {
   
   public static final int TYPE_All = 0;  
   public static final int TYPE_MATERIALS = 1;
   public static final int TYPE_PROCEDURE = 2;
   public static final int TYPE_MEDICINES = 3;
  
   /**
    * Long.MIN_VALUE marks a Macro that has never been saved; write() treats any negative id as new
    * and inserts instead of updating.
    */
   private long id = Long.MIN_VALUE;
   private String name;
   private ArrayList<MacroItem> items;
   
   /**
    * Only used internally.
    */
   private Macro() {
   }

   
   public Macro(String name) {
      this();
      this.name = name;
   }
   
   
   /**
    * Creates a new Macro from the given Bill and returns it (the Macro is not saved).
    * @param bill The bill used to get MacroItems from.
    * @return The new Macro.
    */
   public static Macro createNewMacroFromBill(Bill bill) {
      
      // A Macro built this way has no name and a negative id, so it has to be named before write()
      // stores it as new.
      Macro macro = new Macro();
      
      try {
         // Add diagnosis 
         MacroItem diagnosisMacroItem = MacroItem.createMacroItemFromDiagnosis(bill);
         if (diagnosisMacroItem != null) {
            macro.addItem(diagnosisMacroItem);
         }
         
         // Add items
         java.util.List<BillItem> billItems = bill.getAllBillItems();
         for (BillItem billItem : billItems) {
            // Bill items of type 6 and above are never copied into a macro.
            if (billItem.getType() < 6) {
               
               // Type 4 items are script items, added as acute medicines
               if (billItem.getType() == BillItem.TYPE_ACUTE_SCRIPT) {
            
                  // Add script items
                  ScriptBillItem scriptItem = (ScriptBillItem) billItem;
                  Script script = scriptItem.getScript();
                  // Every line of the script is copied as an acute medicine, whatever kind of
                  // script it came from.
                  for (int i = 0; i < scriptItem.getScript().getItemCount(); i++) {
                     macro.addItem(MacroItem.createFromScriptItem(script.getItem(i), MacroItem.Type.ACUTE_MEDICINE));
                  }
   
               } else if (billItem.getType() == BillItem.TYPE_CHRONIC_SCRIPT) {
                  // Type 5 items are not added
                  
               } else if (billItem instanceof AnaestheticBillItem) {
                  // Check that the anaesthetic item is valid
                  AnaestheticBillItem anaestheticItem = (AnaestheticBillItem) billItem;
                  // An anaesthetic item with no procedure is left out of the macro.
                  if (anaestheticItem.getProcedure() != null) {
                     macro.addItem(MacroItem.createMacroItemFromBillItem(billItem));
                  }
                    
               // Add the item
               } else {
                  macro.addItem(MacroItem.createMacroItemFromBillItem(billItem));
               }
            }
         }

      } catch (SQLException sqle) {
         // On a database error the Macro is still returned, holding whatever items were added
         // before the failure.
         LogUtils.logException(sqle);
      }
      
      return macro;
   }


   /**
    * Gets a Macro from the Database with the given name.
    * @param name The unique name of macro to return.
    * @return The requested Macro or <CODE>null</CODE> if the Macro could not be found.
    * @throws CacheException If there was an error accessing the database.
    */
   public static Macro getMacro(String name) throws CacheException {
      
      Macro macro = null;
      
      Object[][] result = CacheManager.executeQuery(Strings.formatString("Macro.GetMacro", 
         SQLUtils.valueToParam(name)));
      
      // Names are unique, so only the first row is read. With no rows the method returns null.
      if (result.length > 0) {
         macro = new Macro();
         // readFromArray also loads the items
         macro.readFromArray(result[0]);
      }
      
      return macro;
   }
   

   /**
    * Gets all Macros from the Database linked to the given Key with the given type.
    * @param link The key to retrieve linked Macros from.
    * @param type The Type of the linked Macros.
    * @return Macros linked to the given key and type.
    * @throws CacheException If there was an error accessing the database.
    */
   public static Macro[] getMacrosByLink(String link, MacroItem.Type type) throws CacheException {
      
      Macro[] macros = null;
      
      Object[][] result = CacheManager.executeQuery(Strings.formatString("Macro.GetByLink",
                                   SQLUtils.valueToParam(link),
                                   SQLUtils.valueToParam(type.ordinal())));
      
      // With no matching rows this gives an empty array, never null.
      macros = new Macro[result.length];
      for (int i = 0; i < result.length; i++) {
         macros[i] = new Macro();
         macros[i].readFromArray(result[i]);
      }
      
      return macros;
   }


   /**
    * Gets all Macros that match the given Like clause.
    * @param name The filter criteria to use when searching for macros.
    * @return Macros with names Like the given name.
    * @throws CacheException If there was an error accessing the database.
    */
   public static Macro[] getMacrosByName(String name) throws CacheException {
      
      Macro[] macros = null;
      
      // The name is placed inside a quoted LIKE literal, so it is escaped rather than passed
      // through valueToParam.
      Object[][] result = CacheManager.executeQuery(Strings.formatString("Macro.GetAllByName", escapeLiteral(name)));
      
      macros = new Macro[result.length];
      for (int i = 0; i < result.length; i++) {
         macros[i] = new Macro();
         macros[i].readFromArray(result[i]);
      }
      
      return macros;
   }

   
   /**
    * Doubles single quotes so the given text stays inside its SQL string literal.
    * @param text The text to place inside a quoted SQL literal.
    * @return The escaped text, or <CODE>null</CODE> if the text was <CODE>null</CODE>.
    */
   private static String escapeLiteral(String text) {
      // Each single quote is doubled so the text cannot end the literal early, for example O'Brien
      // becomes O''Brien. Null stays null.
      return text == null ? null : text.replace("'", "''");
   }

   
   public long getId() {
      return this.id;
   }
   
   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }
   

   /**
    * Fills this Macro with data from the given array and loads its items.
    * @param values The fields to fill this Macro with.
    * @throws CacheException If the items could not be loaded.
    */
   private void readFromArray(Object[] values) throws CacheException {
   
      // Column 0 holds the id and column 1 the name. The id has to be set before loadItems(),
      // because the items are looked up through this Macro.
      this.id = SQLUtils.fieldToLong(values[0]);
      this.name = za.co.galdafen.core.old.SQLUtils.fieldToString(values[1]);
      loadItems();

   }
   
   
   /**
    * Loads items associated with this Macro.
    */
   private void loadItems() throws CacheException {
      
      // The list is sized to the number of stored items. An empty result gives an empty list, not
      // null.
      MacroItem[] itemArray = MacroItem.getMacroItems(this);
      items = new ArrayList<>(itemArray.length);
      
      for (int i = 0; i < itemArray.length; i++) {
         items.add(itemArray[i]);
      }
   }
   

   /**
    * Writes this Macro to the Database. If this Macro has already been saved
    * to the database, it will be updated.
    * @throws CacheException If the command was not executed successfully.
    */
   public void write() throws CacheException {

      // This is decided before the command runs, because a successful insert replaces the id below
      // and would otherwise make a new Macro look saved.
      boolean isNew = this.id < 0;
      
      // Insert or update the Macro
      Object result = CacheManager.executeCommand(Strings.formatString(isNew ? 
                      "Macro.Insert" : "Macro.Update",
                      SQLUtils.valueToParam(this.id),
                      SQLUtils.valueToParam(this.name)));
      // A non-null result is taken as the id of the row, so an insert gives this Macro its id and
      // later writes become updates.
      if (result != null) {
         this.id = SQLUtils.fieldToLong(result);
      }
      
      // Delete all previous items
      if (!isNew) {
         deleteItems();
      }
      
      // Write the items
      if (this.items != null) {
         // The index returned by each item's write is passed to the next item, so items are stored
         // in list order. If an item writes more than one row, the numbers still run on without
         // gaps or clashes.
         int index = 0;
         Iterator<MacroItem> iterator = this.items.iterator();
         while (iterator.hasNext()) {
            MacroItem item = iterator.next();
            index = item.write(this, index);
         }
      }
      
      
   }
   
   
   /**
    * Deletes all MacroItems in the Database associated with this Macro.
    * @throws CacheException If the command was not executed successfully.
    */
   private void deleteItems() throws CacheException {
      
      CacheManager.executeCommand(Strings.formatString("Macro.DeleteAllItems",
            SQLUtils.valueToParam(this.id)));
     
   }
   


   /**
    * Adds the given item to this Macro. The item will not be written to the
    * Database.
    * @param item The item to add to this Macro.
    */
   public void addItem(MacroItem item) {
      // The list is created lazily. A null list means the Macro has no items, and the count and
      // array methods treat it that way.
      if (this.items == null) {
         this.items = new ArrayList<>();
      }
      this.items.add(item);
   }
   
   
   /**
    * Removes all MacroItems from this Macro. This does not remove the MacroItems from the
    * Database.
    */
   public void removeAllItems() {
      // Dropping the list has the same effect as clearing it. Stored items stay in the database
      // until the next write() deletes them.
      this.items = null;
   }
   
   
   /**
    * Gets the number of MacroItems in this Macro.
    * @return The number of MacroItems in this Macro.
    */
   public int getItemCount() {
      return (this.items == null ? 0 : this.items.size());
   }
   
   
   /**
    * Gets an array of MacroItems associated with this Macro.
    * @return The linked MacroItems.
    */
   public MacroItem[] getItems() {
      // The array is sized from getItemCount(), so a null list gives an empty array.
      MacroItem[] itemArray = new MacroItem[getItemCount()];
      if (this.items != null) {
         this.items.toArray(itemArray);
      }
      
      return itemArray;
   }
   
   
   /**
    * Deletes this Macro in the Database. This also removes all associated
    * MacroItems in the Database.
    * @throws CacheException If the Macro couldn't be deleted.
    */
   public void delete() throws CacheException {
      
      // Items are removed before the Macro row they belong to.
      deleteItems();
      CacheManager.executeCommand(Strings.formatString("Macro.Delete", SQLUtils.valueToParam(this.id)));      
   }


   @Override
   public String toString() {
      return this.name;
   }
   

   /**
    * Applies the given MacroItem and Macro changes to the given Bill.
    * @param bill The Bill changes must take place on.
    * @param item The Item properties to apply.
    * @param macro The Macro the item comes from (not used).
    * @param overWrite True if duplicate items should be overwritten, false if they should be ignored.
    * @param modifier The Modifier to apply for modifier items.
    * @param procedureItems The procedure items the modifier is applied to.
    * @param parameterMap The parameters of the modifier.
    */
   public static void applyItemToBill(Bill bill, MacroItem item, Macro macro, boolean overWrite, 
         Modifier modifier, ProcedureBillItem[] procedureItems, Modifier.ParameterMap parameterMap) {

      // Consultation item
      if (item.getType() == MacroItem.Type.CONSULTATION) {
         Procedure procedure = Procedure.getProcedure(item.getCode(), bill.getProcedureSourceList(),
                  bill.getDefaultChargeRate(), bill.getDateOfService(), bill.getPlaceOfService(), bill.getProcedureUnitList());
         if (procedure != null) {
            ConsultationBillItem consultationBillItem = new ConsultationBillItem(bill);
            consultationBillItem.setConsultation(procedure);
            consultationBillItem.setDescription(item.getDescription());
            consultationBillItem.setQuantity(item.getQuantity());
            // This replaces any consultation already on the bill, whatever the overWrite flag is.
            bill.setConsultationItem(consultationBillItem);
         } else {
            Application.showValidationError("Could not create a consultation for " + item.getCode());
         }
      
      // Material item
      } else if (item.getType() == MacroItem.Type.MATERIAL) {
         MaterialBillItem materialItem = new MaterialBillItem(bill);
         try {
            materialItem.setMaterial(Material.getMaterial(item.getCode()));
            materialItem.setQuantity(item.getQuantity());
            
            // Only add the item if it is not on the bill yet
            if (!overWrite) {
               
               // Materials are treated as duplicates when their material codes match. If a match
               // is found, the new item is dropped.
               boolean addNewItem = true;
               
               MaterialBillItem[] materialItems = bill.getMaterialBillItems();
               for (MaterialBillItem _materialItem : materialItems) {
                  if (_materialItem.getMaterial().getCode().equals(materialItem.getMaterial().getCode())) {
                     addNewItem = false;
                     break;
                  }
               }
               
               if (addNewItem) {
                  bill.addMaterialItem(materialItem);
               }
               
            } else {               
               
               // Remove all
               MaterialBillItem[] billItems = bill.getMaterialBillItems();
               // Every bill item with the same code is removed, then one new item is added, so the
               // bill ends with exactly one line for that code.
               for (MaterialBillItem _material : billItems) {
                  if (_material.getMaterial().getCode().equals(materialItem.getMaterial().getCode())) {
                     bill.removeMaterialItem(_material);
                  }
               }
               
               bill.addMaterialItem(materialItem);
               
            }
         } catch (CacheException cacheException) {
            Application.showException(cacheException);
         }

         
      // Acute ScriptItem
      } else if (item.getType() == MacroItem.Type.ACUTE_MEDICINE) {
         AcuteScriptBillItem scriptItem = bill.getAcuteScriptItem();
         if (scriptItem == null) {
            scriptItem = new AcuteScriptBillItem(bill);
            bill.setAcuteScriptItem(scriptItem);
         }
         
         // Just create a script if we need to
         if (scriptItem.getScript() == null) {
            scriptItem.setScript(Script.createAcuteScript());
         }
         
         // Check if we already have a script item with the same medicine code as 
         // in the macro item to be added.
         Enumeration scriptItemsEnum = scriptItem.getScript().getItems();
         boolean existsItem = false;
         while (!existsItem && scriptItemsEnum.hasMoreElements()) {
            ScriptItem currentScriptItem = (ScriptItem) scriptItemsEnum.nextElement();
            if (currentScriptItem.getMedicine() != null) {
               if (currentScriptItem.getMedicine().getCode().equals(item.getCode())) {
                  existsItem = true;
               }
            }
         }
         
         // Add the item if it doesn't exist in the script
         if (!existsItem) {
            try {
               Medicine medicine = Medicine.getMedicine(item.getCode());
               if (medicine != null) {
                  
                  ScriptItem newScriptItem = new ScriptItem(scriptItem.getScript(), medicine);
                  
                  // Set Dispensing Rule
                  newScriptItem.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());
                  
                  // Set quantity
                  newScriptItem.setQuantity(item.getQuantity());
                  // The item is added to the script before extraInfo is read. If extraInfo is too
                  // short to read, the item stays on the script without a dosage and the error is
                  // shown.
                  scriptItem.getScript().addItem(newScriptItem);
                  
                  // Set dosage and duration if available
                  if (item.extraInfo != null) {
                     // extraInfo holds a four-byte duration, optionally followed by modified UTF-8
                     // instructions. Fewer than four bytes makes readInt throw an IOException.
                     ByteArrayInputStream input = new ByteArrayInputStream(item.extraInfo);
                     DataInputStream dataInput = new DataInputStream(input);
                     
                     // Set dosage duration
                     newScriptItem.setDosageDuration(dataInput.readInt());
                     
                     // Set dosage instructions
                     if (dataInput.available() > 0) {
                        newScriptItem.setDosageInstructions(dataInput.readUTF());
                     }
                  }                     
                  
                  // The script item is set on the bill again so the bill picks up the changed
                  // script.
                  bill.setAcuteScriptItem(scriptItem);
                  
               }
            } catch (CacheException cacheException) {
               Application.showException(cacheException);
            } catch (IOException ioException) {
               Application.showException(ioException);
            }
         }
         
      // Chronic ScriptItem
      } else if (item.getType() == MacroItem.Type.CHRONIC_MEDICINE) {
         ChronicScriptBillItem scriptItem = bill.getChronicScriptItem();
         if (scriptItem == null) {
            scriptItem = new ChronicScriptBillItem(bill);
            bill.setChronicScriptItem(scriptItem);
         }
         
         // Just create a script if we need to
         if (scriptItem.getScript() == null) {
            scriptItem.setScript(Script.createAcuteScript());
         }
         
         // Check if we already have a script item with the same medicine code as 
         // in the macro item to be added.
         Enumeration scriptItemsEnum = scriptItem.getScript().getItems();
         boolean existsItem = false;
         while (!existsItem && scriptItemsEnum.hasMoreElements()) {
            ScriptItem currentScriptItem = (ScriptItem) scriptItemsEnum.nextElement();
            if (currentScriptItem.getMedicine() != null) {
               if (currentScriptItem.getMedicine().getCode().equals(item.getCode())) {
                  existsItem = true;
               }
            }
         }
         
         // Add the item if it doesn't exist in the script
         if (!existsItem) {
            try {
               Medicine medicine = Medicine.getMedicine(item.getCode());
               if (medicine != null) {
                  
                  ScriptItem newScriptItem = new ScriptItem(scriptItem.getScript(), medicine);
                  
                  // Set dispensing rule
                  newScriptItem.setDispensingRule(bill.getMedicalAidOption().getChronicDispensingRule());
                  
                  // Set quantity
                  newScriptItem.setQuantity(item.getQuantity());
                  scriptItem.getScript().addItem(newScriptItem);
                  
                  // Set dosage and duration if available
                  if (item.extraInfo != null) {
                     ByteArrayInputStream input = new ByteArrayInputStream(item.extraInfo);
                     DataInputStream dataInput = new DataInputStream(input);
                     
                     // Set dosage duration
                     newScriptItem.setDosageDuration(dataInput.readInt());
                     
                     // Set dosage instructions
                     if (dataInput.available() > 0) {
                        newScriptItem.setDosageInstructions(dataInput.readUTF());
                     }
                  }
                  
                  bill.setChronicScriptItem(scriptItem);
                  
               }
            } catch (CacheException cacheException) {
               Application.showException(cacheException);
            } catch (IOException ioException) {
               Application.showException(ioException);
            }
         }

      // Diagnosis
      } else if (item.getType() == MacroItem.Type.DIAGNOSIS) {
         
         try {
            Diagnosis diagnosis = Diagnosis.getDiagnosis(item.getCode());
            
            boolean createNewDiagnosis = true;
            
            // Use the first free secondary slot; the primary diagnosis is kept even if none is free
            if (!overWrite && bill.getPrimaryDiagnosis() != null) {
               createNewDiagnosis = false;
               Diagnosis[] diagnoses = bill.getSecondaryDiagnoses();
               for (int i = 0; i < diagnoses.length; i++) {
                  if (diagnoses[i] == null) {
                     bill.setSecondaryDiagnosis(diagnosis, i);
                     break;
                  }
               }
            }
            
            // Set diagnosis
            if (createNewDiagnosis) {
               bill.setPrimaryDiagnosis(diagnosis);
            }
            
         } catch (CacheException cacheException) {
            Application.showException(cacheException);
         } 
         
      // Modifier
      } else if (item.getType() == MacroItem.Type.MODIFIER) {
         // A modifier is applied only when there are procedure items to apply it to. A null or
         // empty array skips it.
         if (procedureItems != null && procedureItems.length > 0) {
            bill.applyModifier(modifier, procedureItems, parameterMap);
         }
      }
      
   }
   
   
   /**
    * Applies the given macro to the given Bill. All the standard Macro rules
    * are followed.
    * @param bill The bill to apply the macro to.
    * @param procedures The procedure Bill Items to be added to the bill.
    * @param overWrite True if duplicate Bill items should be overwritten.
    * @param ignoreCode The code of an anaesthetic item that must not be added.
    * @param ignoreCodeType The type of the ignored code.
    * @param modifiers The modifier groups to apply to the bill.
    */
   public static void applyMacro(final Bill bill, final ProcedureBillItem[] procedures, 
            final boolean overWrite, final String ignoreCode, final MacroItem.Type ignoreCodeType,
            final HashMap<Integer, Bill.ModifierGroup> modifiers) {
      
      
      ProgressDialog progressDialog = new ProgressDialog(new ProgressWorker() {

         public boolean isInteruptable() {
            // The work cannot be interrupted, so a partly applied macro cannot be left behind by
            // cancelling.
            return false;
         }

         public boolean isIndeterminate() {
            return false;
         }

         public String getDescription() {
            return "Adding macro items to bill";
         }

         public void run() {

            // When procedures is null nothing runs at all, including modifiers and the
            // recalculation.
            if (procedures != null) {
               int progessItem = 0;
               // Each procedure advances the bar by an equal share. For example, with 4 procedures
               // the updates are 25, 50, 75 and 100.
               double progressPerTick = 100d / procedures.length;
               double progressPercentage = 0;
               
               for (ProcedureBillItem item : procedures) {
                  progessItem++;
                  progressPercentage = progressPerTick * progessItem;
                  fireProgressUpdated((int) progressPercentage, "Adding " + item.getDescription());
                  
                  // Type 1 items are procedures and type 2 items are anaesthetic items. Any other
                  // type is ignored.
                  if (item.getType() == BillItem.TYPE_PROCEDURE) {
                     
                     // Remove all previous items if overwrite was selected
                     if (overWrite) {
                        // With overWrite on, every procedure with the same code is removed before
                        // the macro's copy is added. Without it, duplicates are kept side by side.
                        ProcedureBillItem[] billItems = bill.getProcedureBillItems();
                        for (ProcedureBillItem _item : billItems) {
                           if (_item.getCode().equals(item.getCode())) {
                              bill.removeProcedureItem(_item);
                           }
                        }
                     }
                     
                     // Add the item
                     bill.addProcedureItem(item);
                     
                  } else if (item.getType() == BillItem.TYPE_ANAESTHETIC_PROCEDURE) {
                     
                     // Skip the anaesthetic item matching the ignored code
                     if (!(ignoreCodeType == MacroItem.Type.ANAESTHETIC_PROCEDURE && ignoreCode.equals(item.getCode()))) {
                        double multiplier = 1.0;
                        // Durations over 60 use the practice type's anaesthetic multiplier. Up to
                        // 60 the price stays at 1.0 times the base price.
                        if (item.getDuration() > 60) {
                           multiplier = Practice.getInstance().getType().getAnaestheticMultiplier();
                        }
                        
                        // Set the anaesthetic item's price
                        item.setPrice(item.getProcedure().getPrice(bill.getChargeRate(), 0, bill.getDateOfService(), bill.getPlaceOfService().ordinal()) * multiplier);
                        // This replaces any anaesthetic item already on the bill.
                        bill.setAnaestheticItem((AnaestheticBillItem) item);
                     }
                  }
               }
               
               // Apply the modifiers
               applyModifiers(bill, modifiers);
               
               // Always force a recalculate when adding a macro
               bill.recalculate();
            }
            
         }

         private void applyModifiers(Bill bill, HashMap<Integer, Bill.ModifierGroup> modifiers) {
            
            // Turn the object back into an array 
            Bill.ModifierGroup[] modifierIndexes = new Bill.ModifierGroup[modifiers.size()];
            modifiers.values().toArray(modifierIndexes);
            
            Modifier modifier;
            ProcedureBillItem[] modifierProcedures;
            for (Bill.ModifierGroup modifierGroup : modifierIndexes) {
               
               modifier = modifierGroup.modifier;
               modifierProcedures = new ProcedureBillItem[modifierGroup.procedureItems.size()];
               modifierGroup.procedureItems.toArray(modifierProcedures);
               
               // A group without a modifier is skipped, even when it has procedures.
               if (modifier != null) {
                  bill.applyModifier(modifier, 
                     modifierProcedures, modifierGroup.parameterMap);
               }
               
            }
            
         }
         
      });
      // The bill is changed only when this runs. Everything before it only builds the worker.
      progressDialog.doWork();
      
   }
   

   
}

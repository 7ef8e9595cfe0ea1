/*
 * Holds card details for a payment: type code, number, expiry, CVV, holder and budget duration.
 * The display name of the card type is resolved lazily. A name set explicitly wins; otherwise the
 * type code is looked up in a static map that is built once from the cached "CardTypes" data and
 * shared by every instance.
 */
package za.co.galdafen.payments;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public final class CreditCardDetails
{
  /**
   * Maps type code to display name. It is null until the first name lookup calls loadCardTypes.
   */
  private static Map<Integer, String> cardTypes;

  /**
   * -1 means no type is chosen; getCardTypeName returns "" for any negative code.
   */
  private int                         cardType                = -1;
  private String                      cardNo                  = "";
  private Date                        expiryDate;
  private String                      cvv;
  private String                      holder;
  private int                         budgetDuration          = 0;
  private String                      cardTypeName            = null;

  public void write() throws ValidationException, IOException
  {

  }

  public String getCardTypeName()
  {
    // A name given through setCardTypeName overrides the lookup, even if cardType is changed
    // later.
    if (cardTypeName != null)
    {
      return cardTypeName;
    }

    if (cardType < 0)
    {
      return "";
    }

    if (cardTypes == null)
    {
      loadCardTypes();
    }

    // A code with no entry in the map yields "" rather than null.
    Object value = cardTypes.get(cardType);
    return value == null ? "" : value.toString();
  }

  protected boolean loaded = false;
  protected boolean dirty  = false;

  private void loadCardTypes()
  {
    try
    {
      Object[][] data = CacheManager.getCachedData("CardTypes", 0);
      cardTypes = new HashMap<Integer, String>(data.length);
      for (int i = 0; i < data.length; ++i)
      {
        // Each cached row holds the name in column 0 and the integer code in column 1, and the
        // casts rely on those types. For example, the row {"X", 3} maps 3 to "X".
        cardTypes.put((Integer) data[i][1], (String) data[i][0]);
      }
    } catch (CacheException e)
    {
      // The exception is logged and not rethrown.
      LogUtils.logException(e);
    }
  }

  public String getCardNo()
  {
    return cardNo;
  }

  public int getCardType()
  {
    return cardType;
  }

  public Date getExpiryDate()
  {
    return Utils.cloneDate(expiryDate);
  }

  public void setCardNo(String cardNo)
  {
    this.cardNo = cardNo;
  }

  public void setCardType(int cardType)
  {
    this.cardType = cardType;
  }

  public void setCardTypeName(String cardTypeName)
  {
    this.cardTypeName = cardTypeName;
  }

  public void setExpiryDate(Date expiryDate)
  {
    this.expiryDate = Utils.cloneDate(expiryDate);
  }

  public String getCvv()
  {
    return cvv;
  }

  public void setCvv(String cvv)
  {
    this.cvv = cvv;
  }

  public String getHolder()
  {
    return holder;
  }

  public void setHolder(String holder)
  {
    this.holder = holder;
  }

  public final int getBudgetDuration()
  {
    return budgetDuration;
  }

  public final void setBudgetDuration(int budgetDuration)
  {
    this.budgetDuration = budgetDuration;
  }

}

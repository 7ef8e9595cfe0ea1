/*
 * Groups payment batch items by the debit item they are matched to, and keeps one MatchedGroup per
 * debit item in a map until clear is called. An item with no debit item gets a new group of its
 * own, which is returned but not stored.
 */
package za.co.galdafen.payments;

import java.util.HashMap;

import za.co.galdafen.billing.DebitItem;

public class MatchedGroupModdeller
{
  protected HashMap<DebitItem, MatchedGroup> groupedMatches = new HashMap<DebitItem, MatchedGroup>();

  public void clear()
  {
    groupedMatches.clear();
  }

  public HashMap<DebitItem, MatchedGroup> getGroupedMatches()
  {
    return groupedMatches;
  }

  public MatchedGroup groupEntry(PaymentBatchItem item)
  {
    MatchedGroup group = null;

    DebitItem debitItem = item.getDebitItem();
    // An item with a debit item and no custom split has its allocations recalculated from its own
    // amount before grouping. A custom-split item keeps its current split.
    if (item.getDebitItem() != null && item.isCustomSplit() == false)
    {
      item.calculateAllocations(item.getAmount());
    }

    if (debitItem == null)
    {
      group = new MatchedGroup(item);
    }
    else
    {
      group = groupedMatches.get(debitItem);
      if (group == null)
      {
        group = new MatchedGroup(item);
        groupedMatches.put(debitItem, group);
      }
      else
      {
        // Joining an existing group goes through addItem, which recalculates the group totals.
        group.addItem(item);
      }
    }

    return group;
  }
}

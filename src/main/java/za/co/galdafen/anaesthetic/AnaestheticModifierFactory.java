/*
 * Maps a modifier code to the modifier object used on anaesthetic bills. Four codes get dedicated
 * classes, and any other code goes to the general lookup with usage 'A'. The practice type's
 * anaesthetic time code is tested first, so it wins if it equals one of the fixed codes.
 */
package za.co.galdafen.anaesthetic;

import java.util.Date;

import za.co.galdafen.billing.Modifier;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.Practice;

public final class AnaestheticModifierFactory {

   private static final String PARTICIPATING_ANAES = "0033";

  public static final String ASSISTANT_ANAES = "0029";

  /**
   * code must not be null. option, date and sequence are used only by the general lookup.
   */
  public static Modifier getModifier (Option option, Date date, String code, String sequence) throws CacheException {
      if (code.equals(Practice.getInstance().getType().getAnaestheticModifierCode())) {
          return new AnaestheticTimeModifier();
      } else if (code.equals(ASSISTANT_ANAES)) {
          return new AssistantAnaesthetic();
      } else if (code.equals(PARTICIPATING_ANAES)) {
          return new ParticipatingAnaesthetic();
      } else if (code.equals("0010")) {
          return new LocalAnaestheticModifier();
      } else {
          return Modifier.getModifier(option, date, code, sequence, 'A');
      }
  }

  /**
   * A null option is passed, which the first branch never reads, and the practice's time code
   * matches that branch.
   */
  public static Modifier getTimeModifier(Date date, String sequence)
          throws CacheException {
      return AnaestheticModifierFactory.getModifier(null, date, Practice.getInstance().getType()
              .getAnaestheticModifierCode(), sequence);
  }

  public static Modifier getAssistantModifier(Date date, String sequence)
          throws CacheException {
      return AnaestheticModifierFactory.getModifier(null, date, ASSISTANT_ANAES, sequence);
  }
}

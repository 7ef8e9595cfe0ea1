package za.co.galdafen.oaf.navserver;

import za.co.galdafen.oaf.UIStep;

/**
 * <p/> Internal interface with no methods but the following purposes: <ul> <li>Use the type system to differentiate
 * between UISteps as potential navigation targets and UISteps not intended as navigation targets</li> </ul>
 */
public interface NavigableStep extends UIStep {
}

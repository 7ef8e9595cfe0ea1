/*
 * Declares a type with no members; ContentHandlerManagerImpl implements it.
 */
package za.co.galdafen.ui;

public interface ContentHandlerManager {
}

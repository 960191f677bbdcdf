// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.admin;

/**
 * One dashboard button: runs {@code <commandRoot> <fixedArgs> [typed arguments]}. {@code hint}
 * names the arguments the admin types (empty: none), {@code example} shows one.
 */
public record AdminAction(String id, String labelRef, String permission, String fixedArgs,
                          String hint, String example, boolean mutating) {}

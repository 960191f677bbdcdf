// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** Groups of the core's player menu directory. */
public enum MenuCategory {
    BUILDING;

    /** The group id menus register under, e.g. "building". */
    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The key prefix of the category's texts in the core's language file, e.g. "category.building". */
    public String langKey() {
        return "category." + group();
    }
}

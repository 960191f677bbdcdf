// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

/** The values a player entered in a dialog's inputs, by input id. */
public class DialogResponseView {
    private final Map<String, String> texts;

    public DialogResponseView(Map<String, String> texts) {
        this.texts = texts == null ? Map.of() : Map.copyOf(texts);
    }

    /** The text of an input, or null when the dialog has no such input. */
    public String getText(String id) {
        return texts.get(id);
    }
}

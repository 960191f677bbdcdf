// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A text field of a dialog; its value reaches the button action under {@code id}. */
public record DialogInput(String id, Component label, String initial, int maxLength) {

    public static Builder text(String id, Component label) {
        return new Builder(id, label);
    }

    public static final class Builder {
        private final String id;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        private Builder(String id, Component label) {
            this.id = id;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial == null ? "" : initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = Math.max(1, maxLength);
            return this;
        }

        public DialogInput build() {
            return new DialogInput(id, label, initial, maxLength);
        }
    }
}

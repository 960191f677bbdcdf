// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.util;

import java.util.Objects;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        // Null arguments throw NullPointerException here, whereas Bukkit rejects them with
        // IllegalArgumentException.
        this.translation = new Vector3f(Objects.requireNonNull(translation, "translation"));
        this.leftRotation = new Quaternionf(Objects.requireNonNull(leftRotation, "leftRotation"));
        this.scale = new Vector3f(Objects.requireNonNull(scale, "scale"));
        this.rightRotation = new Quaternionf(Objects.requireNonNull(rightRotation, "rightRotation"));
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Quaternionf getLeftRotation() {
        return leftRotation;
    }

    public Vector3f getScale() {
        return scale;
    }

    public Quaternionf getRightRotation() {
        return rightRotation;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Transformation other)) return false;
        return translation.equals(other.translation) && leftRotation.equals(other.leftRotation)
                && scale.equals(other.scale) && rightRotation.equals(other.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale
                + ", rightRotation=" + rightRotation + "}";
    }
}

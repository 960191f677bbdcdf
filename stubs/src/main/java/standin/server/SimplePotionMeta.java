// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/** Meta of potions and tipped arrows: a base potion type and custom effects. */
public class SimplePotionMeta extends SimpleItemMeta implements PotionMeta {
    private PotionType baseType;
    private List<PotionEffect> customEffects = new ArrayList<>();

    public SimplePotionMeta() {
    }

    public SimplePotionMeta(ItemMeta other) {
        super(other);
        if (other instanceof SimplePotionMeta from) {
            baseType = from.baseType;
            customEffects = new ArrayList<>(from.customEffects);
        }
    }

    @Override
    public PotionType getBasePotionType() {
        return baseType;
    }

    @Override
    public void setBasePotionType(PotionType type) {
        baseType = type;
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return List.copyOf(customEffects);
    }

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        Objects.requireNonNull(effect, "Potion effect cannot be null");
        int index = indexOf(effect.getType());
        if (index < 0) {
            customEffects.add(effect);
            return true;
        }
        if (!overwrite) {
            return false;
        }
        PotionEffect old = customEffects.get(index);
        if (old.getAmplifier() == effect.getAmplifier() && old.getDuration() == effect.getDuration()
                && old.isAmbient() == effect.isAmbient()) {
            return false;
        }
        customEffects.set(index, effect);
        return true;
    }

    private int indexOf(PotionEffectType type) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(type)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && baseType == null && customEffects.isEmpty();
    }

    @Override
    public SimplePotionMeta clone() {
        SimplePotionMeta copy = (SimplePotionMeta) super.clone();
        copy.customEffects = new ArrayList<>(customEffects);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof SimplePotionMeta other && baseType == other.baseType
                && customEffects.equals(other.customEffects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), baseType, customEffects);
    }
}

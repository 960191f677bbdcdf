package local.blockintegrations;

import org.bukkit.Material;

/** Resolves the iron chain material for the running API. */
final class Chains {
  static final Material IRON = resolve();

  private Chains() {
  }

  private static Material resolve() {
    // Lookup by name lets this class load on APIs that lack either constant. IRON_BARS is used
    // only when neither exists.
    Material iron = Material.getMaterial("IRON_CHAIN");
    if (iron != null) {
      return iron;
    }
    Material chain = Material.getMaterial("CHAIN");
    return chain != null ? chain : Material.IRON_BARS;
  }

  /**
   * Whether the material is any chain. Legacy materials never count; the check
   * runs against the name only.
   */
  static boolean is(Material material) {
    if (material == null) return false;
    String name = material.name();
    // CHAIN matches exactly, and the suffix also matches names such as IRON_CHAIN.
    return !name.startsWith("LEGACY_") && (name.equals("CHAIN") || name.endsWith("_CHAIN"));
  }
}

package local.blockintegrations;

import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionService;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;

/** Guarded-region checks relative to an origin location. */
final class MachineReach {
    /** Region kinds that can act as guards. */
    static final Set<String> KINDS = Set.of("spawn", "safe");

    private final RegionService regions;
    private final List<Region> atOrigin;

    /** Keys of the guarding regions at the origin. */
    private final Set<String> home;

    /**
     * The regions at the origin are read once here. Later region changes at the origin are not
     * seen by this instance.
     */
    MachineReach(RegionService regions, Location origin) {
        this.regions = regions;
        this.atOrigin = regions.at(origin);
        Set<String> inside = new HashSet<>();
        for (Region region : this.atOrigin) {
            if (guards(region)) {
                inside.add(region.key());
            }
        }
        this.home = Set.copyOf(inside);
    }

    /** Whether a region is of a guarding kind and denies building. */
    static boolean guards(Region region) {
        // The build flag must be explicitly false. A missing or true flag does not make a region
        // guarding.
        return KINDS.contains(region.kind()) && Boolean.FALSE.equals(region.flags().get("build"));
    }

    /** Keys of the guarding regions at the origin. */
    Set<String> home() {
        return home;
    }

    /** The city region at the origin, if any. */
    Optional<String> city() {
        return city(atOrigin);
    }

    /** The regions at a spot, for reuse with {@link #shut(List)} and {@link #city(List)}. */
    List<Region> at(Location spot) {
        return regions.at(spot);
    }

    /** Whether any guarding region in the list is not one of the origin's. */
    boolean shut(List<Region> atSpot) {
        for (Region region : atSpot) {
            if (guards(region) && !home.contains(region.key())) {
                return true;
            }
        }
        return false;
    }

    /** Looks up the regions at a spot and checks them. */
    boolean shut(Location spot) {
        return shut(regions.at(spot));
    }

    /** Id of the first city region in the list, if any. */
    static Optional<String> city(List<Region> atSpot) {
        for (Region region : atSpot) {
            if (region.kind().equals("city")) {
                return Optional.of(region.id());
            }
        }
        return Optional.empty();
    }
}

// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/** The regions the core knows, looked up by location. */
public class RegionService {
    private static final Comparator<Region> ORDER =
            Comparator.comparingInt(Region::priority).reversed().thenComparing(Region::key);

    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    /** Adds or replaces a region (by key). */
    public void define(Region region) {
        regions.put(region.key(), region);
    }

    public boolean remove(String key) {
        return regions.remove(key) != null;
    }

    public Collection<Region> all() {
        return List.copyOf(regions.values());
    }

    /** Regions containing the location, highest priority first. */
    public List<Region> at(Location location) {
        List<Region> out = new ArrayList<>();
        for (Region region : regions.values()) if (region.contains(location)) out.add(region);
        out.sort(ORDER);
        return out;
    }

    /** The highest-priority region of a kind at the location. */
    public Optional<Region> top(Location location, String kind) {
        for (Region region : at(location)) if (region.kind().equals(kind)) return Optional.of(region);
        return Optional.empty();
    }
}

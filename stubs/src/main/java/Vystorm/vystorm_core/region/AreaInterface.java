// Stand-in for the core plug-in: the area service behind API.area().
package Vystorm.vystorm_core.region;

public class AreaInterface {
    private final RegionService regions = new RegionService();
    private final AreaFlags flags = new AreaFlags(regions);

    public RegionService regions() {
        return regions;
    }

    public AreaFlags flags() {
        return flags;
    }
}

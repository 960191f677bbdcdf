// Stand-in for the core plug-in: the resource service behind API.ressource().
package Vystorm.vystorm_core.resource;

public class ResourceInterface {
    private final ResourcePacks packs = new ResourcePacks();

    public ResourcePacks packs() {
        return packs;
    }
}

package local.blockintegrations;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** The resource pack files the grenades are drawn from: one model per grenade
 *  type, and a snowball item definition that selects them by custom model data. */
final class GrenadeModels {

    /** Namespace of the grenade models. */
    static final String NAMESPACE = "blockintegrations";

    /** Name of the pack module holding the grenade files. */
    static final String MODULE = "blockintegrations-grenades";

    /** The custom model data string that selects this grenade's model. */
    static String modelString(GrenadeType type) {
        // FILL_GRASS gives "blockintegrations:fill_grass". This must equal the "when" string of
        // its case in the snowball definition.
        return NAMESPACE + ":" + type.id();
    }

    /** Where a grenade's model sits in a pack. */
    static String modelPath(GrenadeType type) {
        // FILL_GRASS gives assets/blockintegrations/models/item/grenade_fill_grass.json. This is
        // the file that the reference "blockintegrations:item/grenade_fill_grass" in the snowball
        // cases resolves to.
        return "assets/" + NAMESPACE + "/models/item/grenade_" + type.id() + ".json";
    }

    /** The snowball item definition, overridden to select the grenade models. */
    static final String SNOWBALL = "assets/minecraft/items/snowball.json";

    private GrenadeModels() {}

    /** Every file a pack needs to draw the grenades, keyed by its path in the pack. */
    static Map<String, byte[]> files() {
        // Sorted keys make the file set come out in the same order on every call.
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder cases = new StringBuilder();
        for (GrenadeType type : GrenadeType.values()) {
            files.put(modelPath(type), model(type).getBytes(StandardCharsets.UTF_8));
            // Commas go only between cases, which keeps the cases array valid JSON.
            if (!cases.isEmpty()) cases.append(',');
            cases.append("{\"when\":\"").append(modelString(type)).append("\"")
                    .append(",\"model\":{\"type\":\"minecraft:model\",\"model\":\"")
                    .append(NAMESPACE).append(":item/grenade_").append(type.id()).append("\"");
            // This tint fills tintindex 0. Only FILL_GRASS's top face uses that index, so only its
            // grass top is colored. Temperature and downfall choose the grass color.
            if (type == GrenadeType.FILL_GRASS) {
                cases.append(",\"tints\":[{\"type\":\"minecraft:grass\"")
                        .append(",\"temperature\":0.5,\"downfall\":1.0}]");
            }
            cases.append("}}");
        }
        // The select reads the first custom model data string (index 0). A snowball with no
        // string, or one matching no case, gets the plain snowball model, so ordinary snowballs
        // look unchanged.
        String snowball = "{\"model\":{\"type\":\"minecraft:select\""
                + ",\"property\":\"minecraft:custom_model_data\",\"index\":0"
                + ",\"cases\":[" + cases + "]"
                + ",\"fallback\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/snowball\"}}}";
        files.put(SNOWBALL, snowball.getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** One grenade's model JSON: a block-textured body with a band around it, topped
     *  by a fuse or, for types with a plant, two crossed plant planes. */
    static String model(GrenadeType type) {
        // The texture names from the enum are used as given under minecraft:block/, so each must
        // name a vanilla block texture.
        String side = "minecraft:block/" + type.side;
        String top = "minecraft:block/" + type.top;
        String bottom = "minecraft:block/" + type.bottom;
        boolean tintTop = type == GrenadeType.FILL_GRASS;

        StringBuilder json = new StringBuilder();
        // The particle texture reuses the side texture.
        json.append("{\"textures\":{")
                .append("\"particle\":\"").append(side).append("\",")
                .append("\"side\":\"").append(side).append("\",")
                .append("\"top\":\"").append(top).append("\",")
                .append("\"bottom\":\"").append(bottom).append("\",")
                .append("\"band\":\"minecraft:block/tnt_side\",")
                .append("\"fuse\":\"minecraft:block/tnt_top\"");
        if (type.plant != null) {
            json.append(",\"plant\":\"minecraft:block/").append(type.plant).append("\"");
        }
        // Element coordinates are in sixteenths of a block. The body spans 5 to 11, a centred cube
        // 6 wide. The band is 0.25 wider on each side, so it sits just outside the body's faces.
        json.append("},\"elements\":[");
        // Body
        json.append("{\"from\":[5,3,5],\"to\":[11,9,11],\"faces\":{")
                .append(face("north", "#side", "5,7,11,13", false)).append(',')
                .append(face("south", "#side", "5,7,11,13", false)).append(',')
                .append(face("east", "#side", "5,7,11,13", false)).append(',')
                .append(face("west", "#side", "5,7,11,13", false)).append(',')
                .append(face("up", "#top", "5,5,11,11", tintTop)).append(',')
                .append(face("down", "#bottom", "5,5,11,11", false))
                .append("}},");
        // Band around the body
        json.append("{\"from\":[4.75,5,4.75],\"to\":[11.25,7,11.25],\"faces\":{")
                .append(face("north", "#band", "0,7,16,9", false)).append(',')
                .append(face("south", "#band", "0,7,16,9", false)).append(',')
                .append(face("east", "#band", "0,7,16,9", false)).append(',')
                .append(face("west", "#band", "0,7,16,9", false))
                .append("}}");
        if (type.plant == null) {
            // Fuse on top
            json.append(",{\"from\":[7.5,9,7.5],\"to\":[8.5,11,8.5],\"faces\":{")
                    .append(face("north", "#fuse", "7,6,8,8", false)).append(',')
                    .append(face("south", "#fuse", "7,6,8,8", false)).append(',')
                    .append(face("east", "#fuse", "7,6,8,8", false)).append(',')
                    .append(face("west", "#fuse", "7,6,8,8", false)).append(',')
                    .append(face("up", "#fuse", "7,7,8,8", false))
                    .append("}}");
        } else {
            // Two crossed planes showing the plant
            json.append(",{\"from\":[5,9,8],\"to\":[11,14,8],\"rotation\":{\"origin\":[8,9,8],")
                    .append("\"axis\":\"y\",\"angle\":45},\"faces\":{")
                    .append(face("north", "#plant", "0,0,16,16", false)).append(',')
                    .append(face("south", "#plant", "0,0,16,16", false))
                    .append("}}");
            // This plane runs along z at x=8, at right angles to the first one along x at z=8.
            // Both are turned 45° about y through (8,9,8), so from above they form an X.
            json.append(",{\"from\":[8,9,5],\"to\":[8,14,11],\"rotation\":{\"origin\":[8,9,8],")
                    .append("\"axis\":\"y\",\"angle\":45},\"faces\":{")
                    .append(face("east", "#plant", "0,0,16,16", false)).append(',')
                    .append(face("west", "#plant", "0,0,16,16", false))
                    .append("}}");
        }
        // Display transforms
        json.append("],\"display\":{")
                .append("\"gui\":{\"rotation\":[30,225,0],\"translation\":[0,1.5,0],\"scale\":[1.1,1.1,1.1]},")
                .append("\"ground\":{\"rotation\":[0,0,0],\"translation\":[0,2,0],\"scale\":[0.6,0.6,0.6]},")
                .append("\"fixed\":{\"rotation\":[0,0,0],\"translation\":[0,1,0],\"scale\":[1,1,1]},")
                .append("\"thirdperson_righthand\":{\"rotation\":[75,45,0],\"translation\":[0,2.5,0],\"scale\":[0.6,0.6,0.6]},")
                .append("\"thirdperson_lefthand\":{\"rotation\":[75,45,0],\"translation\":[0,2.5,0],\"scale\":[0.6,0.6,0.6]},")
                .append("\"firstperson_righthand\":{\"rotation\":[0,45,0],\"translation\":[0,2,0],\"scale\":[0.8,0.8,0.8]},")
                .append("\"firstperson_lefthand\":{\"rotation\":[0,225,0],\"translation\":[0,2,0],\"scale\":[0.8,0.8,0.8]}}}");
        return json.toString();
    }

    /** One face entry of a model element, optionally tinted. */
    private static String face(String name, String texture, String uv, boolean tint) {
        // The tintindex 0 written here is what the first tints entry of the item definition
        // colors.
        return '"' + name + "\":{\"uv\":[" + uv + "],\"texture\":\"" + texture + '"'
                + (tint ? ",\"tintindex\":0" : "") + '}';
    }
}

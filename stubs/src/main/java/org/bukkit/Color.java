// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

public final class Color {
    private static final int BIT_MASK = 0xff;

    private final byte red;
    private final byte green;
    private final byte blue;

    private Color(int red, int green, int blue) {
        if (red < 0 || red > BIT_MASK || green < 0 || green > BIT_MASK || blue < 0 || blue > BIT_MASK) {
            throw new IllegalArgumentException("Color components must be 0-255: " + red + "," + green + "," + blue);
        }
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + rgb);
        }
        return fromRGB(rgb >> 16 & BIT_MASK, rgb >> 8 & BIT_MASK, rgb & BIT_MASK);
    }

    public int getRed() {
        return BIT_MASK & red;
    }

    public int getGreen() {
        return BIT_MASK & green;
    }

    public int getBlue() {
        return BIT_MASK & blue;
    }

    public int asRGB() {
        return getRed() << 16 | getGreen() << 8 | getBlue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color that && asRGB() == that.asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB() ^ Color.class.hashCode();
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + Integer.toHexString(asRGB()).toUpperCase(java.util.Locale.ROOT) + "]";
    }
}

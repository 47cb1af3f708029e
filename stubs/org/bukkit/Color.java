// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

/** An RGB colour (leather dye, firework and dust particle colours). */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), RED = fromRGB(0xFF0000), GREEN = fromRGB(0x008000),
            LIME = fromRGB(0x00FF00);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255)
            throw new IllegalArgumentException("colour part out of 0..255");
        return new Color(red << 16 | green << 8 | blue);
    }

    public int asRGB() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
}

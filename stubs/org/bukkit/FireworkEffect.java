// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** One burst of a firework: shape, colours, fade colours, flicker and trail. */
public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors, fadeColors;
    private final boolean flicker, trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    public Type getType() { return type; }
    public List<Color> getColors() { return colors; }
    public List<Color> getFadeColors() { return fadeColors; }
    public boolean hasFlicker() { return flicker; }
    public boolean hasTrail() { return trail; }

    @Override public boolean equals(Object o) {
        return o instanceof FireworkEffect f && f.type == type && f.colors.equals(colors)
                && f.fadeColors.equals(fadeColors) && f.flicker == flicker && f.trail == trail;
    }
    @Override public int hashCode() { return Objects.hash(type, colors, fadeColors, flicker, trail); }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>(), fade = new ArrayList<>();
        private boolean flicker, trail;

        /**
         * A null type is accepted and kept here, unlike Bukkit, whose builder throws
         * IllegalArgumentException for it.
         */
        public Builder with(Type t) { type = t; return this; }
        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { fade.addAll(List.of(c)); return this; }
        public Builder flicker(boolean f) { flicker = f; return this; }
        public Builder trail(boolean t) { trail = t; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect(type, colors, fade, flicker, trail);
        }
    }
}

// Stand-in for Minecraft's styled chat text: plain text with one colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private ChatFormatting colour;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(ChatFormatting colour) {
        this.colour = colour;
        return this;
    }

    @Override public String getString() { return text; }

    /** How the stand-in shows a chat line: the colour in brackets, then the text. */
    @Override public String toString() { return colour == null ? text : "[" + colour + "] " + text; }
}

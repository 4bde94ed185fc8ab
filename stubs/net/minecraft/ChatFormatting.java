// Stand-in for Minecraft's chat colours.
package net.minecraft;

/**
 * Only two colours here; Minecraft's ChatFormatting has many more formats.
 */
public enum ChatFormatting { RED, GREEN }

/*
 * Reads message text from the plugin config and turns it into coloured chat strings or Adventure
 * components. All public methods end in the four-argument format: the short overloads pass an
 * empty placeholder map, prefixed joins the formatted prefix to the message, and component parses
 * format's section-sign colours into a component.
 */
package com.welbevik.util;

import com.welbevik.GeometryDashPlugin;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

public final class MessageUtil {
	private MessageUtil() {
	}

	public static String format(GeometryDashPlugin plugin, String path, String fallback) {
		return format(plugin, path, fallback, Map.of());
	}

	// Placeholders go in before the '&' codes are turned, so a value may carry its own colours
	public static String format(GeometryDashPlugin plugin, String path, String fallback, Map<String, ?> placeholders) {
		// The fallback is used when the path is absent from the config.
		String message = plugin.getConfig().getString(path, fallback);
		for (Map.Entry<String, ?> placeholder : placeholders.entrySet()) {
			// Each key is matched as {key}, so {player} with value Steve becomes Steve; keys
			// missing from the text change nothing.
			message = message.replace("{" + placeholder.getKey() + "}", String.valueOf(placeholder.getValue()));
		}
		return ChatColor.translateAlternateColorCodes('&', message);
	}

	public static String prefixed(GeometryDashPlugin plugin, String path, String fallback) {
		return prefixed(plugin, path, fallback, Map.of());
	}

	public static String prefixed(GeometryDashPlugin plugin, String path, String fallback, Map<String, ?> placeholders) {
		// The prefix is formatted without placeholders, so a {key} written in it stays literal.
		return format(plugin, "messages.prefix", "&b[WelbeVik] &r") + format(plugin, path, fallback, placeholders);
	}

	public static Component component(GeometryDashPlugin plugin, String path, String fallback) {
		return component(plugin, path, fallback, Map.of());
	}

	public static Component component(GeometryDashPlugin plugin, String path, String fallback, Map<String, ?> placeholders) {
		// legacySection reads the section-sign codes that translateAlternateColorCodes produced,
		// not the '&' form.
		return LegacyComponentSerializer.legacySection().deserialize(format(plugin, path, fallback, placeholders));
	}
}

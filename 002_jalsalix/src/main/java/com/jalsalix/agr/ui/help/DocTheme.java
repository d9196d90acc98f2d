package com.jalsalix.agr.ui.help;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derives a documentation-page palette from the active JavaFX theme so the
 * built-in docs page matches the app theme.
 * <p>
 * This class reads the {@code -fx-...} tokens out of the active JavaFX theme
 * and emits an override block that re-binds the page's CSS custom properties,
 * plus a few extra rules for surfaces the custom properties don't cover
 * (card surfaces, banner fade-out tint). It also hides the page's logo bar
 * and removes the container's drop shadow.
 */
public final class DocTheme {

	private DocTheme() { }

	/**
	 * Builds a CSS override block for the doc page that mirrors the given theme.
	 * If the stylesheet cannot be read, falls back to the default palette.
	 *
	 * @param themeCssUrl URL of the active theme stylesheet
	 * @return CSS text correcting the doc page to match the theme; never null
	 */
	public static String generateCss(String themeCssUrl) {
		// An unreadable or missing stylesheet yields an empty string, so every value() below
		// returns its default and the page still gets a full palette.
		String css = readUrl(themeCssUrl);

		String bg      = value(css, "-fx-background", "#1b1e27");
		String inner   = value(css, "-fx-control-inner-background", "#20242f");
		// Falls back to the already resolved background rather than a fixed color, so bg must be
		// read first.
		String base    = value(css, "-fx-base", bg);
		String text    = value(css, "-fx-text-fill", "#d7dae3");
		String accent  = value(css, "-fx-accent", "#1aabab");

		// Derived color buckets used by the page (names follow the page palette).
		String muted   = blend(text, bg, 0.42);   // secondary text
		// With the defaults, muted blends #d7dae3 toward #1b1e27 at 0.42; red is 215*0.58 +
		// 27*0.42 = 136.04, rounded to 136 (0x88).
		String border  = blend(bg, text, 0.16);   // dividers / card borders
		String surface = blend(inner, text, 0.06); // card / header backgrounds

		StringBuilder sb = new StringBuilder();

		// 1) Re-bind the page's palette to the theme.
		sb.append(":root{")
		  .append("--color-gray-light:").append(bg).append(";")
		  .append("--color-white:").append(inner).append(";")
		  .append("--color-cream:").append(inner).append(";")
		  .append("--color-slate:").append(inner).append(";")
		  .append("--color-navy:").append(base).append(";")
		  .append("--color-text-dark:").append(text).append(";")
		  .append("--color-text-muted:").append(muted).append(";")
		  .append("--color-teal:").append(accent).append(";")
		  .append("--color-teal-dark:").append(accent).append(";")
		  .append("--color-gray-mid:").append(border).append(";")
		  .append("}");

		// 2) Hide the page's logo bar.
		sb.append(".logobar{display:none !important;}");

		// 3) Recolor code blocks, text areas and table cells to the theme.
		sb.append("pre,.inputTextArea,.logTextArea{")
		  .append("background-color:").append(inner).append(" !important;")
		  .append("color:").append(text).append(" !important;}");
		sb.append("th{background-color:").append(surface).append(" !important;")
		  .append("color:").append(text).append(" !important;}");
		sb.append("th,td{border-color:").append(border).append(" !important;}");
		sb.append("h4 + ul > li > p:first-child{")
		  .append("background-color:").append(surface).append(" !important;}");

		// 4) Drop the container's drop shadow.
		sb.append(".container{box-shadow:none !important;}");

		// 5) Body, card tiles, guide banner fade-out, and accent link.
		sb.append(".agr-doc-body{background:").append(bg).append(";color:").append(text).append(";}");
		sb.append(".agr-doc-title{color:").append(text).append(";}");
		sb.append(".agr-doc-text{color:").append(muted).append(";}");
		sb.append(".agr-doc-link{color:").append(accent).append(";}");
		sb.append(".agr-doc-section{color:").append(text).append(";}");
		sb.append(".agr-doc-guide{background:").append(surface).append(";border:1px solid ").append(border).append(";}");
		sb.append(".agr-doc-guide:hover{border-color:").append(accent).append(";}");
		sb.append(".agr-doc-guide-name{color:").append(accent).append(";}");
		sb.append(".agr-doc-guide-desc{color:").append(muted).append(";}");
		sb.append(".agr-doc-column{background:").append(surface).append(";border:1px solid ").append(border).append(";}");
		sb.append(".agr-doc-column-item:hover{background:").append(border).append(";}");
		// Banner fade-out: transparent (same color, alpha 0) -> themed background.
		int[] bgc = rgb(bg);
		// Fading from the same color at alpha 0, rather than the transparent keyword, keeps the
		// gradient from passing through a darker gray midway.
		String bgClear = "rgba(" + bgc[0] + "," + bgc[1] + "," + bgc[2] + ",0)";
		sb.append(".agr-doc-banner::after{background:linear-gradient(to bottom,")
		  .append(bgClear).append(",").append(bg).append(");}");

		return sb.toString();
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

	/** First {@code property: #hex} occurrence in the CSS, else {@code dflt}. */
	private static String value(String css, String property, String dflt) {
		// Only literal hex values match, so a property set to a named color, a lookup or a
		// function such as derive() falls back to the default; the first match in the file wins.
		Matcher m = Pattern.compile(Pattern.quote(property) + "\\s*:\\s*(#[0-9a-fA-F]{3,8})").matcher(css);
		return m.find() ? m.group(1) : dflt;
	}

	/** Linear sRGB blend a→b (t=0 → a, t=1 → b), returned as "#rrggbb". */
	private static String blend(String a, String b, double t) {
		int[] ca = rgb(a);
		int[] cb = rgb(b);
		int[] out = new int[3];
		for (int i = 0; i < 3; i++) {
			// t is not clamped; callers pass values in 0..1, so each channel stays in 0..255 and
			// fits two hex digits.
			out[i] = (int) Math.round(ca[i] * (1 - t) + cb[i] * t);
		}
		return String.format("#%02x%02x%02x", out[0], out[1], out[2]);
	}

	/** Expands #rgb / #rrggbb / #rrggbbaa hex into {r,g,b}. */
	private static int[] rgb(String hex) {
		String h = hex.trim();
		if (h.startsWith("#")) {
			h = h.substring(1);
		}
		// Short form doubles each digit, so #abc becomes aabbcc before parsing.
		if (h.length() == 3) {
			StringBuilder e = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				e.append(h.charAt(i)).append(h.charAt(i));
			}
			h = e.toString();
		}
		// Drop alpha (#rrggbbaa) if present.
		if (h.length() > 6) {
			h = h.substring(0, 6);
		}
		// Six hex digits always fit in an int, so the shifts below recover r, g and b as 0..255.
		int v = Integer.parseInt(h, 16);
		return new int[] { (v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff };
	}

	private static String readUrl(String urlStr) {
		// Null or blank input takes the same empty-string path as a read failure.
		if (urlStr == null || urlStr.isBlank()) {
			return "";
		}
		// Any failure, including a malformed URI or I/O error, is swallowed so generateCss never
		// throws on a bad stylesheet.
		try (InputStream in = URI.create(urlStr).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			return "";
		}
	}

}

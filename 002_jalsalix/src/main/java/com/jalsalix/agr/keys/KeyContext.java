package com.jalsalix.agr.keys;

/**
 * The focus context an action's shortcut is scoped to. Pressing the same combination in different
 * contexts performs different actions; two actions only conflict when they share a context.
 */
public enum KeyContext {
   /** Application-wide. */
   GLOBAL,
   /** Text edit area. */
   EDITOR,
   /** Completion pop up list. */
   COMPLETION,
   /** Snippet tab stop navigation. */
   SNIPPET,
   /** Text history pop up. */
   HISTORY,
   /** Chat pane. */
   CHAT,
   /** Main text font size editing target. */
   TEXT_FONT;
}

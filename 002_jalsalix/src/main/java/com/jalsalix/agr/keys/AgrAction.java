/*
 * Lists the agr actions a user can trigger by key. Each constant carries a dotted id, a display
 * label, a category name, the dispatch context it is matched in, whether it may be rebound, and
 * its default key combination written as text. A static map built at class load finds a constant
 * by id. The default text is parsed into a KeyCombination only on the first call to defaultCombo,
 * and the result is cached on the constant.
 */
package com.jalsalix.agr.keys;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.input.KeyCombination;

/**
 * Every rebindable action in agr, with a stable id and its default combination.
 */
public enum AgrAction {
    /**
     * Columns follow the constructor order: id, label, category, context, editable flag, default
     * combination text. In JavaFX key combination syntax, "Shortcut" is the platform's primary
     * modifier: Ctrl on most systems, Meta on macOS.
     */
    APP_EXIT                ("app.exit",                "Exit",                      "Application",        KeyContext.GLOBAL,     true,  "Shortcut+Q"),
    /**
     * A null default leaves the action with no default binding, so defaultCombo returns null for
     * it.
     */
    DIALOG_ABOUT            ("dialog.about",            "About",                     "Application",        KeyContext.GLOBAL,     true,  null),
    DIALOG_KEYBINDINGS      ("dialog.keybindings",      "Key Bindings",              "Application",        KeyContext.GLOBAL,     true,  null),
    DIALOG_HELP             ("dialog.help",             "Documentation",             "Application",        KeyContext.GLOBAL,     true,  "F1"),
    DIALOG_HOGAN            ("dialog.hogan",            "Hogan Configuration",       "Application",        KeyContext.GLOBAL,     true,  null),

    /**
     * Several editor defaults reuse keys that other groups also use, such as "Up", "Down" and
     * "Enter" for completion. The differing KeyContext is what keeps these from colliding.
     */
    EDITOR_SUBMIT           ("editor.submit",           "Run submission",            "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+Enter"),
    OUTPUT_CLEAR            ("output.clear",            "Clear output",              "Code editor",        KeyContext.GLOBAL,     true,  "Shortcut+L"),
    EDITOR_HISTORY_PREVIOUS ("editor.historyPrevious",  "Previous command",          "Code editor",        KeyContext.EDITOR,     true,  "Alt+Up"),
    EDITOR_HISTORY_NEXT     ("editor.historyNext",      "Next command",              "Code editor",        KeyContext.EDITOR,     true,  "Alt+Down"),
    EDITOR_LINE_START       ("editor.lineStart",        "Caret to line start",       "Code editor",        KeyContext.EDITOR,     true,  "Home"),
    EDITOR_LINE_END         ("editor.lineEnd",          "Caret to line end",         "Code editor",        KeyContext.EDITOR,     true,  "End"),
    EDITOR_CHAR_BACKWARD    ("editor.charBackward",     "Caret back one character",  "Code editor",        KeyContext.EDITOR,     true,  "Left"),
    EDITOR_CHAR_FORWARD     ("editor.charForward",      "Caret forward one character","Code editor",       KeyContext.EDITOR,     true,  "Right"),
    EDITOR_WORD_BACKWARD    ("editor.wordBackward",     "Caret back one word",       "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+Left"),
    EDITOR_WORD_FORWARD     ("editor.wordForward",      "Caret forward one word",    "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+Right"),
    EDITOR_DOCUMENT_START   ("editor.documentStart",    "Caret to document start",   "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+Home"),
    EDITOR_DOCUMENT_END     ("editor.documentEnd",      "Caret to document end",     "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+End"),
    EDITOR_LINE_UP          ("editor.lineUp",           "Caret up one line",         "Code editor",        KeyContext.EDITOR,     true,  "Up"),
    EDITOR_LINE_DOWN        ("editor.lineDown",         "Caret down one line",       "Code editor",        KeyContext.EDITOR,     true,  "Down"),
    EDITOR_PAGE_UP          ("editor.pageUp",           "Caret up one page",         "Code editor",        KeyContext.EDITOR,     true,  "Page Up"),
    EDITOR_PAGE_DOWN        ("editor.pageDown",         "Caret down one page",       "Code editor",        KeyContext.EDITOR,     true,  "Page Down"),
    EDITOR_DELETE_BACKWARD  ("editor.deleteBackward",   "Delete previous character", "Code editor",        KeyContext.EDITOR,     true,  "Backspace"),
    EDITOR_DELETE_FORWARD   ("editor.deleteForward",    "Delete next character",     "Code editor",        KeyContext.EDITOR,     true,  "Delete"),
    EDITOR_DELETE_LINE      ("editor.deleteLine",       "Delete current line",       "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+Shift+K"),
    EDITOR_KILL_TO_LINE_END ("editor.killToLineEnd",    "Delete to line end",        "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+K"),
    EDITOR_KILL_TO_LINE_START("editor.killToLineStart", "Delete to line start",      "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+U"),
    EDITOR_SELECT_ALL       ("editor.selectAll",        "Select all",                "Code editor",        KeyContext.EDITOR,     true,  "Shortcut+A"),

    /**
     * "Equals" and "Minus" are key code names, so the increase binding reacts to the = key and
     * needs no Shift.
     */
    FONT_INCREASE           ("font.increase",           "Increase font size",        "Font size",          KeyContext.TEXT_FONT,  true,  "Shortcut+Equals"),
    FONT_DECREASE           ("font.decrease",           "Decrease font size",        "Font size",          KeyContext.TEXT_FONT,  true,  "Shortcut+Minus"),
    FONT_RESET              ("font.reset",              "Reset font size",           "Font size",          KeyContext.TEXT_FONT,  true,  "Shortcut+0"),

    /**
     * "Enter" is also the default for HISTORY_RECALL and CHAT_SEND, and "Esc" for SNIPPET_CANCEL
     * and CHAT_STOP. Each pair is kept apart only by its context.
     */
    COMPLETION_TRIGGER      ("completion.trigger",      "Trigger completion",        "Completion",         KeyContext.COMPLETION, true,  "Ctrl+Space"),
    COMPLETION_ACCEPT       ("completion.accept",       "Accept item",               "Completion",         KeyContext.COMPLETION, true,  "Enter"),
    COMPLETION_NEXT         ("completion.next",         "Next item",                 "Completion",         KeyContext.COMPLETION, true,  "Down"),
    COMPLETION_PREVIOUS     ("completion.previous",     "Previous item",             "Completion",         KeyContext.COMPLETION, true,  "Up"),
    COMPLETION_DISMISS      ("completion.dismiss",      "Dismiss popup",             "Completion",         KeyContext.COMPLETION, true,  "Esc"),

    /**
     * The snippet actions are the only ones built with editable false, so isEditable reports them
     * as fixed.
     */
    SNIPPET_NEXT_STOP       ("snippet.nextStop",        "Next argument",             "Snippet",            KeyContext.SNIPPET,    false, "Tab"),
    SNIPPET_PREVIOUS_STOP   ("snippet.previousStop",    "Previous argument",         "Snippet",            KeyContext.SNIPPET,    false, "Shift+Tab"),
    SNIPPET_CANCEL          ("snippet.cancel",          "Cancel snippet",            "Snippet",            KeyContext.SNIPPET,    false, "Esc"),

    HISTORY_RECALL          ("history.recall",          "Recall command",            "History",            KeyContext.HISTORY,    true,  "Enter"),

    CHAT_SEND               ("chat.send",               "Send message",              "AI Chat",            KeyContext.CHAT,       true,  "Enter"),
    CHAT_STOP               ("chat.stop",               "Stop the reply",            "AI Chat",            KeyContext.CHAT,       true,  "Esc");

    /**
     * Maps each id string to its constant. It is filled once and only read afterwards. If two
     * constants shared an id, the later one would silently replace the earlier, so new ids must
     * stay unique.
     */
    private static final Map<String, AgrAction> BY_ID = new HashMap<>();
    static {
        // This static block runs after every constant has been constructed, so values() already
        // returns the full set here.
        for (AgrAction a : values()) {
            BY_ID.put(a.id, a);
        }
    }

    /**
     * The id is the stable key used by byId. Changing it would break lookups of that action by its
     * old id.
     */
    private final String id;
    private final String label;
    private final String category;
    private final KeyContext context;
    private final boolean editable;
    private final String defaultName;
    /**
     * Holds the cached parse result, which may be null.
     */
    private KeyCombination defaultCombo;
    /**
     * Needed as a separate flag because null is a valid cached result for actions with no default.
     */
    private boolean defaultParsed;

    /**
     * Only stores the values; parsing the default text is deferred to defaultCombo.
     */
    AgrAction(String id, String label, String category, KeyContext context, boolean editable, String defaultName) {
        this.id = id;
        this.label = label;
        this.category = category;
        this.context = context;
        this.editable = editable;
        this.defaultName = defaultName;
    }

    /**
     * The stable action id.
     *
     * @return action id
     */
    public String id() { return id; }

    /**
     * Human-readable label.
     *
     * @return label
     */
    public String label() { return label; }

    /**
     * Category header for grouping.
     *
     * @return category
     */
    public String category() { return category; }

    /**
     * Dispatch context the action is matched against.
     *
     * @return context
     */
    public KeyContext context() { return context; }

    /**
     * Whether the user may rebind this action.
     *
     * @return true when editable
     */
    public boolean isEditable() { return editable; }

    /**
     * The default combination, or null when the action is unbound by default.
     *
     * @return default combination or null
     */
    public KeyCombination defaultCombo() {
        // Testing the flag rather than defaultCombo for null means an unbound action is settled
        // once as well. DIALOG_ABOUT sets the flag on its first call and returns the cached null
        // after that.
        if (!defaultParsed) {
            // KeyCombination.valueOf turns text such as "Shortcut+Q" into a combination. Because
            // parsing is deferred, malformed text would fail at this first call, not when the
            // class loads.
            defaultCombo = defaultName == null ? null : KeyCombination.valueOf(defaultName);
            defaultParsed = true;
        }
        // Repeated calls return the same KeyCombination instance without parsing the text again.
        return defaultCombo;
    }

    /**
     * Look up an action by id.
     *
     * @param id action id
     *
     * @return the action, or null when unknown
     */
    public static AgrAction byId(String id) { return BY_ID.get(id); }
}

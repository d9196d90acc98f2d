package com.jalsalix.agr.keys;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputHandler;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

/**
 * Command-style text editing for the input area, driven entirely by rebindable
 * {@link AgrAction}s.
 *
 * <p>Every editing action is registered here by name. {@link #rebuild()} turns the current
 * {@link KeyBindings} into one {@link InputMap} of consumed key handlers and (re)installs it on the
 * area, so rebinding an action swaps the old combination out and the new one in on the fly. It runs
 * once at construction and again whenever the bindings change.
 *
 * <p>The submit and history actions are passed in as {@link Runnable}s, because their behaviour
 * lives outside this class.
 */
public final class EditorCommands {

    /**
     * Page step used when one line or less is visible, for example before the area has been laid
     * out.
     */
    private static final int DEFAULT_PAGE = 10;

    private final CodeArea area;
    private final KeyBindings keys;
    /**
     * The EnumMap walks actions in declaration order, so handlers are added to the input map in
     * that order.
     */
    private final Map<AgrAction, Runnable> commands = new EnumMap<>(AgrAction.class);

    private InputMap<KeyEvent> installed;
    /**
     * Set by each key press on the area and cleared once it reaches the handlers below unconsumed;
     * a command sets it again. While set, the press's typed character is swallowed, so Alt+P does
     * not also insert "p", nor Alt+/ (taken by completion's filter) a "/".
     */
    private boolean swallowTyped;

    /** Sticky column for vertical movement; valid only while no horizontal move intervenes. */
    private int goalColumn;
    /**
     * Set only by verticalMove, and cleared by any caret change that move did not cause.
     */
    private boolean goalValid;
    /**
     * Set only while verticalMove itself moves the caret, so the listener can ignore that change.
     */
    private boolean movingVertically;

    /**
     * Builds the action table and installs it on the area.
     *
     * @param area              editor area
     * @param keys              central key store
     * @param onSubmit          runs the submission
     * @param onHistoryPrevious older history
     * @param onHistoryNext     newer history
     */
    public EditorCommands(CodeArea area, KeyBindings keys, Runnable onSubmit,
                          Runnable onHistoryPrevious, Runnable onHistoryNext) {
        this.area = area;
        this.keys = keys;
        buildCommands(onSubmit, onHistoryPrevious, onHistoryNext);

        // A caret change that did not come from our own vertical move is a horizontal move /
        // click, so the column goal for vertical movement no longer applies.
        area.caretPositionProperty().addListener((obs, was, now) -> {
            if (!movingVertically) {
                goalValid = false;
            }
        });

        area.addEventFilter(KeyEvent.KEY_PRESSED, e -> swallowTyped = true);
        area.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if (swallowTyped) e.consume();
        });

        // Each later bindings change rebuilds the handlers; this initial call installs the first
        // set.
        keys.addChangeListener(this::rebuild);
        rebuild();
    }

    private void buildCommands(Runnable onSubmit, Runnable onHistoryPrevious, Runnable onHistoryNext) {
        commands.put(AgrAction.EDITOR_SUBMIT, onSubmit);
        commands.put(AgrAction.EDITOR_HISTORY_PREVIOUS, onHistoryPrevious);
        commands.put(AgrAction.EDITOR_HISTORY_NEXT, onHistoryNext);

        commands.put(AgrAction.EDITOR_LINE_START, () -> area.lineStart(NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_LINE_END, () -> area.lineEnd(NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_CHAR_BACKWARD, () -> area.previousChar(NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_CHAR_FORWARD, () -> area.nextChar(NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_WORD_BACKWARD, () -> area.wordBreaksBackwards(1, NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_WORD_FORWARD, () -> area.wordBreaksForwards(1, NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_DOCUMENT_START, () -> area.start(NavigationActions.SelectionPolicy.CLEAR));
        commands.put(AgrAction.EDITOR_DOCUMENT_END, () -> area.end(NavigationActions.SelectionPolicy.CLEAR));

        // Vertical moves keep a sticky column rather than collapsing to column 0 at each hop.
        commands.put(AgrAction.EDITOR_LINE_UP, () -> verticalMove(-1));
        commands.put(AgrAction.EDITOR_LINE_DOWN, () -> verticalMove(1));
        commands.put(AgrAction.EDITOR_PAGE_UP, () -> verticalMove(-pageSize()));
        commands.put(AgrAction.EDITOR_PAGE_DOWN, () -> verticalMove(pageSize()));

        commands.put(AgrAction.EDITOR_DELETE_BACKWARD, this::deleteBackward);
        commands.put(AgrAction.EDITOR_DELETE_FORWARD, this::deleteForward);
        commands.put(AgrAction.EDITOR_DELETE_LINE, this::deleteLine);
        commands.put(AgrAction.EDITOR_KILL_TO_LINE_END, this::killToLineEnd);
        commands.put(AgrAction.EDITOR_KILL_TO_LINE_START, this::killToLineStart);
        commands.put(AgrAction.EDITOR_SELECT_ALL, area::selectAll);
    }

    /**
     * Reinstalls the editing input map from the current bindings, replacing any prior one. An
     * action unbound in {@link KeyBindings} simply contributes no handler.
     */
    public void rebuild() {
        // The old map must be removed first, or the previous combination would still fire
        // alongside the new one.
        if (installed != null) {
            Nodes.removeInputMap(area, installed);
            installed = null;
        }
        List<InputMap<KeyEvent>> entries = new ArrayList<>();
        entries.add(InputMap.process(EventPattern.keyPressed(), ev -> {
            swallowTyped = false;
            return InputHandler.Result.PROCEED;
        }));
        for (Map.Entry<AgrAction, Runnable> e : commands.entrySet()) {
            KeyCombination combo = keys.combo(e.getKey());
            // An unbound action adds no handler, so that key falls through to the area's default
            // handling.
            if (combo == null) {
                continue;
            }
            Runnable cmd = e.getValue();
            entries.add(InputMap.consume(EventPattern.keyPressed(combo), ev -> {
                swallowTyped = true;
                cmd.run();
            }));
        }
        @SuppressWarnings("unchecked")
        InputMap<KeyEvent>[] arr = entries.toArray(new InputMap[0]);
        installed = InputMap.sequence(arr);
        Nodes.addInputMap(area, installed);
    }

    private int pageSize() {
        int visible = area.getVisibleParagraphs().size();
        // One visible line overlaps between pages; for example, 25 visible lines page by 24.
        return visible > 1 ? visible - 1 : DEFAULT_PAGE;
    }

    private void verticalMove(int deltaParagraphs) {
        int par = area.getCurrentParagraph();
        int lastPar = area.getParagraphs().size() - 1;
        // Moves past the first or last line clamp to the edge. If the caret is already there, the
        // move is a no-op and the goal is kept.
        int target = clamp(par + deltaParagraphs, 0, lastPar);
        if (target == par) {
            return;
        }
        if (!goalValid) {
            // The column is captured on the first vertical move only, so passing through short
            // lines does not shrink it.
            goalColumn = area.getCaretColumn();
            goalValid = true;
        }
        // Short lines clamp the column. For example, a goal of 12 on a 5-character line lands at
        // 5, and the next longer line returns to 12.
        int targetCol = Math.min(goalColumn, area.getParagraphLength(target));
        // The flag suppresses the caret listener during moveTo, so this move does not clear the
        // goal.
        movingVertically = true;
        area.moveTo(target, targetCol, NavigationActions.SelectionPolicy.CLEAR);
        movingVertically = false;
        goalValid = true;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // region: Deletion commands

    private void deleteBackward() {
        if (area.getSelection().getLength() > 0) {
            area.replaceSelection("");
        } else {
            area.deletePreviousChar();
        }
    }

    private void deleteForward() {
        if (area.getSelection().getLength() > 0) {
            area.replaceSelection("");
        } else {
            area.deleteNextChar();
        }
    }

    /** Removes the whole current line, including its terminating newline when present. */
    private void deleteLine() {
        int par = area.getCurrentParagraph();
        // Caret position minus caret column gives the line's start offset.
        int parStart = area.getCaretPosition() - area.getCaretColumn();
        int parEnd = parStart + area.getParagraphLength(par);
        int total = area.getLength();
        // If a newline follows, it is deleted with the line. On the last line the preceding
        // newline is taken instead, and a lone line is only emptied.
        if (parEnd < total) {
            area.replaceText(parStart, parEnd + 1, "");
        } else if (parStart > 0) {
            area.replaceText(parStart - 1, parEnd, "");
        } else {
            area.replaceText(parStart, parEnd, "");
        }
    }

    /** Kills to the end of the line; at end-of-line it joins with the next by deleting the newline. */
    private void killToLineEnd() {
        int par = area.getCurrentParagraph();
        int pos = area.getCaretPosition();
        int parEnd = pos - area.getCaretColumn() + area.getParagraphLength(par);
        // At the end of a line with text after it, only the newline is removed, which joins the
        // next line. On the last line nothing is removed.
        if (pos == parEnd && parEnd < area.getLength()) {
            area.replaceText(pos, pos + 1, "");
        } else {
            area.replaceText(pos, parEnd, "");
        }
    }

    private void killToLineStart() {
        int pos = area.getCaretPosition();
        int parStart = pos - area.getCaretColumn();
        // Removes from line start up to the caret; with the caret at column 0 the range is empty.
        area.replaceText(parStart, pos, "");
    }

    // endregion
}

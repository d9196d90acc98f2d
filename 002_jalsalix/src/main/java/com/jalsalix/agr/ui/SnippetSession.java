package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.PlainTextChange;
import org.reactfx.Subscription;

/**
 * Snippet insertion with tab-stops — while a session is active the user cycles through the
 * inserted snippet's tab-stops, with the current stop selected. Self-contained: it installs a
 * key filter only while a session is live, consumes only the three snippet keys, and ends when the
 * buffer is edited outside its stops or the area loses focus. Outside a session it intercepts
 * nothing.
 *
 * <p>Snippet syntax: {@code $N}, {@code ${N}} and {@code ${N:placeholder}} mark numbered stops
 * ({@code $0} is the final caret position); a stop with a placeholder pre-selects its text; a
 * backslash escapes the next character. The next / previous / cancel keys are bindable
 * {@link AgrAction}s.
 */
public final class SnippetSession {

  /** Inserts {@code snippet} over {@code [from, to)} and starts a session if it has several stops. */
  public static void start(CodeArea area, int from, int to, String snippet, KeyBindings keys) {
    Parsed parsed = parse(snippet);
    int insertAt = Math.min(from, to);
    // Replaces the span from the smaller of the two positions up to `to`.
    area.replaceText(insertAt, to, parsed.text);

    List<int[]> stops = parsed.stops;            // [start, len], ascending by number
    if (stops.isEmpty()) {
      area.moveTo(from + parsed.text.length());  // no stops — just leave the caret after the insert
      return;
    }
    // Stops are parsed relative to the snippet text and shifted here by `from`.
    for (int[] s : stops) s[0] += from;          // into buffer coordinates
    // A single stop, even $0 alone, places the caret and starts no session.
    if (stops.size() == 1) {
      area.moveTo(stops.get(0)[0]);              // a single stop — place the caret there, no session
      return;
    }

    SnippetSession session = new SnippetSession(area, stops, keys);
    // Begin on the next pulse.
    Platform.runLater(session::begin);
  }

  // ── Session ─────────────────────────────────────────────────────────────────

  private final CodeArea area;
  private final List<int[]> stops;               // [start, len], ascending; $0, if present, is last
  private final KeyBindings keys;

  private int current = 0;
  private boolean active = false;
  private EventHandler<KeyEvent> keyFilter;
  private Subscription changeSub;
  private ChangeListener<Boolean> focusListener;

  private SnippetSession(CodeArea area, List<int[]> stops, KeyBindings keys) {
    this.area = area;
    this.stops = stops;
    this.keys = keys;
  }

  /** Arms the key filter + edit/focus hooks and selects the first stop. */
  private void begin() {
    active = true;
    current = 0;
    selectStop(0);
    keyFilter = this::onKeyPressed;
    area.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
    // Edits are watched so stop offsets can track typing inside a stop.
    changeSub = area.plainTextChanges().subscribe(this::onChange);
    // Losing focus ends the session.
    focusListener = (obs, was, has) -> { if (!has) end(); };
    area.focusedProperty().addListener(focusListener);
  }

  private void onKeyPressed(KeyEvent e) {
    if (!active) return;
    if (keys.matches(AgrAction.SNIPPET_PREVIOUS_STOP, e)) { prev(); e.consume(); }
    else if (keys.matches(AgrAction.SNIPPET_NEXT_STOP, e)) { next(); e.consume(); }
    else if (keys.matches(AgrAction.SNIPPET_CANCEL, e)) { end(); e.consume(); }
  }

  private void next() {
    // Next on the last stop, or with only $0 left, ends the session.
    if (current >= stops.size() - 1) { end(); return; }
    current++;
    // The last stop is only positioned, never selected, and the session ends there. With $0
    // present, that stop is $0.
    if (current == stops.size() - 1) {
      area.moveTo(stops.get(current)[0]);        // the final stop — place the caret, then finish
      end();
    } else {
      selectStop(current);
    }
  }

  private void prev() {
    // Prev on the first stop does nothing.
    if (current > 0) { current--; selectStop(current); }
  }

  private void selectStop(int i) {
    int[] s = stops.get(i);
    // A zero-length stop gets a caret instead of a selection.
    if (s[1] > 0) area.selectRange(s[0], s[0] + s[1]);
    else          area.moveTo(s[0]);
  }

  /** Keeps the stops in step with edits; an edit that straddles a stop dissolves the session. */
  private void onChange(PlainTextChange change) {
    if (!active) return;
    int pos = change.getPosition();
    int removed = change.getRemoved().length();
    int inserted = change.getInserted().length();
    int delta = inserted - removed;
    int editEnd = pos + removed;
    // For example, with a stop at [10,3], inserting 2 characters at 4 moves it to [12,3], and
    // typing 1 character at 11 grows it to [10,4]. An edit starting at or after a stop's end
    // leaves that stop alone, so typing at a zero-length stop does not shift it.
    for (int[] s : stops) {
      int start = s[0], end = start + s[1];
      if (pos >= end) continue;                          // this stop ended before the edit — unaffected
      if (editEnd <= start) { s[0] += delta; continue; } // before this stop — shift it
      // When a selected placeholder is replaced, pos equals start and the removed text equals the
      // length, so the new length is the inserted length. The length is clamped at zero.
      if (pos >= start && editEnd <= end) { s[1] = Math.max(0, s[1] + delta); continue; }   // inside — track
      // An edit that overlaps a stop boundary makes the offsets unreliable, so the session ends.
      // Stops before it may already have shifted.
      end();                                             // straddling a stop — dissolve
      return;
    }
  }

  private void end() {
    if (!active) return;
    active = false;
    if (keyFilter != null) area.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
    if (changeSub != null) changeSub.unsubscribe();
    if (focusListener != null) area.focusedProperty().removeListener(focusListener);
  }

  // ── Template parsing ────────────────────────────────────────────────────────

  private static final class Parsed {
    final String text;
    final List<int[]> stops;   // [start, len], ascending by stop number, $0 last

    Parsed(String text, List<int[]> stops) {
      this.text = text; this.stops = stops;
    }
  }

  /**
   * Strips placeholders down to their text while recording each numbered tab-stop as a [start, len]
   * span. Recognises {@code ${N:placeholder}}, {@code ${N}}, bare {@code $N}; a backslash escapes the
   * next character. Stops are ordered ascending by number, with {@code $0} last.
   */
  private static Parsed parse(String snippet) {
    StringBuilder text = new StringBuilder();
    // TreeMap sorts by stop number. A repeated number keeps only its last occurrence.
    Map<Integer, int[]> byNum = new TreeMap<>();
    int i = 0, n = snippet.length();
    while (i < n) {
      char c = snippet.charAt(i);
      if (c == '\\' && i + 1 < n) {                      // escaped literal
        text.append(snippet.charAt(i + 1)); i += 2; continue;
      }
      if (c == '$' && i + 1 < n && snippet.charAt(i + 1) == '{') {   // ${N...}
        int close = snippet.indexOf('}', i + 2);
        // With no closing brace, only the `$` is kept and scanning resumes at `{`.
        if (close < 0) { text.append(c); i++; continue; }   // malformed — keep literally
        String inner = snippet.substring(i + 2, close);
        int colon = inner.indexOf(':');
        Integer num = colon >= 0 ? toInt(inner.substring(0, colon)) : toInt(inner);
        String placeholder = colon >= 0 ? inner.substring(colon + 1) : "";
        // For example, `${foo}` or `${x:y}` is copied through unchanged, braces included.
        if (num == null) { text.append(snippet, i, close + 1); }   // not a numbered stop — keep literally
        else { byNum.put(num, new int[] { text.length(), placeholder.length() }); text.append(placeholder); }
        i = close + 1; continue;
      }
      if (c == '$' && i + 1 < n && Character.isDigit(snippet.charAt(i + 1))) {   // bare $N
        // Takes the whole digit run, so `$12` is stop 12. A run too long for an int makes toInt
        // return null, and the `$N` is then dropped without adding text.
        int j = i + 1; while (j < n && Character.isDigit(snippet.charAt(j))) j++;
        Integer num = toInt(snippet.substring(i + 1, j));
        if (num != null) byNum.put(num, new int[] { text.length(), 0 });
        i = j; continue;
      }
      text.append(c); i++;
    }
    List<int[]> stops = new ArrayList<>();
    // For example, "a${1:xy}b$0" yields text "axyb" and stops [1,2] then [4,0].
    for (Map.Entry<Integer, int[]> e : byNum.entrySet()) if (e.getKey() != 0) stops.add(e.getValue());
    if (byNum.containsKey(0)) stops.add(byNum.get(0));   // $0 last
    return new Parsed(text.toString(), stops);
  }

  private static Integer toInt(String s) {
    // Trimming lets `${ 2 }` count as stop 2.
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
  }
}

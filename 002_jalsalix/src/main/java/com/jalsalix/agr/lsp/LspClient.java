package com.jalsalix.agr.lsp;

import com.jalsalix.aussomlsp.AussomLspSession;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageServer;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * The LSP brain. Embeds the in-process {@link AussomLspSession} and drives it over Lsp4j pipes,
 * then:
 *
 * <ul>
 * <li>requests {@link SemanticTokens} and applies their syntax highlighting to the editor,</li>
 * <li>receives {@code textDocument/publishDiagnostics} and renders an error squiggle,</li>
 * <li>forwards {@code textDocument/completion} requests to the server as a
 * {@link CompletionSource}.</li>
 * </ul>
 *
 * <p>
 * All UI mutation (style spans) is marshalled back to the JavaFX thread.
 */
public final class LspClient implements CompletionSource {

   /** Virtual document backing the editor. */
   private static final String URI =
         Paths.get(System.getProperty("java.io.tmpdir"), "agr", "cell.aus").toUri().toString();

   /**
    * Both pipes use 64 KiB buffers.
    */
   private static final int PIPE_BUFFER = 65536;

   /** Fallback token type legend used when the server advertises none. */
   private static final List<String> DEFAULT_LEGEND =
         List.of("keyword", "string", "comment", "number", "type", "class", "function", "variable",
               "operator", "parameter");

   private final CodeArea codeArea;

   private AussomLspSession session;
   private LanguageServer server;
   private Future<Void> clientListening;

   private List<String> legend = DEFAULT_LEGEND;
   private boolean open = false;
   private int version = 0;
   private volatile String currentText = "";
   private boolean renderDiagnostics = true;
   /** Last document text that produced zero diagnostics, used to prime the server before completions. */
   private volatile String lastGoodText = null;

   private List<TokenSpan> tokens = new ArrayList<>();
   private List<int[]> diagRanges = new ArrayList<>();

   /**
    * Create the LSP client for an editor.
    * 
    * @param codeArea RichTextFX code area to highlight and inspect.
    */
   public LspClient(CodeArea codeArea) {
      this.codeArea = codeArea;
   }

   /**
    * Control whether diagnostics are rendered.
    * 
    * @param render True to render diagnostics.
    */
   public void setRenderDiagnostics(boolean render) {
      this.renderDiagnostics = render;
   }

   /**
    * Connect to the embedded language server and initialize the LSP session.
    * 
    * @throws Exception When the embedded server cannot be started.
    */
   public void start() throws Exception {
      final PipedInputStream serverIn = new PipedInputStream(PIPE_BUFFER);
      final PipedOutputStream clientOut = new PipedOutputStream(serverIn);
      final PipedInputStream clientIn = new PipedInputStream(PIPE_BUFFER);
      final PipedOutputStream serverOut = new PipedOutputStream(clientIn);

      // The server reads what the client writes and vice versa; the two pipe pairs are crossed
      // here.
      session = new AussomLspSession(serverIn, serverOut);
      session.start();

      final AgrLanguageClient client = new AgrLanguageClient(this);
      final Launcher<LanguageServer> launcher =
            LSPLauncher.createClientLauncher(client, clientIn, clientOut);
      server = launcher.getRemoteProxy();
      clientListening = launcher.startListening();

      final InitializeParams params = new InitializeParams();
      params.setCapabilities(new ClientCapabilities());
      // Blocks the caller for up to 15 seconds and throws on timeout or failure.
      final InitializeResult result =
            server.initialize(params).get(15, TimeUnit.SECONDS);

      // The legend must be known before tokens are decoded, since token types are indexes into it.
      extractLegend(result);
      server.initialized(new InitializedParams());
   }

   /**
    * Push the current editor buffer to the server and refresh highlighting/diagnostics.
    * 
    * @param text Current editor text.
    */
   public void setDocument(String text) {
      sendDidChange(text);
      // Tokens are decoded against the text just sent, not against whatever the editor holds when
      // the reply arrives.
      requestTokens(currentText);
   }

   private void sendDidChange(String text) {
      if (server == null) {
         return;
      }

      // The first call sends didOpen with version 1; every later call sends a full-text didChange
      // with the version increased by one.
      currentText = text == null ? "" : text;
      if (!open) {
         version = 1;
         final TextDocumentItem item =
               new TextDocumentItem(URI, "aussom", version, currentText);
         server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(item));
         open = true;
      } else {
         version++;
         final DidChangeTextDocumentParams change = new DidChangeTextDocumentParams();
         change.setTextDocument(
               new VersionedTextDocumentIdentifier(URI, version));
         change.setContentChanges(List.of(new TextDocumentContentChangeEvent(currentText)));
         server.getTextDocumentService().didChange(change);
      }
   }

   /**
    * Request LSP completions at a caret position, preserving the parser's stale-document recovery.
    * 
    * @param text      Current editor text.
    * @param line      Zero-based line.
    * @param character Zero-based character.
    * @return Completion result future.
    */
   @Override
   public CompletableFuture<CompletionResult> complete(String text, int line, int character) {
      if (server == null) {
         return CompletableFuture.completedFuture(CompletionResult.EMPTY);
      }

      // If the document differs from the last text that parsed clean, first send that clean text
      // and request (and discard) a completion, then send the current text and request the real
      // completion.
      final String good = lastGoodText;
      final CompletableFuture<?> primed;
      // Priming is skipped when no clean text is known yet or when the current text is already
      // clean.
      if (good != null && !good.equals(text)) {
         sendDidChange(good);
         primed = server.getTextDocumentService()
               .completion(new CompletionParams(new TextDocumentIdentifier(URI), new Position(0, 0)));
      } else {
         primed = CompletableFuture.completedFuture(null);
      }

      // The priming outcome is ignored, including failure, so the real request always follows. Any
      // failure of the real request yields EMPTY rather than an exceptional future.
      return primed.handle((r, e) -> null).thenCompose(x -> {
         // Also resends the document and requests fresh tokens before asking for completions.
         setDocument(text);
         final CompletionParams params = new CompletionParams(new TextDocumentIdentifier(URI),
               new Position(line, character));

         return server.getTextDocumentService().completion(params).thenApply(LspClient::toResult);
      }).exceptionally(ex -> CompletionResult.EMPTY);
   }

   private static CompletionResult toResult(
         Either<List<CompletionItem>, CompletionList> result) {
      if (result == null) {
         return CompletionResult.EMPTY;
      }
      if (result.isLeft()) {
         final List<CompletionItem> items = result.getLeft();
         return new CompletionResult(items == null ? List.of() : items, false);
      }
      final CompletionList list = result.getRight();
      // A list with null items is treated as empty, dropping its incomplete flag.
      if (list == null || list.getItems() == null) {
         return CompletionResult.EMPTY;
      }
      return new CompletionResult(list.getItems(), list.isIncomplete());
   }

   /** Shutdown the language client and embedded language server session. */
   public void shutdown() {
      if (server != null) {
         try {
            // Waits at most 2 seconds for shutdown; exit is skipped if that fails.
            server.shutdown().get(2, TimeUnit.SECONDS);
            server.exit();
         } catch (final Exception ignored) {
            // best-effort shutdown
         }
      }
      if (session != null) {
         session.stop();
      }
      if (clientListening != null) {
         clientListening.cancel(true);
      }
   }

   // ---- diagnostics -------------------------------------------------------------------------

   void onDiagnostics(PublishDiagnosticsParams params) {
      // map the diagnostics against the most recently sent document text
      final String text = currentText;
      // record the last document that parsed clean, so completion can prime the server with it
      if (params.getDiagnostics().isEmpty()) {
         // The text read above may be newer than the one these diagnostics refer to if a change
         // was sent meanwhile.
         lastGoodText = text;
      }
      final List<int[]> ranges = new ArrayList<>();
      for (final Diagnostic d : params.getDiagnostics()) {
         final int[] off = rangeToOffsets(d.getRange(), text);
         if (off != null) {
            ranges.add(off);
         }
      }
      // Ranges are computed off the UI thread, but only the JavaFX thread assigns them and
      // restyles.
      Platform.runLater(() -> {
         this.diagRanges = ranges;
         restyle();
      });
   }

   // ---- semantic tokens ---------------------------------------------------------------------

   private void requestTokens(String textAtRequest) {
      final SemanticTokensParams params = new SemanticTokensParams(new TextDocumentIdentifier(URI));
      server.getTextDocumentService().semanticTokensFull(params).thenAccept(result -> {
         if (result == null || result.getData() == null) {
            return;
         }
         final List<TokenSpan> decoded = decode(result.getData(), textAtRequest);
         Platform.runLater(() -> {
            this.tokens = decoded;
            restyle();
         });
      }).exceptionally(ex -> null);
   }

   /**
    * LSP delta-compress tokens as {@code [deltaLine, deltaStartChar, length, tokenType,
    * tokenModifiers]}.
    */
   private List<TokenSpan> decode(List<Integer> data, String text) {
      final List<TokenSpan> out = new ArrayList<>();
      final int[] lineStart = lineStarts(text);

      int line = 0;
      int chr = 0;
      // Stops before a trailing group of fewer than five values.
      for (int i = 0; i + 4 < data.size(); i += 5) {
         final int deltaLine = data.get(i);
         final int deltaStart = data.get(i + 1);
         final int length = data.get(i + 2);
         final int type = data.get(i + 3);

         line += deltaLine;
         // The start character is relative to the previous token only on the same line. For
         // example, tokens (0,4) then (0,3) start at 4 and 7, and a following (1,2) starts at 2 on
         // the next line.
         chr = deltaLine == 0 ? chr + deltaStart : deltaStart;

         final String styleClass = typeClass(type);
         // Tokens that are unmapped or past the last line are skipped, yet they still advance line
         // and chr, so later tokens stay aligned.
         if (styleClass == null || line < 0 || line >= lineStart.length) {
            continue;
         }

         int start = lineStart[line] + chr;
         int end = start + length;
         // Offsets are clamped to the text because the token data may describe a different text
         // than this one.
         start = clamp(start, 0, text.length());
         end = clamp(end, 0, text.length());
         if (end > start) {
            out.add(new TokenSpan(start, end, styleClass));
         }
      }

      return out;
   }

   private String typeClass(int typeIndex) {
      if (typeIndex < 0 || typeIndex >= legend.size()) {
         return null;
      }

      return switch (legend.get(typeIndex)) {
         case "keyword" -> "tok-keyword";
         case "string" -> "tok-string";
         case "comment" -> "tok-comment";
         case "number" -> "tok-number";
         case "type" -> "tok-type";
         default -> null; // other token kinds stay unstyled
      };
   }

   // ---- style composition -------------------------------------------------------------------

   /**
    * Merge syntax-highlight classes and the {@code lsp-error} squiggle into one StyleSpans and
    * apply it.
    */
   private void restyle() {
      final int len = codeArea.getLength();
      // An empty area has no spans to build, and the builder needs at least one.
      if (len == 0) {
         return;
      }

      final String[] tokClass = new String[len];
      final boolean[] isDiag = new boolean[len];

      for (final TokenSpan t : tokens) {
         // Later tokens overwrite earlier ones where they overlap, and nothing is written past the
         // current area length.
         for (int i = t.start; i < t.end && i < len; i++) {
            tokClass[i] = t.styleClass;
         }
      }

      if (renderDiagnostics) {
         for (final int[] r : diagRanges) {
            for (int i = r[0]; i < r[1] && i < len; i++) {
               isDiag[i] = true;
            }
         }
      }

      final StyleSpansBuilder<Collection<String>> builder = new StyleSpansBuilder<>();

      int runStart = 0;
      Collection<String> runClasses = classesAt(tokClass, isDiag, 0);
      // Consecutive characters with equal class sets are merged into one span. For example,
      // classes A,A,B give spans of length 2 and 1.
      for (int i = 1; i < len; i++) {
         final Collection<String> here = classesAt(tokClass, isDiag, i);
         if (!here.equals(runClasses)) {
            builder.add(runClasses, i - runStart);
            runStart = i;
            runClasses = here;
         }
      }
      // The final run is added here, so the span lengths always total len.
      builder.add(runClasses, len - runStart);

      codeArea.setStyleSpans(0, builder.create());
   }

   private static Collection<String> classesAt(String[] tokClass, boolean[] isDiag, int i) {
      if (tokClass[i] == null && !isDiag[i]) {
         return Collections.emptyList();
      }
      final List<String> list = new ArrayList<>(2);
      if (tokClass[i] != null) {
         list.add(tokClass[i]);
      }
      if (isDiag[i]) {
         list.add("lsp-error");
      }
      return list;
   }

   // ---- helpers -----------------------------------------------------------------------------

   private void extractLegend(InitializeResult result) {
      if (result == null || result.getCapabilities() == null) {
         return;
      }

      final ServerCapabilities caps = result.getCapabilities();
      final SemanticTokensWithRegistrationOptions opts = caps.getSemanticTokensProvider();
      if (opts == null) {
         return;
      }

      final SemanticTokensLegend l = opts.getLegend();
      // An empty legend keeps the default legend.
      if (l != null && l.getTokenTypes() != null && !l.getTokenTypes().isEmpty()) {
         legend = l.getTokenTypes();
      }
   }

   /** Convert an LSP {@link Range} to a [start,end) offset pair against {@code text}. */
   private static int[] rangeToOffsets(Range range, String text) {
      if (range == null) {
         return null;
      }

      final int[] lineStart = lineStarts(text);
      final int start = posToOffset(range.getStart(), lineStart, text.length());
      int end = posToOffset(range.getEnd(), lineStart, text.length());
      if (end <= start) {
         // Empty or inverted ranges are widened to one character so the squiggle is visible,
         // unless start is already at the end of the text.
         end = Math.min(text.length(), start + 1);
      }

      return new int[] {start, end};
   }

   private static int posToOffset(Position p, int[] lineStart, int textLen) {
      if (p == null) {
         return 0;
      }
      // Lines past the end clamp to the last line; character overflow is clamped to the text
      // length.
      final int line = clamp(p.getLine(), 0, lineStart.length - 1);
      final int off = lineStart[line] + p.getCharacter();
      return clamp(off, 0, textLen);
   }

   /** Offset of the start of each line in {@code text}. */
   private static int[] lineStarts(String text) {
      final List<Integer> starts = new ArrayList<>();
      starts.add(0);
      // Only '\n' ends a line, so a '\r' before it counts as a character of the preceding line.
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == '\n') {
            starts.add(i + 1);
         }
      }
      final int[] out = new int[starts.size()];
      for (int i = 0; i < out.length; i++) {
         out[i] = starts.get(i);
      }
      return out;
   }

   private static int clamp(int v, int lo, int hi) {
      return Math.max(lo, Math.min(hi, v));
   }

   private static final class TokenSpan {
      final int start, end;
      final String styleClass;

      TokenSpan(int start, int end, String styleClass) {
         this.start = start;
         this.end = end;
         this.styleClass = styleClass;
      }
   }
}

/*
 * STAND-IN for the Aussom language server, a separate program of the language that can't be had
 * here. agr's LspClient runs it in process over piped streams: new AussomLspSession(in, out).start(),
 * then speaks LSP (lsp4j JSON-RPC) to it. It serves only what LspClient uses:
 *   initialize      a semantic-tokens legend (keyword, string, comment, number, type, variable: the
 *                   first five are the tok-* style classes), full text sync, a completion provider
 *   didOpen/didChange (full text), then publishDiagnostics: an unclosed string or bracket
 *   semanticTokens/full from the plain lexer in AussomLexer
 *   completion      keywords and the names the document defines that start with the word at the
 *                   caret, and one snippet item (an if statement with tab stops)
 *   shutdown/exit, and stop() from the host.
 */
package com.jalsalix.aussomlsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

public final class AussomLspSession implements LanguageServer, TextDocumentService, WorkspaceService {

    /** Token types, indexed by AussomLexer.Kind ordinal (PUNCT has none). */
    private static final List<String> LEGEND =
            List.of("keyword", "string", "comment", "number", "type", "variable");
    private static final String IF_SNIPPET = "if (${1:condition}) {\n    $0\n}";

    private final InputStream in;
    private final OutputStream out;
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private LanguageClient client;
    private Future<Void> listening;

    public AussomLspSession(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Starts answering on the streams, on lsp4j's own threads. */
    public void start() {
        final Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(this, in, out);
        client = launcher.getRemoteProxy();
        listening = launcher.startListening();
    }

    /** Stops answering and closes the streams. */
    public void stop() {
        if (listening != null) {
            listening.cancel(true);
        }
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
            // already closed by the other side
        }
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        final ServerCapabilities caps = new ServerCapabilities();
        caps.setTextDocumentSync(TextDocumentSyncKind.Full);
        caps.setCompletionProvider(new CompletionOptions());
        caps.setSemanticTokensProvider(
                new SemanticTokensWithRegistrationOptions(new SemanticTokensLegend(LEGEND, List.of()), Boolean.TRUE));
        return CompletableFuture.completedFuture(new InitializeResult(caps));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        documents.clear();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        stop();
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return this;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this;
    }

    // ---- documents ---------------------------------------------------------------------------

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        update(params.getTextDocument().getUri(), params.getTextDocument().getText());
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        // Full sync: the last change holds the whole text.
        final var changes = params.getContentChanges();
        if (!changes.isEmpty()) {
            update(params.getTextDocument().getUri(), changes.get(changes.size() - 1).getText());
        }
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        documents.remove(params.getTextDocument().getUri());
        client.publishDiagnostics(new PublishDiagnosticsParams(params.getTextDocument().getUri(), List.of()));
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
    }

    private void update(String uri, String text) {
        documents.put(uri, text);
        final List<Diagnostic> diagnostics = new ArrayList<>();
        for (AussomLexer.Problem p : AussomLexer.problems(AussomLexer.lex(text))) {
            final Range range = new Range(new Position(p.line(), p.col()), new Position(p.line(), p.col() + p.length()));
            diagnostics.add(new Diagnostic(range, p.message(), DiagnosticSeverity.Error, "aussom"));
        }
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
    }

    // ---- semantic tokens ---------------------------------------------------------------------

    @Override
    public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params) {
        final List<Integer> data = new ArrayList<>();
        int line = 0;
        int col = 0;
        for (AussomLexer.Token t : AussomLexer.lex(documents.getOrDefault(params.getTextDocument().getUri(), ""))) {
            final int type = t.kind().ordinal();
            if (type >= LEGEND.size()) {
                continue;
            }
            // [deltaLine, deltaStart (from the previous token on the same line), length, type, modifiers]
            data.addAll(List.of(t.line() - line, t.line() == line ? t.col() - col : t.col(), t.length(), type, 0));
            line = t.line();
            col = t.col();
        }
        return CompletableFuture.completedFuture(new SemanticTokens(data));
    }

    // ---- completion --------------------------------------------------------------------------

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        final String text = documents.getOrDefault(params.getTextDocument().getUri(), "");
        final String prefix = wordBefore(text, params.getPosition());
        final List<CompletionItem> items = new ArrayList<>();
        for (String k : AussomLexer.KEYWORDS) {
            if (k.startsWith(prefix)) {
                items.add(item(k, CompletionItemKind.Keyword));
            }
        }
        for (String name : AussomLexer.definedNames(AussomLexer.lex(text))) {
            if (name.startsWith(prefix) && !name.equals(prefix)) {
                items.add(item(name, Character.isUpperCase(name.charAt(0)) ? CompletionItemKind.Class
                        : CompletionItemKind.Variable));
            }
        }
        if ("if".startsWith(prefix)) {
            final CompletionItem snippet = item("if (...) { }", CompletionItemKind.Snippet);
            snippet.setFilterText("if");
            snippet.setInsertText(IF_SNIPPET);
            snippet.setInsertTextFormat(InsertTextFormat.Snippet);
            items.add(snippet);
        }
        return CompletableFuture.completedFuture(Either.forRight(new CompletionList(false, items)));
    }

    private static CompletionItem item(String label, CompletionItemKind kind) {
        final CompletionItem item = new CompletionItem(label);
        item.setKind(kind);
        item.setInsertText(label);
        return item;
    }

    /** The name characters just before the position, on its line. */
    private static String wordBefore(String text, Position pos) {
        int start = 0;
        for (int l = 0; l < pos.getLine(); l++) {
            final int nl = text.indexOf('\n', start);
            if (nl < 0) {
                return "";
            }
            start = nl + 1;
        }
        int lineEnd = text.indexOf('\n', start);
        lineEnd = lineEnd < 0 ? text.length() : lineEnd;
        final int end = Math.min(start + pos.getCharacter(), lineEnd);
        int from = end;
        while (from > start && (Character.isLetterOrDigit(text.charAt(from - 1)) || text.charAt(from - 1) == '_')) {
            from--;
        }
        return text.substring(from, end);
    }

    // ---- workspace (not used by agr) ---------------------------------------------------------

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
    }
}
